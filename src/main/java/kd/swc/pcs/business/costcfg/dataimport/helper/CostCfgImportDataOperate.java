package kd.swc.pcs.business.costcfg.dataimport.helper;

import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportValidatorResult;

/**
 * 保存引入的成本设置。
 */
public class CostCfgImportDataOperate {

    public CostCfgImportDataOperate(String billFormId, CostCfgImportValidatorResult result) {
    }

    public void invokeDataImport() {
        throw new UnsupportedOperationException("issue #4");
    }
}
