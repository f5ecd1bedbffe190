// Stand-in for the shared library kd.swc.hsbp: a page cache keeping objects as JSON.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {

    private final IPageCache cache;

    public SWCPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public void put(String key, Object value) {
        cache.put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String text = cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    /** Writes go to the page cache at once, so there is nothing left to save. */
    public void saveChanges() {
    }
}
