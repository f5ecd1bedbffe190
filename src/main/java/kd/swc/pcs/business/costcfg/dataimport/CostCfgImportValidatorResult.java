package kd.swc.pcs.business.costcfg.dataimport;

import java.util.Map;

/**
 * 引入校验结果。
 */
public class CostCfgImportValidatorResult {

    public Map<Integer, Map<Integer, CostCfgImportLogger>> getLogCache() {
        throw new UnsupportedOperationException("issue #4");
    }
}
