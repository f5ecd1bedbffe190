// Stand-in for the host platform: the in-memory data locks; each lock records its holder's user id.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    static String lockKey(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** {userid: holder} of the lock, or an empty map when nobody holds it. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>(2);
        String holder = LOCKS.get(lockKey(dataObjId, groupId, entityKey));
        if (holder != null) {
            info.put("userid", holder);
        }
        return info;
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String userId) {
        return LOCKS.putIfAbsent(lockKey(dataObjId, groupId, entityKey), userId) == null;
    }

    /** Releases the lock when this user holds it. */
    public void release(String dataObjId, String groupId, String entityKey, String userId) {
        LOCKS.remove(lockKey(dataObjId, groupId, entityKey), userId);
    }

    /** Host action: release every lock (a new world). */
    public static void clearAll() {
        LOCKS.clear();
    }

    @Override
    public void close() throws IOException {
    }
}
