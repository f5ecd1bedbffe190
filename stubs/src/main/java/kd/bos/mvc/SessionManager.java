// Stand-in for the host platform: the user's session: its open pages and their page caches. The static methods are host actions: a new
// world, opening top-level lists and forms, finding a page.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public final class SessionManager {

    private static final AtomicLong PAGE_SEQUENCE = new AtomicLong();
    private static volatile SessionManager current = new SessionManager();

    private final Map<String, FormView> views = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> pageCaches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    static String newPageId() {
        return "page" + PAGE_SEQUENCE.incrementAndGet();
    }

    /** Host action: a new world (host-data.json loaded again), a new session, empty caches, the demo user. */
    public static void resetWorld() {
        DataStore.reset();
        AppCache.clearAll();
        kd.bos.mutex.DataMutex.clearAll();
        RequestContext.setUser(-1L);
        RequestContext.setOrg(-1L);
        kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.resetPermissions();
        kd.swc.hsbp.business.cost.CostHelper.setEnableCost(true);
        current = new SessionManager();
    }

    /** Host action: open a list of a bill form as a top-level page. */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setPageId(newPageId());
        ListView view = new ListView(parameter, null);
        view.open();
        return view;
    }

    /** Host action: open a form or bill as a top-level page. */
    public static FormView openForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(newPageId());
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter)parameter, null)
            : new FormView(parameter, null);
        view.open();
        return view;
    }

    void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    void remove(String pageId) {
        views.remove(pageId);
        pageCaches.remove(pageId);
    }

    public FormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        FormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    IPageCache getPageCache(String pageId) {
        Map<String, String> cache = pageCaches.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
