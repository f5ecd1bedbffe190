package kd.swc.pcs.business.costallot.service;

import java.util.Map;

/**
 * 由成本分摊明细生成分配单。
 */
public class CostBuildAllotBillService {

    public Map<String, Object> buildAllotBill(Map<String, Object> param) {
        throw new UnsupportedOperationException("issue #8");
    }
}
