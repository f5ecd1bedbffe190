/*
 * Drives the modal progress page for generating cost allocation details. After binding, the
 * progress bar is started, and each progress callback passes the event and a cache key pattern to
 * CostProgressCommonHelper. That same pattern, formatted with the caltaskid custom parameter, is
 * used to read the cached CostAllocationProgressInfo. Button operations either terminate the run
 * or close the page with return data naming the result or record to open. On close, the cached
 * progress decides between refreshing the parent and reopening the run as a background task ball,
 * and any return data set earlier is handed to the parent.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 生成成本分摊明细
 */
public class CostAllotDetailProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the progress bar control. It is matched in onProgress and passed to the helper as the
     * control to update.
     */
    private static final String COST_ALLOT_DETAIL_PROGRESS_FLEX = "costallocationprogress";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Button clicks are turned into operations that reach beforeDoOperation; the progress
        // listener is what makes the bar call onProgress.
        addClickListeners("btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord");
        ProgressBar progressBar = this.getView().getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
        progressBar.start();
        // The first argument is a format pattern, not a finished key; the rest of this class fills
        // it with caltaskid.
        CostProgressCommonHelper.setShowProgressInfo("cache_costallotdetail_key_%s", COST_ALLOT_DETAIL_PROGRESS_FLEX, getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Terminating runs on the "donothing_giveup" operation key, not on the button key, and any
        // unlisted operation passes through untouched.
        switch (operateKey) {
            case "donothing_giveup":
                terminationCostAllotDetail();
                break;
            case "viewrecord":
                viewCostAllotDetailRecord(operateKey);
                break;
            case "viewresult":
                viewCostAllotDetailResult(operateKey);
                break;
            default:
        }
    }

    /**
     * 进度条回调事件
     *
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Control control = (Control) progressEvent.getSource();
        String progressKey = control.getKey();
        // Events from any other progress control are ignored, so only this bar updates the cached
        // progress text.
        if (StringUtils.equals(progressKey, COST_ALLOT_DETAIL_PROGRESS_FLEX)) {
            String message = ResManager.loadKDString("生成成本分摊明细", "CostAllotDetailProgressPlugin_1", "swc-pcs-formplugin", new Object[0]);
            CostProgressCommonHelper.setCostProgressDetail("cache_costallotdetail_key_%s", message, progressEvent, this
                    .getView());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // If caltaskid is absent, String.format writes "null" into the key, so the lookup uses a
        // key ending in "null".
        String calTaskId = (String) this.getView().getFormShowParameter().getCustomParam("caltaskid");
        String key = String.format("cache_costallotdetail_key_%s", calTaskId);
        CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get(key, CostAllocationProgressInfo.class);
        // With no cached progress entry, neither the parent refresh nor the progress ball happens.
        if (progress != null) {
            openProgressBall(calTaskId, progress);
        }
        // viewCostAllotDetailResult and viewCostAllotDetailRecord set return data and then call
        // close(). This step forwards that data to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }


    /**
     * Any background task id is first detached from this progress page. Status 2 then only
     * refreshes the parent. Any other status reopens the run as a floating ball, but only when the
     * page was not opened with sch_taskid and was not terminated here.
     */
    private void openProgressBall(String calTaskId, CostAllocationProgressInfo progress) {
        IFormView mainView = this.getView().getMainView();
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        if (SWCStringUtils.isNotEmpty(taskId)) {
            HRBackgroundTaskHelper.getInstance().removeProgressPageId(mainView, taskId);
        }
        int status = progress.getStatus();
        if (status == 2) {
            CostProgressCommonHelper.refreshParentView(this.getView());
        } else {
            Object schTaskIdObj = this.getView().getFormShowParameter().getCustomParam("sch_taskid");
            if (SWCObjectUtils.isEmpty(schTaskIdObj)) {
                // terminationCostAllotDetail sets this page cache flag, so a run that was
                // terminated is not reopened as a ball.
                String terminationFlag = this.getView().getPageCache().get("btn_termination");
                if (SWCStringUtils.isEmpty(terminationFlag)) {
                    // Long.valueOf requires caltaskid to be a numeric string here.
                    openProgressBallByCalTaskId(Long.valueOf(calTaskId));
                }
            }
        }
    }

    /**
     * Nothing happens when there is no cached progress or its status is 2. Otherwise the generated
     * data is deleted first. Next the background task is marked ABORTED and the termination flag
     * is cached for beforeClosed. Then the parent is refreshed, and the buttons are reduced to
     * btn_close. Finally the bar is stopped and the termination text and image are shown.
     */
    private void terminationCostAllotDetail() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costAllotDetailRecordId = (String) formShowParameter.getCustomParam("costAllotDetailRecordId");
        String calTaskId = (String) formShowParameter.getCustomParam("caltaskid");
        CostAllocationProgressInfo progress = SWCAppCache.get("pcs").get(String.format("cache_costallotdetail_key_%s", calTaskId), CostAllocationProgressInfo.class);
        if (progress != null) {
            int status = progress.getStatus();
            if (status == 2) {
                return;
            }
            terminationGenerateCostUp(Long.valueOf(costAllotDetailRecordId));
            String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
            if (SWCStringUtils.isNotEmpty(taskId)) {
                HRBackgroundTaskHelper.getInstance().confirmEndTask(taskId, "ABORTED");
            }
            // Without this flag, closing the page would reopen a ball for the run that was just
            // aborted.
            this.getView().getPageCache().put("btn_termination", "1");
            CostProgressCommonHelper.refreshParentView(this.getView());
            this.getView().setVisible(Boolean.TRUE, "btn_close");
            this.getView().setVisible(Boolean.FALSE, "btn_min", "btn_termination", "btn_viewresult", "btn_viewrecord");
            ProgressBar progressBar = this.getControl(COST_ALLOT_DETAIL_PROGRESS_FLEX);
            progressBar.stop();
            CostProgressCommonHelper.updateTerminationContent(this.getView());
            CostProgressCommonHelper.updateTerminationImage(this.getView());

        }
    }

    /**
     * 查看成本分摊明细结果
     *
     * @param operateKey
     */
    private void viewCostAllotDetailResult(String operateKey) {
        // The permission check runs before any data is read, and on failure the page stays open.
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allottask",
                "47150e89000000ac");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“成本分摊明细”的“查询”权限，请联系管理员。", "CostAllotDetailProgressPlugin_7", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        Map<Object, Object> returnData = new HashMap<>(16);
        String calTaskId = (String) this.getView().getFormShowParameter().getCustomParam("caltaskid");
        QFilter taskFilter = new QFilter("caltask", "=", Long.valueOf(calTaskId));
        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
        // Expects a pcs_allottask row whose caltask field equals this calculation task. Its id
        // becomes costAllotDetailId in the return data.
        DynamicObject dynamicObject = allotTaskHelper.queryOne("id", new QFilter[]{taskFilter});
        long allotTaskId = dynamicObject.getLong("id");
        returnData.put("costAllotDetailId", allotTaskId);
        returnData.put("operationkey", operateKey);
        this.getView().setReturnData(returnData);

        // Closing fires beforeClosed, which passes the map to the parent along with the operation
        // key.
        this.getView().close();
    }

    /**
     * 查看成本分摊明细报告
     *
     * @param operateKey
     */
    private void viewCostAllotDetailRecord(String operateKey) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allottask",
                "220JN+6Q4R=I");
        if (!hasPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“成本计算报告”的“查询”权限，请联系管理员。", "CostAllotDetailProgressPlugin_3", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        Map<Object, Object> returnData = new HashMap<>(16);
        // The record id is passed on as the raw custom parameter string under a lowercase key,
        // unlike the result path, which passes a long.
        String costAllotDetailRecordId = (String) this.getView().getFormShowParameter().getCustomParam("costAllotDetailRecordId");
        returnData.put("costallotdetailrecordid", costAllotDetailRecordId);
        returnData.put("operationkey", operateKey);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

    /**
     * Builds the parameters of a background task so the run can be shown again later as a floating
     * ball. An existing taskId custom parameter is reused instead of creating a new task.
     */
    private void openProgressBallByCalTaskId(Long calTaskId) {
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        String costAllotDetailRecordId = (String) this.getView().getFormShowParameter().getCustomParam("costAllotDetailRecordId");
        Map<String, Object> params = new HashMap<>(16);
        params.put("caltaskid", String.valueOf(calTaskId));
        // String.valueOf turns a missing parentPageId into the text "null" rather than a null
        // value.
        params.put("parentPageId", String.valueOf(parentPageId));
        params.put("costAllotDetailRecordId", costAllotDetailRecordId);
        // The page ids stay empty strings when the main or parent view is absent.
        String mainViewId = "";
        String parentViewId = "";
        IFormView mainView = this.getView().getMainView();
        if (mainView != null) {
            mainViewId = mainView.getPageId();
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentViewId = parentView.getPageId();
        }
        String name = ResManager.loadKDString("生成成本分摊明细悬浮球任务", "CostAllotDetailProgressPlugin_2", "swc-pcs-formplugin", new Object[0]);
        String taskId = (String) this.getView().getFormShowParameter().getCustomParam("taskId");
        if (SWCStringUtils.isEmpty(taskId)) {
            taskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_pcs_costallotdetail", name, false, mainViewId, parentViewId, params);
        }
        try {
            // Waits one second before showing the task. An interruption is swallowed, and the task
            // is still shown.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        HRBackgroundTaskHelper.getInstance().showBaskgroundTask(taskId);
    }


    /**
     * Deletes the allotment task and details for the calculation task, then the cost record with
     * the given id. After that it writes "true" under isdetailtermination_<calTaskId> through
     * AppCache, a different cache accessor from the SWCAppCache used for progress.
     */
    private void terminationGenerateCostUp(Long costAllotDetailRecordId) {
        String calTaskId = (String) this.getView().getFormShowParameter().getCustomParam("caltaskid");
        List<Long> pkIds = Collections.singletonList(Long.valueOf(calTaskId));
        CostAllotDetailHelper.deleteAllotTaskAndDetail(pkIds);
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costRecordHelper.deleteOne(costAllotDetailRecordId);
        IAppCache appCache = AppCache.get("pcs");
        appCache.put(String.format("isdetailtermination_%s", calTaskId), "true");
    }
}
