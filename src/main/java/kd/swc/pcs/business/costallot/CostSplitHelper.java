/*
 * Looks up the split-bill rule bound to a cost adaption scheme, loading only its id and
 * splitfields, the comma-separated field list that CostBuildAllotBillService groups details by.
 */
package kd.swc.pcs.business.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分单规则。
 */
public class CostSplitHelper {

    /**
     * 成本维度方案的分单规则，没有时返回null
     */
    public static DynamicObject getSplitBillRuleByAdaptionId(long costAdaptionId) {
        return new SWCDataServiceHelper("pcs_splitbillrule").queryOne("id,splitfields",
                new QFilter[] {new QFilter("costadapter.id", "=", costAdaptionId)});
    }
}
