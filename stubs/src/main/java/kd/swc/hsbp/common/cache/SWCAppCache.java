// Stand-in for the shared library kd.swc.hsbp: an application cache keeping objects as JSON.
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCAppCache {

    private final IAppCache cache;

    private SWCAppCache(IAppCache cache) {
        this.cache = cache;
    }

    public static SWCAppCache get(String app) {
        return new SWCAppCache(AppCache.get(app));
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return cache.get(key, type);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
