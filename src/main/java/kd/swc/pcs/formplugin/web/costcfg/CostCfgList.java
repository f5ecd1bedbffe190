/*
 * Runs the cost-configuration list pages. "new" is intercepted to open the add dialog first, and
 * the dialog's returned map then opens the bill form as custom params. Unconfirmed submit and
 * audit are cancelled and run again with a confirm flag. Export operations go to
 * CostCfgExportService, and the import operation opens a start page whose success result refreshes
 * the list. closedCallBack tells the two dialogs apart by the action ids set in their
 * CloseCallBacks.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;

/**
 * @Description:对应人力成本体系列表数据维度设置列表
 */
public class CostCfgList extends SWCDataBaseList {

    private static final String OP_IMPORT_DATA = "donothing_import";

    private static final String KEY_CONFIRM = "confirm";

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        // A missing confirm option defaults to "false". invokeSaveOperation sets it to "true", so
        // the re-run operation passes through instead of being cancelled again.
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue(KEY_CONFIRM, String.valueOf(false)));
        // 未确认的提交和审核先取消，再带确认参数重新执行
        if (!isConfirm && ("submit".equals(opKey) || "audit".equals(opKey))) {
            args.setCancel(true);
            this.invokeSaveOperation(opKey);
        }
        // 新增先打开添加页面，其返回的组织、方案和来源带入新增的单据
        if ("new".equals(opKey)) {
            args.setCancel(true);
            FormShowParameter addShowParameter = new FormShowParameter();
            addShowParameter.setFormId("pcs_costcfgadd");
            addShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "pcs_costcfgadd" is the one closedCallBack uses to tell the add dialog
            // apart from the import dialog.
            addShowParameter.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgadd"));
            this.getView().showForm(addShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // All four export keys go to one service, which tells them apart by the operation key.
            case "donothing_export":
            case "donothing_export_all":
            case "donothing_export_list":
            case "donothing_export_import":
                CostCfgExportService costCfgExportService = new CostCfgExportService();
                costCfgExportService.doExportByType(this.getView(), operateKey);
                break;
            case OP_IMPORT_DATA:
                this.openImportWindow();
                break;
            default:
                break;
        }
    }

    private void openImportWindow() {
        IListView listView = (IListView)this.getView();
        String costCfgName = listView.getFormShowParameter().getCaption();
        FormShowParameter importShowParameter = new FormShowParameter();
        // The list's bill form id is passed as entityid so the import page knows which entity it
        // imports into. The caption's {0} is replaced by the list's caption.
        importShowParameter.setCustomParam("entityid", ((IListView)this.getView()).getBillFormId());
        importShowParameter.setFormId("pcs_costcfgimportstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(
                ResManager.loadKDString("{0}成本设置引入起始页", "CostCfgList_1", "swc-pcs-formplugin", new Object[] {costCfgName}));
        importShowParameter.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportstart"));
        this.getView().showForm(importShowParameter);
    }

    private void invokeSaveOperation(String opKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(KEY_CONFIRM, "true");
        // Both option variables go onto the re-invoked operation, and confirm "true" is what stops
        // beforeDoOperation from cancelling it again.
        option.setVariableValue("bill_list", "true");
        this.getView().invokeOperation(opKey, option);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Dialogs closed without a result are ignored, such as the add dialog closed without OK.
        if(ObjectUtils.isEmpty(returnDataObj)){
            return;
        }

        if("pcs_costcfgimportstart".equals(actId)){
            Map<String, String> returnData = (Map<String, String>)returnDataObj;
            String isSuccess = returnData.get("issuccess");
            // The list is refreshed and the success notice shown only when the import page returns
            // issuccess as the string "true".
            if ("true".equals(isSuccess)) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("引入成功。","CostCfgList_2", "swc-pcs-formplugin",new Object[0]));
            }
        } else if ("pcs_costcfgadd".equals(actId)) {
            BaseShowParameter billShowParameter = new BaseShowParameter();
            billShowParameter.setFormId(((IListView)this.getView()).getBillFormId());
            // The map from CostCfgAddPlugin.clickButton, holding the field ids plus coststruid and
            // orgid, becomes the custom params of the new bill.
            billShowParameter.setCustomParams((Map<String, Object>)returnDataObj);
            this.getView().showForm(billShowParameter);
        }
    }
}
