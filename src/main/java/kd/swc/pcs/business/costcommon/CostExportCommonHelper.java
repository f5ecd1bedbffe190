package kd.swc.pcs.business.costcommon;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 写引出页签。
 */
public class CostExportCommonHelper {

    public static void write2ExportHead(SXSSFSheet sheet, Map<String, String> headers) {
        throw new UnsupportedOperationException("issue #4");
    }

    public static void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> rows, Map<String, String> headers) {
        throw new UnsupportedOperationException("issue #4");
    }
}
