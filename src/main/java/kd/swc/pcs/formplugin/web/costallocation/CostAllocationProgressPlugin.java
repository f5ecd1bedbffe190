/*
 * Drives the cost allocation progress dialog. On bind it starts the progress bar, and each
 * progress tick refreshes the display from the "cache_costallocation_key_%s" cache record.
 * Terminating deletes the allocation record, its setup results and its report, sets a termination
 * flag in the app cache, and ends the background task. The view buttons put a map with
 * operationkey into the return data and close the dialog. beforeClosed then forwards that map to
 * the parent, whose closedCallBack acts on it. If the cache record still exists on close, the
 * parent is refreshed (status 2) or a background progress-ball task is opened.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：成本分摊结构动态表单插件
 */
public class CostAllocationProgressPlugin extends AbstractFormPlugin implements ProgresssListener{

    // 进度条控件key
    private static final String COST_ALLOCATION_PROGRESS_FLEX  = "costallocationprogress";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four buttons get click listeners. Their operations arrive through
        // beforeDoOperation under their own operation keys.
        this.addClickListeners("btn_min",
                "btn_termination",
                "btn_viewresult",
                "btn_viewrecord");
        // 进度条组件注册回调事件
        ProgressBar progressBar = this.getView().getControl(COST_ALLOCATION_PROGRESS_FLEX);
        // The plugin registers itself, so the bar's ticks come back to onProgress below.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 进度条开始动起来。
        ProgressBar progressBar = this.getControl(COST_ALLOCATION_PROGRESS_FLEX);
        // The bar is started before the first progress values are written, so later ticks keep
        // reading from the cache.
        progressBar.start();
        // 显示对应的进度
        CostProgressCommonHelper.setShowProgressInfo("cache_costallocation_key_%s", COST_ALLOCATION_PROGRESS_FLEX, this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // "donothing_giveup" is the operation key that triggers termination.
            case "donothing_giveup":
                // 终止成本分摊
                this.terminationCostAllocation();
                break;
            case "viewrecord":
                // 查看成本计算报告
                viewCostAllocationRecord(operateKey);
                break;
            case "viewresult":
                // 查看成本分摊结构
                viewCostAllocationResult(operateKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        // Only ticks from this dialog's bar update the detail, using the same cache key format as
        // the polling task.
        if (StringUtils.equals(progressKey, COST_ALLOCATION_PROGRESS_FLEX)) {
            String message = ResManager.loadKDString("生成成本分摊结构", "CostAllocationProgressPlugin_1",
                "swc-pcs-formplugin");
            CostProgressCommonHelper.setCostProgressDetail("cache_costallocation_key_%s", message,
                progressEvent, this.getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The caltaskid custom parameter must be a String here, because it is cast directly and
        // then formatted into the cache key.
        String calTaskId = (String)this.getView().getFormShowParameter().getCustomParam("caltaskid");
        String key = String.format("cache_costallocation_key_%s", calTaskId);
        CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get(key, CostAllocationProgressInfo.class);
        // A missing cache record means there is nothing left to track, so no progress ball opens.
        if (progress != null) {
            // 打开进度悬浮球
            this.openProgressBall(calTaskId, progress);
        }
        // Return data set by viewCostAllocationResult or viewCostAllocationRecord before close()
        // is forwarded here to the parent list.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 打开进度快捷方式
     * @param calTaskId
     * @param progress
     */
    private void openProgressBall(String calTaskId, CostAllocationProgressInfo progress) {
        IFormView mainView = this.getView().getMainView();
        // Any progress page already linked to an existing background task is detached from the
        // main view before the status is checked.
        String taskId = (String)this.getView().getFormShowParameter().getCustomParam("taskId");
        if (SWCStringUtils.isNotEmpty(taskId)) {
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, taskId);
        }
        int status = progress.getStatus();
        // Status 2 only refreshes the parent view. Any other status may hand tracking over to a
        // background task.
        if (status == 2) {
            CostProgressCommonHelper.refreshParentView(this.getView());
        } else {
            Object schTaskIdObj = this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            // The ball opens only when the dialog was not opened with a sch_taskid and the
            // termination flag has not been set on this page.
            if (SWCObjectUtils.isEmpty(schTaskIdObj)) {
                String terminationFlag = this.getView().getPageCache().get("btn_termination");
                if (SWCStringUtils.isEmpty(terminationFlag)) {
                    this.openProgressBallByCalTaskId(Long.valueOf(calTaskId));
                }
            }
        }
    }

    /**
     * 终止成本分摊
     */
    private void terminationCostAllocation() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costAllocationId = (String)formShowParameter.getCustomParam("costallocationid");
        String costAllocationRecordDyId = (String)formShowParameter.getCustomParam("costallocationrecordid");
        String calTaskId = (String)formShowParameter.getCustomParam("caltaskid");
        CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get(String.format("cache_costallocation_key_%s", calTaskId), CostAllocationProgressInfo.class);
        // Without a cache record, termination does nothing, and the buttons and bar stay as they
        // are.
        if (progress != null) {
            int status = progress.getStatus();
            if (status == 2) {
                return;
            }
            // 终止生成成本分摊
            this.terminationGenerateCostUp(Long.valueOf(costAllocationId), Long.valueOf(costAllocationRecordDyId));

            String taskId = (String)this.getView().getFormShowParameter().getCustomParam("taskId");
            if (SWCStringUtils.isNotEmpty(taskId)) {
                // 结束后台任务
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "ABORTED");
            }
            // This flag stops openProgressBall from opening a progress ball when the dialog is
            // closed after termination.
            this.getView().getPageCache().put("btn_termination", "1");
            // 终止完成，更新父页面的状态
            CostProgressCommonHelper.refreshParentView(this.getView());
            // After termination only the close button remains visible, so no further minimise,
            // terminate or view action can start.
            this.getView().setVisible(Boolean.TRUE, new String[] {"btn_close"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord"});
            ProgressBar progressBar = this.getControl(COST_ALLOCATION_PROGRESS_FLEX);
            progressBar.stop();
            CostProgressCommonHelper.updateTerminationContent(this.getView());
            CostProgressCommonHelper.updateTerminationImage(this.getView());
        }
    }

    /**
     * 查看生成成本分摊结构
     * @param operateKey
     */
    private void viewCostAllocationResult(String operateKey) {
        long userId = RequestContext.get().getCurrUserId();
        // The permission is checked before any return data is set. On failure the dialog stays
        // open.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation", "47150e89000000ac");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“成本分摊结构”的“查询”权限，请联系管理员。", "CostAllocationProgressPlugin_8",
                "swc-pcs-formplugin"));
            return;
        }
        Map<Object, Object> returnData = new HashMap<>(16);
        String costAllocationId = (String)this.getView().getFormShowParameter().getCustomParam("costallocationid");
        returnData.put("costallocationid", costAllocationId);
        returnData.put("operationkey", operateKey);
        // Setting the return data before close() lets beforeClosed pass it to the parent's
        // closedCallBack.
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 查看成本计算报告
     * @param operateKey
     */
    private void viewCostAllocationRecord(String operateKey) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_costallocation", "220JN+6Q4R=I");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算报告”的“查询”权限，请联系管理员。", "CostAllocationProgressPlugin_6",
                "swc-pcs-formplugin"));
            return;
        }
        Map<Object, Object> returnData = new HashMap<>(16);
        String costAllocationRecordDyId = (String)this.getView().getFormShowParameter().getCustomParam("costallocationrecordid");
        returnData.put("costallocationrecordid", costAllocationRecordDyId);
        returnData.put("operationkey", operateKey);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * 打开进度快捷方式
     * @param calTaskId
     */
    private void openProgressBallByCalTaskId(Long calTaskId) {
        String parentPageId = (String)this.getView().getFormShowParameter().getCustomParam("parentPageId");
        // 成本分摊主键
        String costAllocationId = (String)this.getView().getFormShowParameter().getCustomParam("costallocationid");
        // 这个是 计算报告的主键了
        String costAllocationRecordDyId = (String)this.getView().getFormShowParameter().getCustomParam("costallocationrecordid");
        Map<String, Object> params = new HashMap<>(16);
        params.put("caltaskid", String.valueOf(calTaskId));
        // String.valueOf turns a missing parentPageId into the text "null", not a null value.
        params.put("parentPageId", String.valueOf(parentPageId));
        params.put("costallocationid", costAllocationId);
        params.put("costallocationrecordid", costAllocationRecordDyId);

        String mainViewId = "";
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            mainViewId = mainView.getPageId();
        }
        IFormView parentView = this.getView().getParentView();
        String parentViewId  = parentView == null ? "" : parentView.getPageId();
        String name = ResManager.loadKDString("生成成本分摊结构悬浮球任务", "CostAllocationProgressPlugin_2", "swc-pcs-formplugin");
        String taskId = (String)this.getView().getFormShowParameter().getCustomParam("taskId");
        // An existing taskId is reused. Otherwise a new background task is created, and its params
        // carry caltaskid as the String that CostAllocationFloatBallTask.execute casts.
        if (SWCStringUtils.isEmpty(taskId)) {
            taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_pcs_costallocation", name, false, mainViewId, parentViewId, params);
        }
        try {
            // Waits one second before showing the task. An interrupt skips the rest of the wait
            // without ending the method.
            Thread.sleep(1000);
        } catch (InterruptedException interruptedException) {
            // continue
        }
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
    }

    /**
     * 终止生成成本分摊
     * @param costAllocationId 成本分摊主键
     * @param costAllocationRecordDyId 计算报告主键
     */
    private void terminationGenerateCostUp(Long costAllocationId, Long costAllocationRecordDyId) {
        // 成本分摊，根据主键删除
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Deletes the allocation record first, then every setup result for the task, then the
        // single cost report.
        costAllocationHelper.deleteOne(costAllocationId);

        // 成本分摊结构
        String calTaskId = (String)this.getView().getFormShowParameter().getCustomParam("caltaskid");
        QFilter taskFilter = new QFilter("caltask", "=", Long.valueOf(calTaskId));
        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // All pcs_costsetuprst rows whose caltask matches are removed in one filtered delete.
        setUpRstHelper.deleteByFilter(new QFilter[] {taskFilter});

        // 成本计算报告，单条删除。
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costRecordHelper.deleteOne(costAllocationRecordDyId);

        IAppCache appCache = AppCache.get("pcs");
        // Stores "true" under "istermination_" plus the task id in the "pcs" AppCache, so other
        // code reading that key can see the run was terminated.
        appCache.put("istermination_" + calTaskId,"true");
    }
}
