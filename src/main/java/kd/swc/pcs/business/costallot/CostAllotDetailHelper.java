/*
 * Small static lookups and UI helpers around cost allocation details. They collect the distinct
 * salary files of a calculation task from a given entity, open the detail-generation scheme as a
 * modal form, delete a task's allocation tasks and details, resolve a detail's allocation bill and
 * format amount cells. Each method builds its own SWCDataServiceHelper for the entity it touches,
 * so calls share no state. AllotDetailHelper reuses getFileIds on the detail entity, while
 * getFileIdsByTask reads the setup-result entity.
 */
package kd.swc.pcs.business.costallot;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 成本分摊明细。
 */
public class CostAllotDetailHelper {

    /**
     * 核算任务下已生成分摊结构的薪资档案
     */
    public static List<Long> getFileIdsByTask(Long calTaskId) {
        return getFileIds("pcs_costsetuprst", calTaskId);
    }

    /**
     * 实体中核算任务的薪资档案（去重）
     */
    public static List<Long> getFileIds(String entity, Long calTaskId) {
        // A LinkedHashSet drops duplicate salary files, which occur when one file has several rows
        // for the task, and keeps the order in which each file first appears.
        Set<Long> fileIds = new LinkedHashSet<>(16);
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("salaryfile", new QFilter[] {new QFilter("caltask", "=", calTaskId)})) {
            fileIds.add(row.getLong("salaryfile.id"));
        }
        // Returns a fresh ArrayList so callers may change it; AllotDetailHelper.getFileIds removes
        // already-generated files from this list.
        return new ArrayList<>(fileIds);
    }

    /**
     * 打开生成分摊明细界面，核算任务取自当前页面参数（没有时为0）
     */
    public static void openCostTaskGenerateScheme(IFormView view, String pluginName) {
        FormShowParameter parentParameter = view.getFormShowParameter();
        Object calTaskId = parentParameter.getCustomParam("calTaskId");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costallottaskscheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // A missing calTaskId page parameter becomes 0L; any other value is parsed from its string
        // form, so a non-numeric value makes Long.valueOf throw NumberFormatException.
        parameter.setCustomParam("calTaskId", calTaskId == null ? 0L : Long.valueOf(calTaskId.toString()));
        parameter.setCustomParam("calTaskName", parentParameter.getCustomParam("calTaskName"));
        // The close callback uses the form id as its action id, so the calling plugin can tell
        // this form's close event apart.
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "pcs_costallottaskscheme"));
        view.showForm(parameter);
    }

    /**
     * 删除核算任务的分摊任务和分摊明细
     */
    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        // One filter serves both deletes, since both entities carry the caltask field.
        QFilter[] filters = new QFilter[] {new QFilter("caltask", "in", calTaskIds)};
        new SWCDataServiceHelper("pcs_allottask").deleteByFilter(filters);
        new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(filters);
    }

    /**
     * 分摊明细的分配单，明细或分配单已不存在时为 null
     */
    public static Long queryAllotBillIdByAllotDetailId(Long allotDetailId) {
        DynamicObject allotDetail = new SWCDataServiceHelper("pcs_allotdetail").queryOne(allotDetailId);
        // Null comes back both when the detail row is gone and when the bill it points to no
        // longer exists, so a stale bill id is never returned.
        if (allotDetail == null || !new SWCDataServiceHelper("pcs_allotbill").isExists(
            new QFilter[] {new QFilter("id", "=", allotDetail.getLong("allotbill"))})) {
            return null;
        }
        return allotDetail.getLong("allotbill");
    }

    public static DynamicObject queryCostAllotByPkId(String properties, Long pkId) {
        return new SWCDataServiceHelper("pcs_allotdetail").queryOne(properties, new QFilter[] {new QFilter("id", "=", pkId)});
    }

    public static DynamicObject querySetUpConstObjById(long costSetupConstId) {
        return new SWCDataServiceHelper("costsegstore").queryOne(costSetupConstId);
    }

    /**
     * 段存储的维度值id，未存值时为空串
     */
    public static String getIdVal(String segmentValue) {
        return segmentValue == null ? "" : segmentValue;
    }

    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        return CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
    }

    /**
     * 金额单元格按币别精度显示
     */
    public static void setGridScaleField(PackageDataEvent event, String amountKey, String currencyKey, int precision) {
        Object amount = event.getFormatValue();
        // Only BigDecimal values in the column whose list field key equals amountKey are rescaled;
        // other columns and other value types keep their format. For example, 12.345 with
        // precision 2 shows as 12.35 under HALF_UP.
        if (amount instanceof BigDecimal && amountKey.equals(((IListColumn)event.getSource()).getListFieldKey())) {
            event.setFormatValue(((BigDecimal)amount).setScale(precision, RoundingMode.HALF_UP));
        }
    }

    public static boolean isExistsAdjustment(Long allotDetailId) {
        // True as soon as any adjustment record names this detail as its parentid.
        return new SWCDataServiceHelper("pcs_adjustmentrecord").isExists(new QFilter[] {new QFilter("parentid", "=", allotDetailId)});
    }
}
