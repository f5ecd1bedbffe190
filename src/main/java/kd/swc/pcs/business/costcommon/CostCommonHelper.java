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
        // 核算任务所属薪资核算组（版本）对应的已审核人力成本维度方案
        DynamicObject task = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        DynamicObject map = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("pcs_costadaptionmap").queryOne("costadaption",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("mapobj", "=", kd.swc.hsbp.common.constants.SWCCostConstants.MAPOBJ_PAYROLLGROUP)
                .and(new kd.bos.orm.query.QFilter("status", "=", "C"))
                .and(new kd.bos.orm.query.QFilter("source", "=", task == null ? 0L : task.getLong("payrollgroupv.id")))});
        return map == null ? null : map.getLong("costadaption.id");
    }
}
