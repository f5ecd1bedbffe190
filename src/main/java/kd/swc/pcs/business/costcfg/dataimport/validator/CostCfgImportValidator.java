package kd.swc.pcs.business.costcfg.dataimport.validator;

import java.util.List;
import java.util.Map;

import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportValidatorResult;
import kd.swc.pcs.business.costcfg.dataimport.ImportRowInfo;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引入校验。
 */
public class CostCfgImportValidator {

    public CostCfgImportValidator() {
    }

    public CostCfgImportValidator(List<ImportRowInfo> mainRows, List<ImportRowInfo> entryRows, String billFormId) {
    }

    public String validatorImportHeader(Map<String, String> mainHeaders, Map<String, String> entryHeaders, Workbook workbook) {
        throw new UnsupportedOperationException("issue #4");
    }

    public CostCfgImportValidatorResult validateImportData() {
        throw new UnsupportedOperationException("issue #4");
    }
}
