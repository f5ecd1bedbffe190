/*
 * Reads sheet rows as trimmed display text through POI's DataFormatter and maps them onto column
 * keys. The validator uses getCellTexts on row 0 for its header check, and getExcelImportRowInfo
 * for the data rows below it.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.swc.pcs.business.costcfg.dataimport.ImportRowInfo;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 读取引入页签的行。
 */
public class CostCfgImportSheetHandler {

    /**
     * 第0行为表头，从第1行起按列顺序读取，空行跳过
     */
    public static void getExcelImportRowInfo(List<String> headerList, Sheet sheet, List<ImportRowInfo> rowInfoList) {
        // getLastRowNum is the last row's 0-based index, so the bound is inclusive.
        for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            // A row POI does not have is null here and becomes an empty list, which is skipped.
            List<String> texts = getCellTexts(sheet.getRow(rowIndex));
            if (texts.isEmpty()) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>(16);
            for (int i = 0; i < headerList.size(); i++) {
                // Texts are matched to header keys by position. A short row is padded with "", and
                // cells beyond the header count are dropped. With four keys and two texts, the
                // last two keys get "".
                data.put(headerList.get(i), i < texts.size() ? texts.get(i) : "");
            }
            rowInfoList.add(new ImportRowInfo(rowIndex, data));
        }
    }

    /**
     * 一行各单元格的显示文本，末尾的空单元格不计；空行为空列表
     */
    public static List<String> getCellTexts(Row row) {
        List<String> texts = new ArrayList<>(16);
        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last cell, or -1 for a row with no cells, so the loop can
        // run zero times. A null cell formats to "".
        for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
            texts.add(formatter.formatCellValue(row.getCell(i)).trim());
        }
        // Trailing blanks are removed so the header comparison ignores empty cells at the end, and
        // a row of blank cells counts as empty.
        while (!texts.isEmpty() && texts.get(texts.size() - 1).isEmpty()) {
            texts.remove(texts.size() - 1);
        }
        return texts;
    }
}
