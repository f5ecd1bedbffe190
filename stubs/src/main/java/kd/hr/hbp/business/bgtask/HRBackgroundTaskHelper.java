// Stand-in for the shared library kd.hr.hbp: background tasks (the floating ball). Showing a task runs its type's executor on a thread;
// clickTask is the host action of a user clicking the ball.
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.DataStore;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public final class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    /** One background task: its type, parameters, pages, state (RUNNING, COMPLETED, ABORTED) and progress. */
    public static class Task {
        public final String id;
        public final String type;
        public final String name;
        public final Map<String, Object> params;
        public final String mainViewId;
        public final String parentViewId;
        public volatile String state = "RUNNING";
        public volatile int progress;
        public volatile String desc;
        public volatile String progressPageId;
        public volatile Thread worker;

        Task(String id, String type, String name, Map<String, Object> params, String mainViewId, String parentViewId) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.params = params;
            this.mainViewId = mainViewId;
            this.parentViewId = parentViewId;
        }
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String type, String name, boolean notify, String mainViewId, String parentViewId,
        Map<String, Object> params) {
        String id = "task" + SEQUENCE.incrementAndGet();
        tasks.put(id, new Task(id, type, name, params, mainViewId, parentViewId));
        return id;
    }

    public Task getTask(String taskId) {
        return tasks.get(taskId);
    }

    /** Starts the task type's executor on its own thread (a type without executor just stays running). */
    public void showBaskgroundTask(String taskId) {
        Task task = tasks.get(taskId);
        JSONObject type = DataStore.get().getTaskType(task.type);
        String executor = type == null ? null : type.getString("executor");
        if (executor == null || task.worker != null) {
            return;
        }
        RequestContext context = RequestContext.get();
        task.worker = new Thread(() -> {
            try {
                CommonBizTask bizTask = (CommonBizTask)Class.forName(executor).getDeclaredConstructor().newInstance();
                bizTask.taskId = taskId;
                bizTask.execute(context, task.params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(executor, e);
            }
            if ("RUNNING".equals(task.state)) {
                task.state = "COMPLETED";
            }
        }, taskId);
        task.worker.start();
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> params) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.progress = progress;
            task.desc = desc;
            if (progress >= 100 && "RUNNING".equals(task.state)) {
                task.state = "COMPLETED";
            }
        }
    }

    public JobFormInfo getJobFormInfoByTaskId(String taskId) {
        return new JobFormInfo(tasks.get(taskId).params);
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.progressPageId = null;
        }
    }

    public void setProgressPageId(String taskId, String pageId) {
        tasks.get(taskId).progressPageId = pageId;
    }

    public void confirmEndTask(String taskId, String state) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.state = state;
        }
    }

    /** Host action: the user clicks the floating ball of a task; its type's click class handles it. */
    public void clickTask(String taskId) throws ReflectiveOperationException {
        Task task = tasks.get(taskId);
        String clickClass = DataStore.get().getTaskType(task.type).getString("click");
        AbstractBizTaskClick click = (AbstractBizTaskClick)Class.forName(clickClass).getDeclaredConstructor().newInstance();
        IFormView parentView = SessionManager.getCurrent().getView(task.parentViewId);
        click.setTask(taskId, SessionManager.getCurrent().getView(task.mainViewId));
        if ("RUNNING".equals(task.state)) {
            click.runningTask(parentView);
        } else {
            click.endTask(parentView);
        }
    }
}
