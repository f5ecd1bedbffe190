/*
 * Helpers for the cost-setting forms. They pick which dimensions of a cost structure apply to a
 * business object and cost setting type, collect segment store ids from entry rows, build
 * "dimension name:value name" text, open the dimension dialog, and filter F7 pickers.
 * getSortedDimensionList feeds structure dimensions into getNeedShowDimensionColl. setCostCfgValue
 * turns one segment store record into a dimension-id-to-value-id map, then uses
 * getDimensionValueText to render it. The caller supplies baseDataValueMap, keyed first by value
 * entity and then by value id.
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置：维度、显示值、F7过滤。
 */
public class CostCfgHelper {

    /**
     * 核算体系中适用于该成本设置类型和成本类型的维度，按序号排列
     */
    public static List<DynamicObject> getSortedDimensionList(long costStruId, Long costTypeId, String costType) {
        // Dimension rows come from CostCommonHelper for the given structure id.
        return getNeedShowDimensionColl(costTypeId, costType, CostCommonHelper.getCostStruDimById(costStruId));
    }

    /**
     * 维度分录中，子分录含该成本设置类型和成本类型的行，按序号排列
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costTypeId, String costType,
        DynamicObjectCollection dimensionEntryColl) {
        // Using the source collection's type lets the matching dimension rows be added as they
        // are.
        DynamicObjectCollection needShowColl = new DynamicObjectCollection(dimensionEntryColl.getDynamicObjectType());
        for (DynamicObject dimension : dimensionEntryColl) {
            for (DynamicObject subEntry : dimension.getDynamicObjectCollection("subentryentity")) {
                // A null costTypeId matches nothing, so the result is empty. Otherwise it is
                // unboxed and compared with the sub-row's business object id. costType is
                // dereferenced, so it must not be null once an id matches.
                if (costTypeId != null && costTypeId == subEntry.getLong("costbizobj.id")
                    && costType.equals(subEntry.getString("costtype"))) {
                    needShowColl.add(dimension);
                    // The break adds a dimension only once, even when several of its sub-rows
                    // match.
                    break;
                }
            }
        }
        // Ascending seq gives display order, whatever order the rows were stored in.
        needShowColl.sort(Comparator.comparingInt(dimension -> dimension.getInt("seq")));
        return needShowColl;
    }

    /**
     * 分录各行的分段存储ID
     */
    public static List<Long> getSegmentStoreIds(String entryKey, IFormView view) {
        // Any key other than costcfgentryentity is read through the type entry's segment store
        // field.
        String segStoreKey = "costcfgentryentity".equals(entryKey) ? "costsegstore" : "costtypesegstore";
        List<Long> segStoreIds = new ArrayList<>(16);
        for (DynamicObject entry : view.getModel().getEntryEntity(entryKey)) {
            long segStoreId = entry.getLong(segStoreKey + ".id");
            // A zero id marks a row with no segment store, so the list can be shorter than the
            // entry.
            if (segStoreId != 0L) {
                segStoreIds.add(segStoreId);
            }
        }
        return segStoreIds;
    }

    /**
     * 按维度顺序设置“维度名称:维度值名称”，以“;”连接
     */
    public static void setCostCfgValue(DynamicObjectCollection dimensionEntryColl, Map<String, HashMap<String, DynamicObject>> baseDataValueMap,
        DynamicObject costCfgEntry, DynamicObject costSegStoreDy, String valueKey) {
        Map<String, String> valueIdMap = new HashMap<>(16);
        for (DynamicObject dimension : dimensionEntryColl) {
            // The value id is read from a property named "segment" plus the storage number; a
            // storage number of 3 reads segment3. Two dimensions with the same id keep the later
            // one's value.
            valueIdMap.put(dimension.getString("costdimension.id"), costSegStoreDy.getString("segment" + dimension.getString("storageset.number")));
        }
        // The text is written into whichever field valueKey names, which lets the same code fill
        // both entry types.
        costCfgEntry.set(valueKey, getDimensionValueText(dimensionEntryColl, valueIdMap, baseDataValueMap));
    }

    /**
     * 维度组合值的显示文本；维度值ID按维度ID给出，没有值的维度不显示
     */
    public static String getDimensionValueText(List<DynamicObject> dimensionList, Map<String, String> valueIdMap,
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        StringJoiner text = new StringJoiner(";");
        for (DynamicObject dimension : dimensionList) {
            String valueId = valueIdMap.get(dimension.getString("costdimension.id"));
            Map<String, DynamicObject> values = baseDataValueMap.get(dimension.getString("costdimension.valueentity"));
            // A dimension is skipped when its value entity has no map, when it has no value id, or
            // when that id is not in the map.
            DynamicObject value = values == null || valueId == null ? null : values.get(valueId);
            if (value != null) {
                // With Dept valued Finance and Project unvalued, the result is "Dept:Finance" with
                // no stray separator. When nothing has a value, the result is an empty string.
                text.add(dimension.getString("costdimension.name") + ":" + value.getString("name"));
            }
        }
        return text.toString();
    }

    /**
     * 维度设置页面，JSON中的每一项作为页面参数
     */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_showdimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Each top-level JSON key becomes a custom parameter, with its value passed as it is.
        for (Map.Entry<String, Object> entry : paramJSONObject.entrySet()) {
            parameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        return parameter;
    }

    /**
     * 人力成本维度方案按所选人力成本管理组织过滤；未选组织时不打开
     */
    public static void addOrgFilter(BeforeF7SelectEvent event, IFormView view) {
        long orgId = view.getModel().getDataEntity().getLong("org.id");
        // An org id of 0 means no organization is chosen yet. The F7 is cancelled with a tip, and
        // the return skips adding the filter.
        if (orgId == 0L) {
            event.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择人力成本管理组织。", "CostCfgHelper_0", "swc-pcs-business"));
            return;
        }
        // Limits lcs_costadaption records to those the base data rules allow for this
        // organization.
        event.addCustomQFilter(BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", orgId));
    }

    /**
     * 该成本设置中，此方案下已设置的来源ID；薪资档案工资项目按档案设置，由添加页按档案过滤，此处不排除
     */
    public static List<Long> getCostCfgTypeIds(String formId, long costAdaptionId) {
        List<Long> sourceIds = new ArrayList<>(16);
        // The salary-item form returns an empty list, so no sources are excluded for it.
        if ("pcs_costsalaryitemcfg".equals(formId)) {
            return sourceIds;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(formId);
        // Only the source field is queried, filtered by adaption id. Repeated sources give
        // repeated ids.
        for (DynamicObject costCfg : helper.query("source", new QFilter[] {new QFilter("costadapter", "=", costAdaptionId)})) {
            sourceIds.add(costCfg.getLong("source.id"));
        }
        return sourceIds;
    }
}
