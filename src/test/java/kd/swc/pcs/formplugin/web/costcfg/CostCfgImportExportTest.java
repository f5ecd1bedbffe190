/*
 * Tests export and import of department cost settings through two-sheet spreadsheets. setUp stores
 * a second setting beside the one already present and opens the list, which openImport and export
 * checks read from. upload builds a workbook with Apache POI and hands its file-service url to the
 * import page's upload control. runImport confirms, waits for the background threads and returns
 * the progress form. sheet, rows and column turn downloaded files and expected text into row lists
 * for comparison.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

class CostCfgImportExportTest {

    /**
     * Header row expected on the first sheet, which holds one row per setting.
     */
    private static final String[] MAIN = {"人力成本管理组织编码", "成本维度方案编码", "部门编码"};

    /**
     * Header row of the second sheet; its first three columns repeat MAIN's keys, which tie each
     * line to its setting.
     */
    private static final String[] ENTRY = {"人力成本管理组织编码", "成本维度方案编码", "部门编码", "成本设置类型", "百分比(%)", "成本维度组合值"};

    private ListView list;

    @BeforeEach
    void setUp() {
        SessionManager.resetWorld();
        // 第二个部门成本设置：两行成本设置和一行兜底成本设置
        DynamicObject cfg = DataStore.get().newObject("pcs_costdeptcfg");
        for (String[] field : new String[][] {{"createorg", "1001"}, {"costadapter", "20001"}, {"coststru", "18001"}, {"sourcetype", "19001"},
            {"source", "5002"}, {"status", "A"}}) {
            cfg.set(field[0], field[1]);
        }
        addLine(cfg, "costcfgentryentity", "60", "{\"15001\":\"5002\",\"15002\":\"17002\"}", "部门:研发部;成本中心:研发成本中心");
        addLine(cfg, "costcfgentryentity", "40", "{\"15001\":\"5001\"}", "部门:财务部");
        addLine(cfg, "costcfgtypeentryentity", "100", "{\"15002\":\"17001\"}", "成本中心:财务成本中心");
        DataStore.get().save(cfg);
        // The list is opened after the save so it already shows both settings.
        list = SessionManager.openList("pcs_costdeptcfg");
    }

    private static void addLine(DynamicObject cfg, String entry, String proportion, String json, String text) {
        DynamicObject line = cfg.getDynamicObjectCollection(entry).addNew();
        // Any entry name other than costcfgentryentity is written with the fallback entry's field
        // names.
        boolean cost = "costcfgentryentity".equals(entry);
        line.set(cost ? "calcostproportion" : "costcfgtypeproportion", proportion);
        line.set(cost ? "hidekeyandvalue" : "hidetypekeyandvalue", json);
        line.set(cost ? "coststrucfgvalue" : "coststrutypecfgvalue", text);
    }

    @Test
    void exportKeysDownloadTheStoredSettings() throws Exception {
        // With no row selected the export only notifies and downloads nothing.
        list.invokeOperation("donothing_export");
        assertArrayEquals(new String[] {"tip", "请选择要引出的数据。"}, list.getNotifications().get(0));
        assertTrue(list.getDownloads().isEmpty());

        list.selectRows(23001L);
        list.invokeOperation("donothing_export");
        assertEquals(rows(MAIN, "HR01,CA01,D01"), sheet(last(list), 0));
        assertEquals(rows(ENTRY, "HR01,CA01,D01,成本设置,100,DIM01:D01;DIM02:CC01"), sheet(last(list), 1));

        // Export all writes both settings; each setting's cost lines come first and its fallback
        // line last, and the type column tells the two entries apart.
        list.invokeOperation("donothing_export_all");
        assertEquals(rows(MAIN, "HR01,CA01,D01", "HR01,CA01,D02"), sheet(last(list), 0));
        assertEquals(rows(ENTRY, "HR01,CA01,D01,成本设置,100,DIM01:D01;DIM02:CC01", "HR01,CA01,D02,成本设置,60,DIM01:D02;DIM02:CC02",
            "HR01,CA01,D02,成本设置,40,DIM01:D01", "HR01,CA01,D02,兜底成本设置,100,DIM02:CC01"), sheet(last(list), 1));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_costdeptcfg");
        // The list export follows the list's filter, so only the setting with source 5002 appears.
        parameter.getListFilterParameter().setFilter(new QFilter("source", "=", 5002L));
        ListView filtered = (ListView)SessionManager.openForm(parameter);
        filtered.invokeOperation("donothing_export_list");
        assertEquals(rows(MAIN, "HR01,CA01,D02"), sheet(last(filtered), 0));

        // The template download carries only the header rows of both sheets.
        list.invokeOperation("donothing_export_import");
        assertEquals(rows(MAIN), sheet(last(list), 0));
        assertEquals(rows(ENTRY), sheet(last(list), 1));
        assertTrue(last(list).endsWith("部门成本设置引入模板.xlsx"));
    }

    @Test
    void importPageUploadResetTemplateAndRefusals() throws Exception {
        FormView page = openImport();
        assertFalse(page.isVisible("filepanel"));
        ((Image)page.getControl("btnupload")).upload("17/a/settings.xlsx");
        assertTrue(page.isVisible("filepanel"));
        assertFalse(page.isVisible("uploadpanel"));
        assertEquals("settings.xlsx", page.getModel().getDataEntity().getString("filename"));
        page.click("btnresetfile");
        assertFalse(page.isVisible("filepanel"));
        assertEquals("", page.getModel().getDataEntity().getString("filepath"));

        page.click("btndownload");
        assertEquals(rows(ENTRY), sheet(last(page), 1));

        // Three confirms in turn: no file, a first sheet with wrong headers, and a first sheet
        // with only its header; each one only notifies and opens no form.
        page.click("btnok");
        upload(page, new String[][] {{"组织", "方案", "部门编码"}, {"HR01", "CA01", "D01"}}, new String[][] {ENTRY});
        page.click("btnok");
        upload(page, new String[][] {MAIN}, new String[][] {ENTRY});
        page.click("btnok");
        assertEquals(Arrays.asList("请上传数据文件后操作。", "引入文件的页签或列标题与模板不一致，请下载最新模板。", "解析Excel失败，第一个页签没有读取到任何数据！"),
            page.getNotifications().stream().map(n -> n[1]).collect(Collectors.toList()));
        assertTrue(page.getShownForms().isEmpty());
    }

    @Test
    void goodFileSavesProgressReturnsAndListRefreshes() throws Exception {
        // The second setting is deleted first, so the D02 rows create a new setting while the D01
        // rows update setting 23001, which ends with the two imported lines.
        DataStore.get().delete("pcs_costdeptcfg", new QFilter[] {new QFilter("source", "=", 5002L)});
        list.invokeOperation("refresh");
        FormView page = openImport();
        // The empty row between the two settings is skipped; a line with an empty combination is
        // still kept, with its 70 percent.
        upload(page, new String[][] {MAIN, {"HR01", "CA01", "D01"}, {}, {"HR01", "CA01", "D02"}},
            new String[][] {ENTRY, {"HR01", "CA01", "D01", "成本设置", "30", "DIM01:D02"}, {"HR01", "CA01", "D01", "成本设置", "70", ""},
                {"HR01", "CA01", "D02", "兜底成本设置", "100", "DIM02:CC02;DIM01:D01"}});
        FormView progress = runImport(page);
        assertEquals("部门成本设置引入进度", ((Label)progress.getControl("title")).getText());
        assertEquals("引入成功。", ((Label)progress.getControl("progresstext")).getText());
        assertFalse(((ProgressBar)progress.getControl("progressbar")).isRunning());
        assertFalse(progress.isVisible("btn_downloaderror"));
        // Closing the progress form closes the import page and makes the list reload and notify.
        progress.click("btn_close");
        assertTrue(page.isClosed());
        assertArrayEquals(new String[] {"success", "引入成功。"}, list.getNotifications().get(0));
        assertEquals(2, list.getRows().size());

        DynamicObject old = DataStore.get().load("pcs_costdeptcfg", 23001L);
        // The updated setting ends with status C, while the new one is stored with A.
        assertEquals("C", old.getString("status"));
        List<DynamicObject> lines = old.getDynamicObjectCollection("costcfgentryentity");
        assertEquals(2, lines.size());
        assertEquals("{\"15001\":\"5002\"}", lines.get(0).getString("hidekeyandvalue"));
        assertEquals("部门:研发部", lines.get(0).getString("coststrucfgvalue"));
        // compareTo is used so a stored scale such as 70.00 still equals 70.
        assertEquals(0, lines.get(1).getBigDecimal("calcostproportion").compareTo(new java.math.BigDecimal(70)));
        DynamicObject added = DataStore.get().query("pcs_costdeptcfg", new QFilter[] {new QFilter("source", "=", 5002L)}).get(0);
        assertEquals("A", added.getString("status"));
        assertEquals(18001L, added.getLong("coststru.id"));
        assertEquals(19001L, added.getLong("sourcetype.id"));
        DynamicObject fallback = added.getDynamicObjectCollection("costcfgtypeentryentity").get(0);
        // Although the cell listed DIM02 before DIM01, the stored JSON and text put 15001 and 部门
        // first.
        assertEquals("{\"15001\":\"5001\",\"15002\":\"17002\"}", fallback.getString("hidetypekeyandvalue"));
        assertEquals("部门:财务部;成本中心:研发成本中心", fallback.getString("coststrutypecfgvalue"));
    }

    @Test
    void exportAllImportsAgainWithoutChange() throws Exception {
        // The snapshot is taken before the export and import run.
        String before = DataStore.get().query("pcs_costdeptcfg", null).toString();
        list.invokeOperation("donothing_export_all");
        FormView page = openImport();
        ((Image)page.getControl("btnupload")).upload(last(list));
        FormView progress = runImport(page);
        assertEquals("引入成功。", ((Label)progress.getControl("progresstext")).getText());
        // 分录行重建后只有行ID不同；空的分录集合不是内容
        String after = DataStore.get().query("pcs_costdeptcfg", null).toString().replace("costcfgtypeentryentity=[], ", "");
        assertEquals(before.replaceAll("id=\\d+", ""), after.replaceAll("id=\\d+", ""));
    }

    @Test
    void invalidRowsLandInTheErrorFile() throws Exception {
        String before = DataStore.get().query("pcs_costdeptcfg", null).toString();
        FormView page = openImport();
        // Main rows three to five fail on their own; the rows for D01 and D02 fail because their
        // lines do.
        upload(page, new String[][] {MAIN, {"HR01", "CA01", "D01"}, {"HR01", "CA01", "D02"}, {"HRX", "CA01", "D01"}, {"HR01", "", "D01"},
            {"HR02", "CA01", "D01"}},
            new String[][] {ENTRY, {"HR01", "CA01", "D01", "成本设置", "60", ""}, {"HR01", "CA01", "D01", "成本设置", "50", ""},
                {"HR01", "CA01", "D02", "优先成本设置", "120", ""}, {"HR01", "CA01", "D02", "成本设置", "10", "DIM09:X"},
                {"HR01", "CA01", "D02", "成本设置", "10", "DIM01:D99"}, {"HR01", "CA01", "D09", "成本设置", "10", ""}});
        // In the lines, 60 + 50 = 110 fails both D01 lines; one cell can carry two messages, as
        // for the priority type with 120; and D09 has no main row.
        FormView progress = runImport(page);
        assertEquals("引入完成，有错误的数据未引入，请下载错误信息。", ((Label)progress.getControl("progresstext")).getText());
        progress.click("btn_downloaderror");
        String other = "同一成本设置的其他行有误，未引入。";
        List<List<String>> main = sheet(last(progress), 0);
        assertEquals("错误信息", main.get(0).get(0));
        assertEquals(Arrays.asList(other, other, "“人力成本管理组织编码”为“HRX”的数据不存在。", "请填写“成本维度方案编码”。",
            "成本维度方案“CA01”不属于人力成本管理组织“HR02”。"), column(main));
        // The error sheet puts the message in column 0 and keeps the original cells after it.
        assertEquals(Arrays.asList("HR02", "CA01", "D01"), main.get(5).subList(1, 4));
        String total = "成本设置的百分比合计不能超过100%。";
        assertEquals(Arrays.asList(total, total, "成本设置类型“优先成本设置”不适用于当前成本设置。百分比“120”须为0到100之间的数字。",
            "维度“DIM09”不是该成本维度方案成本结构中可用的维度。", "维度“DIM01”的值“D99”不存在。", "成本核算设置页签中没有该行对应的成本设置。"),
            column(sheet(last(progress), 1)));
        progress.click("btn_close");
        // With errors, closing the progress form leaves the import page open and returns issuccess
        // false, and the stored settings stay unchanged.
        assertFalse(page.isClosed());
        assertEquals(Map.of("issuccess", "false"), progress.getParentReturnData());
        assertEquals(before, DataStore.get().query("pcs_costdeptcfg", null).toString());
    }

    private FormView openImport() {
        list.invokeOperation("donothing_import");
        return list.getLastShownForm();
    }

    private FormView runImport(FormView page) throws InterruptedException {
        page.click("btnok");
        // The import runs on the thread pools, so the test waits for them before reading the
        // progress form.
        ThreadPools.awaitAll();
        FormView progress = page.getLastShownForm();
        // tick advances the bar so its progress can be read; a finished import reports 100.
        assertEquals(100, ((ProgressBar)progress.getControl("progressbar")).tick().getProgress());
        return progress;
    }

    private static void upload(FormView page, String[][] main, String[][] entry) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // main becomes sheet 0 and entry sheet 1; every cell is written as a string, and an
            // empty inner array still creates an empty row.
            for (String[][] rows : new String[][][] {main, entry}) {
                Sheet sheet = workbook.createSheet();
                for (int i = 0; i < rows.length; i++) {
                    Row row = sheet.createRow(i);
                    for (int j = 0; j < rows[i].length; j++) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            workbook.write(out);
            ((Image)page.getControl("btnupload")).upload(FileServiceFactory.getAttachmentFileService().upload("in.xlsx", out.toByteArray()));
        }
    }

    private static String last(FormView view) {
        // Returns the url of the newest download; with no downloads the lookup throws.
        return view.getDownloads().get(view.getDownloads().size() - 1);
    }

    private static List<List<String>> sheet(String url, int index) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
            for (Row row : workbook.getSheetAt(index)) {
                List<String> cells = new ArrayList<>();
                // DataFormatter returns each cell as shown text; the row iterator skips cells that
                // were never created, so a gap shifts later cells left.
                row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<List<String>> rows(String[] head, String... lines) {
        List<List<String>> rows = new ArrayList<>();
        rows.add(Arrays.asList(head));
        for (String line : lines) {
            // The limit -1 keeps trailing empty strings, so "a,b," gives three cells.
            rows.add(Arrays.asList(line.split(",", -1)));
        }
        return rows;
    }

    private static List<String> column(List<List<String>> rows) {
        // Skips the header and takes column 0, which holds the messages in error files.
        return rows.subList(1, rows.size()).stream().map(row -> row.get(0)).collect(Collectors.toList());
    }
}
