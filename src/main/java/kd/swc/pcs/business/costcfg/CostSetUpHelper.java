package kd.swc.pcs.business.costcfg;

import java.util.List;

/**
 * 成本分摊结构结果查询。
 */
public class CostSetUpHelper {

    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean personLevelOnly) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static String getUserNameById(String userId) {
        throw new UnsupportedOperationException("issue #5");
    }
}
