package kd.swc.pcs.business.costallotbill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分配单查询。
 */
public class CostAllotBillHelper {

    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> allotDetailIds) {
        throw new UnsupportedOperationException("issue #7");
    }
}
