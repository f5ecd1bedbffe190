/*
 * Exports cost settings from a list into an Excel workbook with two sheets. The first sheet has
 * one row per setting and the second has one row per entry of each setting. With no data rows, the
 * same layout serves as the import template. doExportByType turns the operation key into a query
 * filter, queries the bill form and passes the objects to exportCostCfg. exportCostCfg builds row
 * maps, writes both sheets through CostExportCommonHelper, uploads the workbook and starts the
 * download. getDimensionText turns each entry's dimension JSON into readable code pairs, querying
 * one value at a time.
 */
package kd.swc.pcs.business.costcfg.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 成本设置引出。
 */
public class CostCfgExportService {

    /**
     * Resource project passed to ResManager.loadKDString for every localized text in this class.
     */
    private static final String PROJECT = "swc-pcs-business";

    /**
     * donothing_export 选中行，donothing_export_all 全部，donothing_export_list 列表当前过滤的行，donothing_export_import 空模板
     */
    public void doExportByType(IFormView view, String operateKey) {
        IListView listView = (IListView)view;
        String billFormId = listView.getBillFormId();
        String caption = listView.getFormShowParameter().getCaption();
        // Stays null for donothing_export_all and for any unknown key, so the query below gets an
        // empty filter array and exports every record of the form.
        QFilter filter = null;
        switch (operateKey) {
            case "donothing_export":
                // With nothing selected the user only gets a tip and no file is produced.
                if (listView.getSelectedRows().isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请选择要引出的数据。", "CostCfgExportService_0", PROJECT));
                    return;
                }
                filter = new QFilter("id", "in", listView.getSelectedRows().getPrimaryKeyValues());
                break;
            case "donothing_export_list":
                // Takes the rows the list currently holds after its own filtering, read from the
                // list control, regardless of the selection.
                BillList billList = view.getControl("billlistap");
                filter = new QFilter("id", "in", billList.getCurrentListAllRowCollection().getPrimaryKeyValues());
                break;
            case "donothing_export_import":
                // The template path returns early, so no query runs.
                exportTemplate(view, listView);
                return;
            default:
                break;
        }
        DynamicObject[] costCfgs = new SWCDataServiceHelper(billFormId).query("", filter == null ? new QFilter[0] : new QFilter[] {filter});
        // The file name is the list caption put into the localized pattern; a caption X gives
        // "X引出数据".
        exportCostCfg(view, billFormId, costCfgs, ResManager.loadKDString("{0}引出数据", "CostCfgExportService_2", PROJECT, caption));
    }

    /**
     * 引出成本设置列表对应的空模板
     */
    public void exportTemplate(IFormView view, IListView listView) {
        // Passing no objects leaves both sheets with only their header rows, so the template has
        // exactly the columns of a data export.
        exportCostCfg(view, listView.getBillFormId(), new DynamicObject[0],
            ResManager.loadKDString("{0}引入模板", "CostCfgExportService_1", PROJECT, listView.getFormShowParameter().getCaption()));
    }

    /**
     * 写主表和分录两个页签（与引入模板一致），上传后下载
     */
    private void exportCostCfg(IFormView view, String billFormId, DynamicObject[] costCfgs, String fileName) {
        // Column maps run key to title, and their iteration order fixes the column order, because
        // the header and content writers both iterate the same map.
        Map<String, String> mainColumns = CostCfgExportHelper.getExportColumnMap(billFormId);
        Map<String, String> entryColumns = CostCfgExportHelper.getEntryExportColumnMap(mainColumns, false, 0L);
        List<Map<String, Object>> mainRows = new ArrayList<>(costCfgs.length);
        List<Map<String, Object>> entryRows = new ArrayList<>(costCfgs.length);
        for (DynamicObject costCfg : costCfgs) {
            // Each main field is stored as its string value under its column key, so
            // write2ExportContent finds it by the same key.
            Map<String, Object> mainRow = new HashMap<>(8);
            mainColumns.keySet().forEach(key -> mainRow.put(key, costCfg.getString(key)));
            mainRows.add(mainRow);
            // These dimensions of the setting's cost structure fix the order of the pairs in the
            // dimension text.
            List<DynamicObject> dimensions = CostCfgExportHelper.getStruDimensions(costCfg.getLong("costadapter.coststru.id"));
            // Each type array is read by position: index 0 names the entry collection, 2 is the
            // costtype text, 3 the proportion field and 4 the dimension JSON field.
            for (String[] type : CostCfgExportHelper.getEntryTypes(billFormId)) {
                for (DynamicObject entry : costCfg.getDynamicObjectCollection(type[0])) {
                    // The entry row starts as a copy of the main row, so the setting's fields
                    // repeat on every entry line.
                    Map<String, Object> entryRow = new HashMap<>(mainRow);
                    entryRow.put("costtype", type[2]);
                    // stripTrailingZeros with toPlainString writes 50.000 as 50 and 0.250 as 0.25,
                    // never in scientific notation.
                    entryRow.put("proportion", entry.getBigDecimal(type[3]).stripTrailingZeros().toPlainString());
                    entryRow.put("dimension", getDimensionText(entry.getString(type[4]), dimensions));
                    entryRows.add(entryRow);
                }
            }
        }
        // SXSSF keeps only ROW_ACCESS_WINDOWS_SIZE rows per sheet in memory while writing, and
        // try-with-resources closes the workbook after the upload.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE)) {
            writeSheet(workbook, ResManager.loadKDString("成本核算设置", "CostCfgExportService_3", PROJECT), mainColumns, mainRows);
            writeSheet(workbook, ResManager.loadKDString("成本设置类型", "CostCfgExportService_4", PROJECT), entryColumns, entryRows);
            // Both sheets must be written before this point, since upload serializes the workbook
            // as it stands and returns the URL the view downloads.
            view.download(CostExportCommonHelper.upload(workbook, fileName));
        } catch (IOException e) {
            // Failures on close are rethrown unchecked, the same way upload handles its own write
            // errors.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The header goes in row 0 and the data starts at row 1, both ordered by the same column map.
     */
    private void writeSheet(SXSSFWorkbook workbook, String sheetName, Map<String, String> columns, List<Map<String, Object>> rows) {
        SXSSFSheet sheet = workbook.createSheet(sheetName);
        CostExportCommonHelper.write2ExportHead(sheet, columns);
        CostExportCommonHelper.write2ExportContent(sheet, 1, rows, columns);
    }

    /**
     * 维度值 JSON（维度ID -> 值ID）按成本结构维度顺序写成 "维度编码:值编码;..."
     */
    private String getDimensionText(String keyAndValue, List<DynamicObject> dimensions) {
        // Pairs are joined with ';', so two set dimensions give "D01:V01;D02:V02", and no set
        // values give an empty string.
        StringJoiner text = new StringJoiner(";");
        // Blank JSON is treated as an object without values, so every dimension is skipped.
        JSONObject values = StringUtils.isBlank(keyAndValue) ? new JSONObject() : JSON.parseObject(keyAndValue);
        for (DynamicObject dimension : dimensions) {
            // The JSON is keyed by dimension id as text, and dimensions without a value are left
            // out instead of being written as empty pairs.
            String valueId = values.getString(dimension.getString("costdimension.id"));
            if (StringUtils.isNotEmpty(valueId)) {
                // Runs one query per value against the entity set on the dimension; if the value
                // no longer exists, the raw id is written in place of its number.
                DynamicObject value = new SWCDataServiceHelper(dimension.getString("costdimension.valueentity")).queryOne(valueId);
                text.add(dimension.getString("costdimension.number") + ":" + (value == null ? valueId : value.getString("number")));
            }
        }
        return text.toString();
    }
}
