package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.List;

import kd.swc.pcs.business.costcfg.dataimport.ImportRowInfo;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 读取引入页签的行。
 */
public class CostCfgImportSheetHandler {

    public static void getExcelImportRowInfo(List<String> headerList, Sheet sheet, List<ImportRowInfo> rowInfoList) {
        throw new UnsupportedOperationException("issue #4");
    }
}
