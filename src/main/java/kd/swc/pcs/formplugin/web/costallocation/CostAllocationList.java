/*
 * List plugin for cost allocation records. It sorts the list and sends hyperlink clicks either to
 * the setup-result list, filtered by the record's calculation task, or to a read-only view of the
 * payroll task. The "generatecostallocation" and "generatecostrecord" operations open the scheme
 * form or the cost record list. Callbacks then carry the flow on: a confirmed
 * "pcs_generateschemeconfirm" box looks up the cost adapter for the cached calculation task. A
 * closed scheme form stores its result through the helper, and a closed progress dialog returns a
 * map. That map can reopen the record list or the setup result before the list refreshes.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * <p>成本分摊结构-List表单插件</p>
 * 
 */
public class CostAllocationList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // Most recently modified rows come first. Ties are broken by newest creation time, then by
        // calculation task number in ascending order.
        args.setOrderBy("modifytime desc,createtime desc,caltask.number asc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // 选择数据模式下，不做超链接打开表单操作
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            // 核算任务名称超链接
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The clicked row's primary key is cast straight to Long.
            Long costAllocationPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            clickNameHyperLink(costAllocationPkId);
            // Cancelling the event stops the platform's default hyperlink behaviour after the
            // custom form has been opened.
            args.setCancel(true);
        } else if (SWCStringUtils.equals("viewdetail", fieldName)) {
            // 查看超链接
            clickViewImageHyperLink();
            args.setCancel(true);
        }

    }

    /**
     * Loads the cost allocation record, then opens the pcs_costsetuprst list in a new main tab,
     * filtered to the record's calculation task.
     */
    private void clickNameHyperLink(Long costAllocationPkId) {
        DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationById(costAllocationPkId);
        long calTaskId = costAllocationObj.getLong("caltask.id");
        long hrOrgId = costAllocationObj.getLong("hrorg.id");
        // 需要缓存主键字段值，在set过滤条件时根据不同任务设置filter。
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCaption(ResManager.loadKDString("成本分摊结构","CostAllocationList_4", "swc-pcs-formplugin"));
        showParameter.setBillFormId("pcs_costsetuprst");
        // Adding the record's key to the page id gives each record its own tab id. Clicking the
        // same record again produces the same id.
        showParameter.setPageId(getView().getPageId() + costAllocationPkId);

        // The task, organisation and record ids are passed as custom parameters so the opened list
        // can read them.
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("hrOrgId", hrOrgId);
        // 成本分摊id
        showParameter.setCustomParam("costAllocationPkId", costAllocationPkId);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 想要通过薪资核算任务的主键，查询是否已经被删除了。
     */
    private void clickViewImageHyperLink() {
        // The id comes from the focused row, not from the event source, so it must be a numeric
        // primary key.
        IListView listView = (IListView)getView();
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));

        DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationById(pkId);
        long calTaskId = costAllocationObj.getLong("caltask.id");

        // Existence is checked in hsas_calpayrolltask before opening. A missing task only shows an
        // error notification.
        boolean isExists = SWCShowFormServiceHelper.isExists(calTaskId, "hsas_calpayrolltask");
        if (!isExists) {
            String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CostAllocationList_0",
                "swc-pcs-formplugin");
            getView().showErrorNotification(errorTips);
            return;
        }

        openCalPayRollTask(calTaskId);
    }

    /**
     * 打开 薪资核算任务, 并定位到指定的任务。
     * @param calTaskId
     */
    private void openCalPayRollTask(long calTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // Opens the payroll task form in view status in a new main tab, positioned on the given
        // primary key.
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(calTaskId);
        getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // The "confirm" option defaults to "false". When it is true, the whole switch is skipped
        // and neither generation form opens.
        boolean isConfirm = Boolean.parseBoolean(
                formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!isConfirm) {
            switch (opKey) {
                case "generatecostallocation":
                    // Only "generatecostallocation" needs this extra permission check. Without the
                    // permission, a notification is shown and the scheme form is not opened.
                    long userId = RequestContext.get().getCurrUserId();
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId,
                        "1ANC8T4UC434", "pcs_costallocation",
                        "1NG6ISYFC0SM");
                    if (!hasPerm){
                        getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CostAllocationList_3", "swc-pcs-formplugin"));
                        return;
                    }
                    CostAllocationHelper.openCostGenerateScheme(getView(), this.getClass().getName());
                    break;
                case "generatecostrecord":
                    // An empty record id is passed, so the report list opens without a specific
                    // record.
                    this.openCostRecord("");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 打开成本计算报告
     * @param costAllocationRecordId
     */
    private void openCostRecord(String costAllocationRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordid", costAllocationRecordId);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        // The report list is restricted to records whose recordtype is "0".
        QFilter qFilter = new QFilter("recordtype", "in",
            "0");
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actId) {
            case "pcs_costgeneratescheme":
                // 关闭选择方案之后，打开进度条
                if (returnData == null) {
                    return;
                }
                CostAllocationHelper.setCostInfoToCache(e, getView());
                break;
            case "pcs_costallocationprog":
                // The progress dialog returns a map whose operationkey picks the follow-up action.
                // "viewrecord" opens the report list for the returned record id, and "viewresult"
                // reuses the hyperlink path for the returned allocation id.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationKey)) {
                        String costAllocationRecordId = String.valueOf(returnDataMap.get("costallocationrecordid"));
                        openCostRecord(costAllocationRecordId);
                    } else if ("viewresult".equals(operationKey)) {
                        String costAllocationId = String.valueOf(returnDataMap.get("costallocationid"));
                        this.clickNameHyperLink(Long.valueOf(costAllocationId));
                    }
                }
                // The list is refreshed after any close of the progress dialog, including one with
                // no usable return data.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            // Only a Yes answer to the "pcs_generateschemeconfirm" box goes on to generation.
            if (callBackId.equals("pcs_generateschemeconfirm")) {
                IFormView view = this.getView();
                String calTaskId = view.getPageCache().get("caltaskid");
                // 根据核算任务所属薪资核算组，获取人力成本维度方案
                Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(Long.valueOf(calTaskId));
                if (costAdapterId == null) {
                    String message = ResManager.loadKDString("核算任务所属薪资核算组没有匹配的人力成本维度方案，无法生成分摊结构。", "CostAllocationList_1",
                            "swc-pcs-formplugin");
                    getView().showErrorNotification(message);
                    return;
                }
                // The adapter id is cached on the page before preGenerateSetUp runs, so later
                // steps on this page can read it.
                getView().getPageCache().put("costAdapterId", costAdapterId.toString());
                CostAllocationHelper.preGenerateSetUp(view, this.getClass().getName(), costAdapterId.toString());
            }
        }
    }

}
