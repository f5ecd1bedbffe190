/*
 * Backs the view form of a single cost allocation report record. Before data binding it derives
 * the usetime display value, swaps the export label text for an in-progress message when
 * costtaskstatus is "2", and titles the tab from page_from and recordnumber. On the downloadfile
 * operation it checks a view-report permission chosen by recordtype, then lets only the record's
 * creator export the log rows tied to this record. The export result comes back through
 * closedCallBack under the action id pcs_log_call_back.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

/**
 *
 * @Description: 成本分摊计算报告，表单插件
 *
 */
public class CostAllocationRecordEdit extends SWCDataBaseEdit {

    /**
     * One static log handle for the pcs_costlog category, used both to start the export and to
     * finish it in closedCallBack.
     */
    private static final HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog",
            CostAllocationRecordEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        // The helper computes the elapsed-time text from the two timestamps, and it is written
        // into the entity so the usetime field shows it.
        String useTime = CostAllocationHelper.getUseTime(dynamicObject.getDate("createtime"),
            dynamicObject.getDate("finishtime"));
        dynamicObject.set("usetime", useTime);

        String costTaskStatus = dynamicObject.getString("costtaskstatus");
        // For any other status the label keeps its bound value.
        if ("2".equals(costTaskStatus)) {
            Label exportFileName = this.getView().getControl("btnexportfilename");
            String generatingText =
                ResManager.loadKDString("薪资成本分摊结构生成中", "CostAllocationRecordEdit_0", "swc-pcs-formplugin");
            exportFileName.setText(generatingText);
        }

        // 支持多Tab
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageFrom = (String)formShowParameter.getCustomParam("page_from");
        // Tab名称
        String prefix = "";
        // page_from is set by CostAllocationRecordList: "CostAllotTaskList" when recordtype is
        // "1". Any other or missing value gets the structure-report prefix. For example, record
        // number R001 from a cost allotment task gives the title prefix + " - R001".
        if ("CostAllotTaskList".equals(pageFrom)) {
            prefix = ResManager.loadKDString("成本分摊计算报告", "CostAllocationRecordList_1", "swc-pcs-formplugin");
        } else {
            prefix = ResManager.loadKDString("分摊结构计算报告", "CostAllocationRecordList_2", "swc-pcs-formplugin");
        }
        String suffix = this.getModel().getDataEntity().getString("recordnumber");
        String tabName = prefix + " - " + suffix;
        UpdateTabNameHelper.updateTabNameByWholeValue(getView(), tabName);
        // The set call above marks the model as changed, so the flag is cleared to keep these
        // computed values from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "downloadfile":
                DynamicObject userObj = (DynamicObject)getModel().getValue("creator");
                long creatorId = userObj.getLong("id");
                long curUserId = RequestContext.get().getCurrUserId();
                // 分摊结构计算报告权限
                String recordType = this.getModel().getDataEntity().getString("recordtype");
                // recordtype "0" is checked against pcs_costallocation and any other value against
                // pcs_allottask, with the same permission item. On denial a notification is shown
                // and the method returns before any export.
                if ("0".equals(recordType)) {// 分摊结构计算任务
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm("1ANC8T4UC434",
                        "pcs_costallocation", "35OHNI8+F7/Z");
                    if (!hasPerm) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("无“分摊结构计算任务”的“查看报告”权限，请联系管理员。", "CostAllocationRecordEdit_2",
                                "swc-pcs-formplugin"));
                        return;
                    }
                } else {// 成本分摊任务
                    boolean hasPerm = SWCPermissionServiceHelper.hasPerm("1ANC8T4UC434",
                        "pcs_allottask", "35OHNI8+F7/Z");
                    if (!hasPerm) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("无“成本分摊任务”的“查看报告”权限，请联系管理员。", "CostAllocationRecordEdit_3",
                                "swc-pcs-formplugin"));
                        return;
                    }
                }

                // Passing the permission check is not enough. Only the user who created the record
                // may export, and everyone else gets a plain message.
                if (creatorId == curUserId) {
                    // 当前业务单据id
                    String id = this.getModel().getDataEntity().getString("id");
                    // Selects every log entry whose processid is this record's id. The entries are
                    // exported with the opdate and logmessage_tag columns under the record's
                    // stored file name.
                    QFilter processFilter = new QFilter("processid", "=", id);
                    String filename = this.getModel().getDataEntity().getString("filename");

                    // 导出此业务单据相关的所有类别的日志
                    HR_LOG.export(this, "pcs_log_call_back",
                        "opdate,logmessage_tag",
                        new QFilter[] {processFilter}, filename);
                } else {
                    this.getView().showMessage("No permission!");
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // This action id matches the one given to HR_LOG.export, so the log helper finishes the
        // download. Other closed forms are ignored.
        String actId = e.getActionId();
        switch (actId) {
            case "pcs_log_call_back":
                HR_LOG.exportCallBack(e, this.getView());
                break;
            default:
                break;
        }
    }

}
