package kd.swc.pcs.business.costallot;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分单规则。
 */
public class CostSplitHelper {

    public static DynamicObject getSplitBillRuleByAdaptionId(long costAdaptionId) {
        throw new UnsupportedOperationException("issue #8");
    }
}
