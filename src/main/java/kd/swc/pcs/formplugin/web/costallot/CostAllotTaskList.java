/*
 * Drives a list of cost allocation tasks: it sorts the rows, shows the generate button only while
 * the cost switch is on, and turns a click on a task name into a new tab of allocation details for
 * that calculation task. The generate operation opens a scheme form. When that form closes, this
 * plugin either opens scheme management or caches the chosen calculation task id and asks for
 * confirmation. On confirmation it reads that id back from the page cache, checks permissions and
 * generates details, so closedCallBack must run before confirmCallBack. Closing the progress form
 * can open a report or a result and always refreshes the list.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;

/**
 * 成本分摊任务列表
 */
public class CostAllotTaskList extends SWCDataBaseList {
    private static final Log LOGGER = LogFactory.getLog(CostAllotTaskList.class);

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // Replaces whatever order the parent set: the most recently modified rows come first, then
        // ties break by newer creation time, then by ascending task number.
        args.setOrderBy("modifytime desc,createtime desc,caltask.number asc");
    }

    /**
     * Runs on every bind, so the button follows the current value of the cost switch each time the
     * list is shown.
     */
    @Override
    public void beforeBindData(EventObject arg) {
        // 成本开关未开启时隐藏生成分摊明细按钮
        getView().setVisible(CostHelper.isEnableCost(), "generatecostdetail");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //查找界面不能点击跳转
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode it returns without cancelling, so the platform's default hyperlink
        // handling still applies.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the task-name column is handled here; clicks on other linked fields fall through to
        // the default behaviour.
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            //分摊ID
            Long costAllocationPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            clickNameHyperLink(costAllocationPkId);
            // Cancelling stops the platform from also running its own hyperlink action on top of
            // the form opened above.
            args.setCancel(true);
        }
    }

    /**
     * 分摊跳转分摊明细
     * @param costAllotPkId 分摊ID
     */
    private void clickNameHyperLink(Long costAllotPkId) {
        DynamicObject costAllotObj = CostAllotHelper.queryCostAllotById(costAllotPkId);
        // The row may have been deleted after the list was loaded, so the record is fetched again
        // rather than taken from the grid.
        if (SWCObjectUtils.isEmpty(costAllotObj)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllotTaskList_5",
                            "swc-pcs-formplugin", new Object[0]));
            return;
        }
        long calTaskId = costAllotObj.getLong("caltask.id");
        String calTaskName = costAllotObj.getString("caltask.name");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        //页面标题
        if (calTaskName.length() > 15) {
            calTaskName = calTaskName.substring(0, 15) + "...";
        }
        showParameter.setCaption(ResManager.loadKDString("成本分摊明细 - {0}", "CostAllotTaskList_0",
                "swc-pcs-formplugin", new Object[]{calTaskName}));
        showParameter.setBillFormId("pcs_allotdetail");
        // The page id joins this list's page id with the allocation id: for list page P and id 42
        // it is "P42". Each allocation therefore gets its own id.
        showParameter.setPageId(getView().getPageId() + costAllotPkId);
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", costAllotObj.getString("caltask.name"));
        showParameter.setCustomParam("costAllocationPkId", costAllotPkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // When the operation is invoked again with the variable confirm set to "true", the plugin
        // steps aside. If the variable is absent it defaults to "false".
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (isConfirm) {
            return;
        }
        switch (opKey) {
            case "generatecostdetail":
                //生成成本分摊明细
                boolean enableCost = CostHelper.isEnableCost();
                // The switch is read again at execution time instead of relying on the button's
                // visibility from the last bind.
                if (!enableCost) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("成本开关未开启！", "CostAllotTaskList_1", "swc-pcs-formplugin", new Object[0]));
                    return;
                }
                // The scheme form's return is handled in closedCallBack under the action id
                // pcs_costallottaskscheme.
                CostAllotDetailHelper.openCostTaskGenerateScheme(this.getView(), this.getClass().getName());
                break;
            case "generatecostrecord":
                //按钮-成本分摊计算报告：跳转成本分摊计算报告
                openCostRecord("");
                break;
            default:
                break;
        }
    }

    /**
     * 成本分摊计算报告
     */
    private void openCostRecord(String costAllotDetailRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordid", costAllotDetailRecordId);
        showParameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllotTaskList_4",
                "swc-pcs-formplugin", new Object[0]));
        // Reuses the filter parameter object that the new show parameter already holds and sets
        // its filter to record type "1".
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        QFilter qFilter = new QFilter("recordtype", "in", "1");
        listFilterParameter.setFilter(qFilter);
        showParameter.setListFilterParameter(listFilterParameter);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        String actId = args.getActionId();
        Object returnData = args.getReturnData();
        switch (actId) {
            case "pcs_costallottaskscheme":
                // A null return ends the callback with nothing cached and nothing opened.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> map = (Map<String, Object>) returnData;
                // An "isChange" key means schemes were saved, so scheme management opens and no
                // generation is confirmed.
                if (map.containsKey("isChange")) {
                    // 方案管理保存，跳转到方案管理界面
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                    return;
                }
                String calTaskId = (String) map.get("caltaskid");
                // The id goes into the page cache because confirmCallBack receives only a callback
                // id. It parses this cached value later.
                if (SWCStringUtils.isNotEmpty(calTaskId)) {
                    this.getView().getPageCache().put("caltaskid", calTaskId);
                    String format = ResManager.loadKDString("当前操作将处理{0}条薪资档案，是否确认？", "CostAllotTaskList_3", "swc-pcs-formplugin", new Object[]{map.get("calpersoncount")});
                    this.getView().showConfirm(format, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("pcs_generateschemeconfirm"));
                }
                // 薪资档案数量
                this.getView().getPageCache().put("salaryfilenumber", String.valueOf(map.get("calpersoncount")));
                break;
            case "pcs_costallotdetailprog":
                // A non-map return skips navigation, but the list is still refreshed below.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    // 按钮判断
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationKey)) {
                        String costAllotDetailRecordId = String.valueOf(returnDataMap.get("costallotdetailrecordid"));
                        // 跳转成本分摊计算报告：传递中间计算报告id
                        openCostRecord(costAllotDetailRecordId);
                    } else if ("viewresult".equals(operationKey)) {
                        String costAllotDetailId = String.valueOf(returnDataMap.get("costAllotDetailId"));
                        // 查看成本分摊结果
                        clickNameHyperLink(Long.valueOf(costAllotDetailId));
                    }
                }
                // 刷新列表界面
                getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes ends without doing anything.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "pcs_generateschemeconfirm":
                    LOGGER.info("costallotconfirmCallBack begin 1-1");
                    IPageCache pageCache = getView().getPageCache();
                    // Relies on closedCallBack having cached "caltaskid" before the confirmation
                    // was shown.
                    long calTaskId = Long.parseLong(pageCache.get("caltaskid"));
                    //判断权限
                    long userId = RequestContext.get().getCurrUserId();
                    // The current user's permission is checked against fixed identifiers for
                    // pcs_allottask; if it is missing, an error is shown and generation stops.
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId,
                            "1ANC8T4UC434", "pcs_allottask", "0=KX5+RE6N4W");
                    if (!hasPerm) {
                        LOGGER.info("generatecostdetail no perm");
                        this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限！", "CostAllotTaskList_2", "swc-pcs-formplugin", new Object[0]));
                        return;
                    }
                    //权限过滤后记录为空则做出提示
                    if (!CostAllotHelper.checkGenerateAllotPerm(calTaskId)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("权限内无可生成分摊明细的核算记录。",
                                        "CostAllotTaskList_7", "swc-pcs-formplugin", new Object[0]));
                        return;
                    }

                    // 生成分摊明细
                    AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
                    // Generation is handed to the helper with this view, this class name and the
                    // fixed arguments "1" and "".
                    allotDetailHelper.dealCostAllotDetail(this.getView(), this.getClass().getName(), "1", "");
                    break;
                default:
                    break;
            }
        }
    }

}
