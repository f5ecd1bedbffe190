// Stand-in for the host platform: process-wide application caches; values are kept as JSON text.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * Keeps values as JSON text per app, so get parses a new instance of the requested type on every
 * call.
 */
public final class AppCache {

    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String app) {
        Map<String, String> cache = CACHES.computeIfAbsent(app, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value instanceof String ? (String)value : JSON.toJSONString(value));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(String key, Class<T> type) {
                String text = cache.get(key);
                if (text == null || type == String.class) {
                    return (T)text;
                }
                return JSON.parseObject(text, type);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** Host action: empty every application cache (a new world). */
    public static void clearAll() {
        CACHES.clear();
    }
}
