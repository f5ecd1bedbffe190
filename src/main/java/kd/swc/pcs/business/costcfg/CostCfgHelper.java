package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 成本设置：维度、显示值、F7过滤。
 */
public class CostCfgHelper {

    public static List<DynamicObject> getSortedDimensionList(long costStruId, Long costTypeId, String costType) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static DynamicObjectCollection getNeedShowDimensionColl(Long costTypeId, String costType, DynamicObjectCollection dimensionEntryColl) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static List<Long> getSegmentStoreIds(String entryKey, IFormView view) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static void setCostCfgValue(DynamicObjectCollection dimensionEntryColl, Map<String, HashMap<String, DynamicObject>> baseDataValueMap,
        DynamicObject costCfgEntry, DynamicObject costSegStoreDy, String valueKey) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramJSONObject) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static void addOrgFilter(BeforeF7SelectEvent event, IFormView view) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static List<Long> getCostCfgTypeIds(String formId, long costAdaptionId) {
        throw new UnsupportedOperationException("issue #3");
    }
}
