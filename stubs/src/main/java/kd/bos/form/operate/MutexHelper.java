// Stand-in for the host platform: takes and releases the lock of an operation on a record for the current user.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;

public final class MutexHelper {

    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityKey, String operateKey) {
        return "op_" + operateKey;
    }

    public static boolean require(String entityKey, Object pkId, String operateKey, StringBuilder message) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        boolean locked = DataMutex.create().require(String.valueOf(pkId), getMutexGroupId(entityKey, operateKey), entityKey, userId);
        if (!locked) {
            message.append("locked");
        }
        return locked;
    }

    public static void release(String entityKey, String operateKey, String pkId) {
        DataMutex.create().release(pkId, getMutexGroupId(entityKey, operateKey), entityKey,
            String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
