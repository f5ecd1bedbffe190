// Stand-in for the shared library kd.hr.hbp: handles a click on a background task's floating ball.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

public abstract class AbstractBizTaskClick {

    private String taskId;
    private IFormView mainView;

    public void setTask(String taskId, IFormView mainView) {
        this.taskId = taskId;
        this.mainView = mainView;
    }

    public void runningTask(IFormView parentView) {
        excuteOnRunningTask(parentView);
    }

    public void endTask(IFormView parentView) {
        excuteOnEndTask(parentView);
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected String getTaskId() {
        return taskId;
    }

    protected IFormView getMainView() {
        return mainView;
    }

    /** True while the progress page recorded for this task is still open. */
    protected boolean isExistProgressForm() {
        String pageId = HRBackgroundTaskHelper.getInstance().getTask(taskId).progressPageId;
        return pageId != null && SessionManager.getCurrent().getView(pageId) != null;
    }

    protected void setProgressPageId(String pageId) {
        HRBackgroundTaskHelper.getInstance().setProgressPageId(taskId, pageId);
    }
}
