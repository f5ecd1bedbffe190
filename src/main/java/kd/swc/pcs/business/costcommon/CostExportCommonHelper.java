/*
 * Writes a sheet's header and rows from one column map, and uploads a finished workbook to return
 * its file URL. Callers write the header in row 0 and the content from row 1 with the same map,
 * because both methods take column positions from its iteration order.
 */
package kd.swc.pcs.business.costcommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileServiceFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 写引出页签。
 */
public class CostExportCommonHelper {

    /**
     * 第0行写列标题
     */
    public static void write2ExportHead(SXSSFSheet sheet, Map<String, String> headers) {
        Row row = sheet.createRow(0);
        int column = 0;
        // Column indexes follow the map's iteration order, so the map type a caller picks decides
        // the column order.
        for (String title : headers.values()) {
            row.createCell(column++).setCellValue(title);
        }
    }

    /**
     * 从 startRow 起每条数据一行，按列标识顺序写文本
     */
    public static void write2ExportContent(SXSSFSheet sheet, int startRow, List<Map<String, Object>> rows, Map<String, String> headers) {
        int rowIndex = startRow;
        for (Map<String, Object> data : rows) {
            Row row = sheet.createRow(rowIndex++);
            int column = 0;
            for (String key : headers.keySet()) {
                Object value = data.get(key);
                // Missing keys and null values become empty cells, and every value is written as
                // text through toString, so numbers never become numeric cells.
                row.createCell(column++).setCellValue(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * 工作簿上传到文件服务器，返回文件地址
     */
    public static String upload(SXSSFWorkbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The whole workbook is held in memory as bytes before the upload, and the .xlsx
            // suffix is added to the name here.
            workbook.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(fileName + ".xlsx", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
