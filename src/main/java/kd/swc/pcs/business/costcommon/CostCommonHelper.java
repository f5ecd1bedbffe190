/*
 * Read-only lookups shared by the cost pages. getCostSegStoreIdMap, getConstNeedQueryDbMap and
 * getBaseDataValueMap form a pipeline: stores are loaded by id, value ids are gathered per value
 * entity from each store's segment fields, and each entity is then queried once for id, number and
 * name. The other methods resolve a form to its cost-setting type, a structure to its dimension
 * entries, and a payroll task to a cost adapter through its payroll group version.
 */
package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * 成本公共查询。
 */
public class CostCommonHelper {

    /**
     * 成本设置类型（costbizobj）的ID，其业务对象为该表单；没有时为 null
     */
    public static Long getCostCfgTypeIdByFormId(String formId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("costbizobj");
        DynamicObject costBizObj = helper.queryOne("id", new QFilter[] {new QFilter("bizobject", "=", formId)});
        return costBizObj == null ? null : costBizObj.getLong("id");
    }

    /**
     * 核算体系的维度分录；体系不存在时为空集合
     */
    public static DynamicObjectCollection getCostStruDimById(long costStruId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStru = helper.queryOne("id,dimensionentry", new QFilter[] {new QFilter("id", "=", costStruId)});
        // The empty collection has no parent and lets callers iterate without a null check.
        return costStru == null ? new DynamicObjectCollection(null) : costStru.getDynamicObjectCollection("dimensionentry");
    }

    public static Map<Long, DynamicObject> getCostSegStoreIdMap(List<Long> segStoreIds) {
        Map<Long, DynamicObject> segStoreMap = new HashMap<>(16);
        // Empty input returns at once, so no query is built with an empty 'in' list.
        if (segStoreIds.isEmpty()) {
            return segStoreMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("costsegstore");
        for (DynamicObject segStore : helper.query("*", new QFilter[] {new QFilter("id", "in", segStoreIds)})) {
            // The map is keyed by id, so repeated ids in the input collapse into one entry.
            segStoreMap.put(segStore.getLong("id"), segStore);
        }
        return segStoreMap;
    }

    /**
     * 按维度值实体收集各分段存储中的维度值ID，分段序号为维度的存储设置编号
     */
    public static Map<String, List<Long>> getConstNeedQueryDbMap(Map<Long, DynamicObject> segStoreMap,
        DynamicObjectCollection dimensionEntryColl) {
        Map<String, List<Long>> queryMap = new HashMap<>(16);
        for (DynamicObject dimension : dimensionEntryColl) {
            String valueEntity = dimension.getString("costdimension.valueentity");
            // The field name is built from the storage-set number; number 3 reads the field
            // segment3 on each store.
            String segmentKey = "segment" + dimension.getString("storageset.number");
            for (DynamicObject segStore : segStoreMap.values()) {
                String valueId = segStore.getString(segmentKey);
                if (!valueId.isEmpty()) {
                    // Ids are appended per value entity without removing repeats, so a repeated id
                    // only appears twice in the later 'in' filter.
                    queryMap.computeIfAbsent(valueEntity, key -> new ArrayList<>(16)).add(Long.valueOf(valueId));
                }
            }
        }
        return queryMap;
    }

    /**
     * 维度值实体 -> 维度值ID文本 -> 维度值
     */
    public static Map<String, HashMap<String, DynamicObject>> getBaseDataValueMap(Map<String, List<Long>> queryMap) {
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : queryMap.entrySet()) {
            HashMap<String, DynamicObject> valueMap = new HashMap<>(16);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entry.getKey());
            // Runs one query per value entity covering all its ids; ids that are not found simply
            // get no entry in the inner map.
            for (DynamicObject value : helper.query("id,number,name", new QFilter[] {new QFilter("id", "in", entry.getValue())})) {
                // Inner keys are ids as text, so callers must look up with the string form of an
                // id.
                valueMap.put(value.getString("id"), value);
            }
            baseDataValueMap.put(entry.getKey(), valueMap);
        }
        return baseDataValueMap;
    }

    public static Long queryCostAdapterIdByCalTaskId(Long calTaskId) {
        // 核算任务所属薪资核算组（版本）对应的已审核人力成本维度方案
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        // When the task does not exist, 0 is used as the source; when no mapping matches, the
        // method returns null.
        DynamicObject map = new SWCDataServiceHelper("pcs_costadaptionmap").queryOne("costadaption",
            new QFilter[] {new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP)
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("source", "=", task == null ? 0L : task.getLong("payrollgroupv.id")))});
        return map == null ? null : map.getLong("costadaption.id");
    }
}
