/*
 * Handles clicks on background cost allocation tasks. Both running and finished tasks open the
 * same modal progress form, pcs_costallocationprog, carrying the job's stored parameters plus
 * taskId. Only one progress page is open at a time. The static showProgressForm also picks a close
 * callback by the parent list's bill form id, so the calling list is notified when the progress
 * form closes.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * 成本分摊后台任务点击事件
 */
public class CostAllocationTaskClick extends AbstractBizTaskClick {

    /**
     * 点击【进行中】按钮: 显示进度条页面
     */
    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);
        showProgressForm(parentView, false);
    }

    /**
     * 点击【已完成】按钮: 显示进度条页面
     */
    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);
        showProgressForm(parentView, true);
    }

    /**
     * 显示成本分摊进度条页面
     *
     * @param parentView
     *            父页面
     */
    private void showProgressForm(IFormView parentView, boolean isTaskEnd) {
        // If a progress page is already recorded, nothing opens. setProgressPageId below stores
        // the new page so later clicks take this branch.
        if (isExistProgressForm()) {
            return;
        }
        Map<String, Object> paramsMap =
            HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(getTaskId()).getParams();
        // The job may have no stored parameters. A fresh map is created so taskId can still be
        // added.
        if (paramsMap == null) {
            paramsMap = new HashMap<>(1);
        }
        // taskId is written into the same map obtained from the job form info.
        paramsMap.put("taskId", getTaskId());
        FormShowParameter showParameter = showProgressForm(parentView, paramsMap);
        getMainView().sendFormAction(parentView);
        setProgressPageId(showParameter.getPageId());
    }

    // 显示分摊计算进度条Form
    public static FormShowParameter showProgressForm(IFormView parentView, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pcs_costallocationprog");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(customParams);

        // parentView must be a list view, or the cast throws ClassCastException.
        IListView parentListView = (IListView)parentView;
        String billFormId = parentListView.getBillFormId();
        // Returns to CostAllocationList or CostSetUpList with action id pcs_costallocationprog.
        // Any other bill form id gets no close callback.
        if ("pcs_costallocation".equals(billFormId)) {
            showParameter.setCloseCallBack(
                new CloseCallBack("kd.swc.pcs.formplugin.web.costallocation.CostAllocationList", "pcs_costallocationprog"));
        } else if ("pcs_costsetuprst".equals(billFormId)) {
            showParameter
                .setCloseCallBack(new CloseCallBack("kd.swc.pcs.formplugin.web.costsetup.CostSetUpList", "pcs_costallocationprog"));
        }
        parentView.showForm(showParameter);
        return showParameter;
    }

}
