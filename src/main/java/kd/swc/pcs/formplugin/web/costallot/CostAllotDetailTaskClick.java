/*
 * Handles clicks on the background task ball of a cost allocation detail run. Whether the task is
 * still running or already ended, it reopens the progress page with the task's stored parameters
 * plus taskId, unless isExistProgressForm reports one. It then records the new page's id. The
 * static showProgressForm opens the page modally and picks the close callback from the parent
 * list's bill form.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class CostAllotDetailTaskClick extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        // 任务执行中的处理
        super.excuteOnRunningTask(parentView);
        //判断是否存在悬浮球页面
        showProgressForm(parentView,false);
    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView,true);
    }

    /**
     * 展示进度条悬浮球
     *
     * @param parentView
     * @param isTaskEnd  任务是否已结束，即是否在点击框架悬浮球前任务已结束
     */
    private void showProgressForm(IFormView parentView,boolean isTaskEnd) {
        if (isExistProgressForm()) {
            return;
        }
        Map<String, Object> paramsMap = HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(this.getTaskId()).getParams();
        // Parameters can be missing from the job form info, so an empty map is used to still carry
        // taskId.
        if(paramsMap==null){
            paramsMap = new HashMap<>(1);
        }
        // CostAllotDetailProgressPlugin reads taskId to end, detach or reuse this background task.
        paramsMap.put("taskId",this.getTaskId());
        FormShowParameter showParameter = CostAllotDetailTaskClick.showProgressForm(parentView, paramsMap);

        getMainView().sendFormAction(parentView);
        // CostAllotDetailProgressPlugin later calls removeProgressPageId for this task when the
        // page closes.
        this.setProgressPageId(showParameter.getPageId());
    }

    /**
     * 以模态方式打开进度页面，并按父列表设置关闭回调
     * @param parentView
     * @param customParams
     * @return
     */
    public static FormShowParameter showProgressForm(IFormView parentView, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallotdetailprog");

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);
        // The parent view must be a list view, or the cast throws. Bill forms other than the two
        // below get no close callback.
        IListView parentListView = (IListView) parentView;
        String billFormId = parentListView.getBillFormId();
        if ("pcs_allottask".equals(billFormId)) {
            showParameter.setCloseCallBack(new CloseCallBack("kd.swc.pcs.formplugin.web.costallot.CostAllotTaskList", "pcs_costallotdetailprog"));
        } else if ("pcs_allotdetail".equals(billFormId)) {
            showParameter.setCloseCallBack(new CloseCallBack("kd.swc.pcs.formplugin.web.costallot.CostAllotDetailList", "pcs_costallotdetailprog"));
        }
        parentView.showForm(showParameter);
        return showParameter;
    }
}
