package kd.swc.pcs.business.costcommon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 成本公共查询。
 */
public class CostCommonHelper {

    public static Long getCostCfgTypeIdByFormId(String formId) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static DynamicObjectCollection getCostStruDimById(long costStruId) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static Map<Long, DynamicObject> getCostSegStoreIdMap(List<Long> segStoreIds) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static Map<String, List<Long>> getConstNeedQueryDbMap(Map<Long, DynamicObject> segStoreMap, DynamicObjectCollection dimensionEntryColl) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static Map<String, HashMap<String, DynamicObject>> getBaseDataValueMap(Map<String, List<Long>> queryMap) {
        throw new UnsupportedOperationException("issue #3");
    }

    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        throw new UnsupportedOperationException("issue #5");
    }
}
