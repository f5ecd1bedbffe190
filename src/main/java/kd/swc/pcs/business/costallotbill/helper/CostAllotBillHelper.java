/*
 * Returns those of the given detail ids that are already billed (status "1"), with their bill and
 * person org.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分配单查询。
 */
public class CostAllotBillHelper {

    /**
     * 已生成分配单的分摊明细
     */
    public static DynamicObject[] getCostAllotBillByAllotDetailIdList(List<Long> allotDetailIds) {
        QFilter filter = new QFilter("id", "in", allotDetailIds).and(new QFilter("allotbillstatus", "=", "1"));
        return new SWCDataServiceHelper("pcs_allotdetail").query("id,allotbill,personorg", new QFilter[] {filter});
    }
}
