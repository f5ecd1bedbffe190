/*
 * Tests the cost report list and form, together with CostAllocationHelper.getUseTime, which
 * renders the span between two dates in hours, minutes and seconds. record saves a report row with
 * creator 2001 and the given times as text. openList opens the report list, optionally filtered by
 * a record id or in look-up mode. Log exports are read back through the attachment file service
 * and parsed with Apache POI.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import static kd.swc.pcs.formplugin.web.costallocation.CostAllocationListTest.lastMessage;
import static kd.swc.pcs.formplugin.web.costallocation.CostAllocationListTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;

class CostAllocationRecordTest {

    @BeforeEach
    void setUp() {
        SessionManager.resetWorld();
    }

    private static DynamicObject record(String number, String type, String status, String createTime, String finishTime) {
        return save(DataStore.get().newObject("pcs_costrecord"), "recordnumber", number, "recordtype", type, "costtaskstatus", status,
            "creator", 2001L, "createtime", createTime, "finishtime", finishTime);
    }

    /**
     * A null recordId opens the unfiltered list.
     */
    private static ListView openList(Object recordId, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_costrecord");
        parameter.setCustomParam("recordid", recordId);
        parameter.setLookUp(lookUp);
        return (ListView)SessionManager.openForm(parameter);
    }

    @Test
    void useTimeLeavesOutLeadingZeroUnitsAndNeedsBothDates() {
        Date start = new Date(0L);
        // 3,603,000 ms is 1 h 0 min 3 s, so an inner zero unit is kept. In 120,999 ms the 999 ms
        // are dropped and the leading zero hours are left out, giving 2 min 0 s.
        assertEquals("1小时0分3秒", CostAllocationHelper.getUseTime(start, new Date(3_603_000L)));
        assertEquals("2分0秒", CostAllocationHelper.getUseTime(start, new Date(120_999L)));
        // A missing start or end date gives an empty string rather than an error.
        assertEquals("", CostAllocationHelper.getUseTime(null, start));
        assertEquals("", CostAllocationHelper.getUseTime(start, null));
    }

    @Test
    void reportListOrdersRowsWithUseTimeFiltersByRecordAndOpensReports() {
        DynamicObject first = record("R1", "0", "1", "2024-06-01 10:00:00", "2024-06-01 11:02:03");
        record("R2", "1", "1", "2024-06-01 09:00:00", "2024-06-01 12:00:00");
        DynamicObject running = record("R3", "0", "2", "2024-06-01 12:00:00", null);
        ListView list = openList(null, false);
        // Rows come in creation-time order: R2 at 09:00, R1 at 10:00, R3 at 12:00. R3 has no
        // finish time, so its use time is empty. Each string's first character is the row index.
        for (String cells : new String[] {"0 R2 3小时0分0秒", "1 R1 1小时2分3秒", "2 R3 "}) {
            int row = cells.charAt(0) - '0';
            assertEquals(cells, row + " " + list.getCell(row, "recordnumber") + " " + list.getCell(row, "usetime"));
        }
        // Type 1 (R2) opens a cost allocation report from CostAllotTaskList and type 0 (R1) a
        // structure report from CostAllocationList, both in view mode.
        for (int row = 0; row < 2; row++) {
            list.clickHyperlink("recordnumber", row);
            BaseShowParameter bill = list.getLastShownForm().getFormShowParameter();
            assertEquals(Arrays.asList(row == 0 ? "成本分摊计算报告 - R2" : "分摊结构计算报告 - R1", row == 0 ? "CostAllotTaskList"
                : "CostAllocationList", "VIEW"), Arrays.asList(bill.getCaption(), bill.getCustomParam("page_from"), bill.getStatus().name()));
        }
        // Clicking the deleted R3 shows the refresh message and opens nothing, so only the two
        // earlier forms stay shown.
        DataStore.get().delete("pcs_costrecord", new QFilter[] {new QFilter("id", "=", running.getPkValue())});
        list.clickHyperlink("recordnumber", 2);
        assertEquals("数据已不存在，请刷新页面。", lastMessage(list));
        assertEquals(2, list.getShownForms().size());

        // Filtering by R1's id shows only R1. Filtering by the deleted R3's id shows both
        // remaining rows.
        ListView filtered = openList(String.valueOf(first.getPkValue()), false);
        assertEquals("1 R1", filtered.getRows().size() + " " + filtered.getCell(0, "recordnumber"));
        assertEquals(2, openList(String.valueOf(running.getPkValue()), false).getRows().size());
        ListView lookUp = openList(null, true);
        lookUp.clickHyperlink("recordnumber", 0);
        assertTrue(lookUp.getShownForms().isEmpty());
    }

    @Test
    void reportShowsUseTimeAndOnlyItsCreatorExportsItsLogs() throws Exception {
        DynamicObject record = record("R1", "0", "2", "2024-06-01 10:00:00", "2024-06-01 10:00:05");
        // One log belongs to this record and one to process "1"; only the first should be
        // exported.
        for (String processId : new String[] {String.valueOf(record.getPkValue()), "1"}) {
            save(DataStore.get().newObject("pcs_costlog"), "processid", processId, "opdate", "2024-06-01", "logmessage_tag", "log of " + processId);
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("pcs_costrecord");
        parameter.setPkId(record.getPkValue());
        FormView bill = SessionManager.openForm(parameter);
        // Finish minus create is 5 seconds, giving "5秒". Filling the use time on load does not
        // mark the model as changed.
        assertEquals("5秒", bill.getModel().getValue("usetime"));
        assertEquals("薪资成本分摊结构生成中", ((Label)bill.getControl("btnexportfilename")).getText());
        assertEquals("分摊结构计算报告 - R1", bill.getFormShowParameter().getCaption());
        assertFalse(bill.getModel().isDataChanged());

        // User 2002 is not the creator. With the item denied, the permission message comes first;
        // with it allowed, the export is still refused and no form opens.
        RequestContext.setUser(2002L);
        SWCPermissionServiceHelper.denyPermItem("pcs_costallocation", "35OHNI8+F7/Z");
        bill.invokeOperation("downloadfile");
        assertEquals("无“分摊结构计算任务”的“查看报告”权限，请联系管理员。", lastMessage(bill));
        SWCPermissionServiceHelper.resetPermissions();
        bill.invokeOperation("downloadfile");
        assertEquals("No permission!", lastMessage(bill));
        assertTrue(bill.getShownForms().isEmpty());
        // Back as creator 2001 the export runs. The form it shows is closed before the downloaded
        // file is read.
        RequestContext.setUser(2001L);
        bill.invokeOperation("downloadfile");
        bill.getLastShownForm().close();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(bill.getDownloads().get(0));
            XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // The last row index is 1, meaning a header plus one data row, and column 1 holds this
            // record's log message.
            assertEquals(1, sheet.getLastRowNum());
            assertEquals("log of " + record.getPkValue(), sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
