package kd.swc.pcs.business.costcfg.service;

import kd.bos.form.IFormView;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本设置引入。
 */
public class CostCfgImportService {

    public void downLoadTemplate(IFormView view) {
        throw new UnsupportedOperationException("issue #4");
    }

    public void flushAll(SXSSFWorkbook workbook, String fileName, IFormView view) {
        throw new UnsupportedOperationException("issue #4");
    }
}
