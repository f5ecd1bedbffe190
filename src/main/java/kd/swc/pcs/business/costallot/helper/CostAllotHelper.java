package kd.swc.pcs.business.costallot.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本分摊查询。
 */
public class CostAllotHelper {

    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        throw new UnsupportedOperationException("issue #5");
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
