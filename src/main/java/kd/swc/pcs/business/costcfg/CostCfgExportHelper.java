package kd.swc.pcs.business.costcfg;

import java.util.Map;

/**
 * 成本设置引入引出的列。
 */
public class CostCfgExportHelper {

    public static Map<String, String> getExportColumnMap(String billFormId) {
        throw new UnsupportedOperationException("issue #4");
    }

    public static Map<String, String> getEntryExportColumnMap(Map<String, String> mainColumnMap, boolean withDimension, long costStruId) {
        throw new UnsupportedOperationException("issue #4");
    }
}
