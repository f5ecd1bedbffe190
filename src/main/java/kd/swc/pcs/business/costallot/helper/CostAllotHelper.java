package kd.swc.pcs.business.costallot.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本分摊查询。
 */
public class CostAllotHelper {

    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        // 核算任务计算规则中参与成本分摊的薪酬项目
        Map<Long, DynamicObject> items = new java.util.LinkedHashMap<>(8);
        DynamicObject task = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        for (DynamicObject entry : task == null ? new java.util.ArrayList<DynamicObject>() : task.getDynamicObjectCollection("calrule.itementry")) {
            if (entry.getBoolean("iscostallocation")) {
                items.put(entry.getLong("salaryitem.id"), entry.getDynamicObject("salaryitem"));
            }
        }
        return items;
    }

    public static DynamicObject queryCostAllotByCalTaskId(Long calTaskId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryFileIds) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static DynamicObject getCostAllotCalTaskId(Long costAllotPkId) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static boolean checkGenerateAllotPerm(long calTaskId) {
        throw new UnsupportedOperationException("issue #7");
    }
}
