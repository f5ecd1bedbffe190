/*
 * Tests generating cost allocation details and the pages around it. These are the generate dialog
 * opened from the task list or the detail list, the confirm step with its file count, the
 * background run with its progress page, minimizing and termination, and the detail list's
 * columns, operations and edit lock. Each test starts from a reset world plus the structure rows
 * world() builds by hand, so expected amounts follow from those proportions. Helpers chain
 * together: taskScheme opens the dialog and fills org and task, confirm answers Yes and waits for
 * the thread pool, and generateFromTaskList runs that whole path and closes the progress page.
 * Stored results are read back through the shared DataStore rather than through the views.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.DataStore;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/** 成本分摊明细：生成、进度、终止、列表（任务 13-16）。 */
class CostAllotJobsTest {

    /**
     * Dimension text a detail shows for segment segA; details() uses it as part of its map keys.
     */
    private static final String A = "部门:财务部;成本中心:财务成本中心";
    /**
     * Dimension text for segment segB, used the same way.
     */
    private static final String B = "部门:研发部;成本中心:研发成本中心";
    /**
     * Set in world() before any structure row refers to it.
     */
    private long segA;
    private long segB;

    /** Structure rows of task 13001 made by hand: 9001 60% A, 40% B and item 10002 on B; 9002 on A; 9003 on B. */
    @BeforeEach
    void world() {
        SessionManager.resetWorld();
        segA = seg("5001", "17001");
        segB = seg("5002", "17002");
        // Item 0 rows apply to each item that has no row of its own, so for file 9001 item 10001
        // splits 60/40, for example 4800 and 3200 out of 8000. Item 10002 has its own row and goes
        // wholly to B as 2000.
        setup(9001, 0, segA, 60);
        setup(9001, 0, segB, 40);
        setup(9001, 10002, segB, 100);
        setup(9002, 0, segA, 100);
        setup(9003, 0, segB, 100);
        // An allocation record in status 1 lets the dialog pass its structure check; one test
        // later switches it to 2 to get a refusal.
        save("pcs_costallocation", null, "caltask", 13001L, "costtaskstatus", "1");
    }

    /** A new record (id null) or a stored one with these values. */
    private static DynamicObject save(String entity, Object id, Object... keyValues) {
        DynamicObject obj = id == null ? DataStore.get().newObject(entity) : DataStore.get().load(entity, id);
        // Arguments are read as key and value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String)keyValues[i], keyValues[i + 1]);
        }
        return DataStore.get().save(obj);
    }

    private static long seg(String dept, String costCenter) {
        // The new segment's key is cast to Long; segment1 holds the department and segment2 the
        // cost center.
        return (Long)save("costsegstore", null, "segment1", dept, "segment2", costCenter).getPkValue();
    }

    private static DynamicObject setup(long file, long item, long seg, Object proportion) {
        // The person id is the file id minus 1000, so file 9001 gives person 8001; scheme 20001
        // and structure 18001 are the same on every row.
        return save("pcs_costsetuprst", null, "caltask", 13001L, "salaryfile", file, "person", file - 1000, "costadapter", 20001L,
            "coststru", 18001L, "salaryitem", item, "costsetupconst", seg, "proportion", proportion, "modifytime", "2024-06-01");
    }

    private static List<DynamicObject> rows(String entity, QFilter... filters) {
        return DataStore.get().query(entity, filters);
    }

    private static void delete(String entity, QFilter... filters) {
        DataStore.get().delete(entity, filters);
    }

    private static QFilter file(long fileId) {
        return new QFilter("salaryfile", "=", fileId);
    }

    /** file number|dimension text -> item=amount,... of every detail. */
    private static Map<String, String> details() {
        // A TreeMap sorts the keys, so the whole map compares equal whatever order the store
        // returns; a second detail with the same file and dimension would overwrite the first.
        Map<String, String> out = new TreeMap<>();
        for (DynamicObject detail : rows("pcs_allotdetail")) {
            List<String> items = new ArrayList<>();
            detail.getDynamicObjectCollection("pcs_allotdetailentry").forEach(
                e -> items.add(e.getLong("salaryitem.id") + "=" + e.getBigDecimal("calamount").toPlainString()));
            out.put(detail.getString("salaryfile.number") + "|" + detail.getString("costsetupconstval"), String.join(",", items));
        }
        return out;
    }

    private static List<Object> ids(List<DynamicObject> records) {
        List<Object> ids = new ArrayList<>();
        records.forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    private static String lastText(FormView view) {
        List<String[]> notes = view.getNotifications();
        // Returns null when there are no notifications, so an equality check fails instead of
        // throwing.
        return notes.isEmpty() ? null : notes.get(notes.size() - 1)[1];
    }

    private static FormView scheme(ListView list) {
        list.invokeOperation("generatecostdetail");
        // The dialog is whichever form the list showed last, since the operation itself returns
        // nothing.
        return list.getLastShownForm();
    }

    /** The task list's generate dialog with org and task filled. */
    private static FormView taskScheme(ListView list) {
        FormView scheme = scheme(list);
        scheme.setValue("org", 1001L);
        scheme.setValue("caltask", 13001L);
        return scheme;
    }

    /** Answers Yes to the file count and waits for the run; the progress page. */
    private static FormView confirm(ListView list) throws InterruptedException {
        list.answerConfirm(MessageBoxResult.Yes);
        // Blocks until the background run ends, so the progress page returned is in its final
        // state.
        ThreadPools.awaitAll();
        return list.getLastShownForm();
    }

    private static ListView generateFromTaskList() throws InterruptedException {
        ListView list = SessionManager.openList("pcs_allottask");
        taskScheme(list).click("btnok");
        confirm(list).close();
        return list;
    }

    private static ListView openDetails(ListView taskList) {
        // Row 0's task-name hyperlink opens the detail list filtered to that task.
        taskList.clickHyperlink("caltask_name", 0);
        return (ListView)taskList.getLastShownForm();
    }

    private static List<Object> f7(FormView form, String key) {
        return ids(((BasedataEdit)form.getControl(key)).openF7());
    }

    @Test
    void taskListGeneratesDetailsAndOpensThem() throws InterruptedException {
        // With the cost switch off, the button is hidden and the operation refuses without showing
        // any form.
        CostHelper.setEnableCost(false);
        ListView list = SessionManager.openList("pcs_allottask");
        assertFalse(list.isVisible("generatecostdetail"));
        list.invokeOperation("generatecostdetail");
        assertEquals("成本开关未开启！", lastText(list));
        assertTrue(list.getShownForms().isEmpty());
        CostHelper.setEnableCost(true);
        FormView scheme = taskScheme(list);
        scheme.click("btnok");
        assertTrue(scheme.isClosed());
        // The count 3 comes from files 9001, 9002 and 9003 in the structure rows.
        assertEquals("当前操作将处理3条薪资档案，是否确认？", list.getConfirmText());
        FormView progress = confirm(list);
        assertEquals("pcs_costallotdetailprog", progress.getEntityId());
        progress.close();
        assertEquals("1", list.getCell(0, "costtaskstatus"));
        Map<String, String> expected = new TreeMap<>();
        // For file 9002, all of item 10001 goes to A as 6000, and item 10002 goes to A as 1500.
        expected.put("SF001|" + A, "10001=4800.00");
        expected.put("SF001|" + B, "10001=3200.00,10002=2000.00");
        expected.put("SF002|" + A, "10001=6000.00,10002=1500.00");
        expected.put("SF003|" + B, "10001=10000.00,10002=3000.00");
        assertEquals(expected, details());
        DynamicObject record = rows("pcs_costrecord").get(0);
        // The record fields are joined with bars: record type, status, total, success and fail
        // counts.
        assertEquals("1|1|3|3|0", record.getString("recordtype") + "|" + record.getString("costtaskstatus") + "|"
            + record.getInt("totalcount") + "|" + record.getInt("successcount") + "|" + record.getInt("failcount"));

        ListView details = openDetails(list);
        assertEquals("成本分摊明细 - 2024年5月薪资核算", details.getFormShowParameter().getCaption());
        // The list shows one row per entry line, and 1+2+2+2 entries across the four details give
        // 7.
        assertEquals(7, details.getRows().size());
        details.close();
        save("hsas_calpayrolltask", 13001L, "name", "2024年5月华南区域全体员工薪资核算");
        details = openDetails(list);
        // A task name that is too long is cut off in the caption and ends with an ellipsis.
        assertEquals("成本分摊明细 - 2024年5月华南区域全体员工...", details.getFormShowParameter().getCaption());
        details.close();
        // Once the allot task records are gone, the hyperlink reports that the data no longer
        // exists.
        delete("pcs_allottask");
        list.clickHyperlink("caltask_name", 0);
        assertEquals("数据已不存在，请刷新页面。", lastText(list));

        list.invokeOperation("generatecostrecord");
        ListView report = (ListView)list.getLastShownForm();
        assertEquals("pcs_costrecord", report.getBillFormId());
        assertEquals(1, report.getRows().size());

        // A calperson rule that matches admin org 0 permits no person, so confirming stops before
        // any run.
        SWCPermissionServiceHelper.setDataRule("calperson", null, new QFilter("adminorg", "=", 0L));
        taskScheme(list).click("btnok");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("权限内无可生成分摊明细的核算记录。", lastText(list));
        // With this permission item denied, the same path ends with the no-permission message
        // instead.
        SWCPermissionServiceHelper.denyPermItem("pcs_allottask", "0=KX5+RE6N4W");
        taskScheme(list).click("btnok");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("没有操作权限！", lastText(list));
    }

    @Test
    void schemeDialogFiltersAndRefusals() {
        FormView scheme = scheme(SessionManager.openList("pcs_allottask"));
        // From the task list the strategy field stays hidden.
        assertFalse(scheme.isVisible("generatestrategy"));
        scheme.click("btnok");
        // The required-field message lists caltask before org.
        assertEquals("请填写“caltask”、“org”。", lastText(scheme));
        assertTrue(f7(scheme, "caltask").isEmpty());
        SWCPermissionServiceHelper.setPermOrgs(Arrays.asList(1002L));
        assertEquals(Arrays.asList(1002L), f7(scheme, "org"));
        scheme.setValue("org", 1001L);
        assertEquals(Arrays.asList(13001L), f7(scheme, "caltask"));
        scheme.setValue("caltask", 13001L);
        // Changing the org clears the chosen task, and org 1002 offers no tasks.
        scheme.setValue("org", 1002L);
        assertEquals(0L, scheme.getModel().getDataEntity().getLong("caltask.id"));
        assertTrue(f7(scheme, "caltask").isEmpty());
        scheme.click("btnok");
        assertEquals("请填写“caltask”。", lastText(scheme));
        scheme.setValue("org", 1001L);
        // A rule on id 0 empties the picker, but setValue does not go through the picker, and
        // setting the same org again keeps task 13001.
        SWCPermissionServiceHelper.setDataRule("pcs_allottask", "caltask", new QFilter("id", "=", 0L));
        assertTrue(f7(scheme, "caltask").isEmpty());
        scheme.setValue("caltask", 13001L);
        scheme.setValue("org", 1001L);
        assertEquals(13001L, scheme.getModel().getDataEntity().getLong("caltask.id"));
        // An allot task in status 2 for this task makes OK refuse; the message is checked by
        // substring only.
        save("pcs_allottask", null, "caltask", 13001L, "costtaskstatus", "2");
        scheme.click("btnok");
        assertTrue(lastText(scheme).contains("\u6b63\u5728\u8ba1\u7b97\u4e2d"));
        delete("pcs_allottask");
        // Setting the allocation record to status 2 gives a second refusal.
        save("pcs_costallocation", rows("pcs_costallocation").get(0).getPkValue(), "costtaskstatus", "2");
        scheme.click("btnok");
        assertTrue(lastText(scheme).contains("\u6ca1\u6709\u751f\u6210\u5206\u644a\u7ed3\u6784"));
        // With neither allocation nor structure rows, a third refusal shows and the dialog stays
        // open.
        delete("pcs_costallocation");
        delete("pcs_costsetuprst");
        scheme.click("btnok");
        assertTrue(lastText(scheme).contains("\u6ca1\u6709\u7b26\u5408\u751f\u6210\u5206\u644a\u660e\u7ec6"));
        assertFalse(scheme.isClosed());
    }

    @Test
    void schemeDialogFromDetailListAsksStrategyAndFiles() throws InterruptedException {
        ListView details = openDetails(generateFromTaskList());
        FormView scheme = scheme(details);
        // Opened from the detail list, the org field is hidden because the task fixes it.
        assertFalse(scheme.isVisible("org"));
        // Strategy 2 shows the file picker, which offers all three files of the task.
        scheme.setValue("generatestrategy", "2");
        assertTrue(scheme.isVisible("salaryfile"));
        assertEquals(Arrays.asList(9001L, 9002L, 9003L), f7(scheme, "salaryfile"));
        scheme.click("btnok");
        assertEquals("请填写“salaryfile”。", lastText(scheme));
        // File 9001 no longer has structure rows, so choosing only that file is refused.
        delete("pcs_costsetuprst", file(9001));
        scheme.setValue("salaryfile", Arrays.asList(9001L));
        scheme.click("btnok");
        assertTrue(lastText(scheme).contains("\u5747\u672a\u751f\u6210\u5206\u644a\u7ed3\u6784"));
        // A file record that is not the current version is stored and chosen next to 9002.
        Object oldVersion = save("salaryfile", null, "number", "SF002-1", "iscurrentversion", false).getPkValue();
        scheme.setValue("salaryfile", Arrays.asList(9002L, oldVersion));
        scheme.click("btnok");
        Map<String, Object> returned = (Map<String, Object>)scheme.getParentReturnData();
        // The returned data keeps only 9002, which drops the old version, and its person count is
        // 1.
        assertEquals("13001|2|1|[9002]", returned.get("caltaskid") + "|" + returned.get("generatestrategy") + "|"
            + returned.get("calpersoncount") + "|" + returned.get("salaryfile"));
        assertEquals("当前操作将处理1条薪资档案，是否确认？", details.getConfirmText());
        details.close();
    }

    @Test
    void validationCodes() throws InterruptedException {
        ListView list = generateFromTaskList();
        // This structure row's modify time falls after the generation, so OK opens the operation
        // result page instead of confirming.
        save("pcs_costsetuprst", setup(9002, 0, segB, 100).getPkValue(), "modifytime", "2999-01-01");
        FormView scheme = taskScheme(list);
        scheme.click("btnok");
        FormView result = scheme.getLastShownForm();
        assertEquals("pcs_allotoperationresult", result.getEntityId());
        assertEquals("2024年5月薪资核算", result.getModel().getValue("costcaltask"));
        // OK on the result page closes the dialog and opens the allocation list.
        result.click("btnok");
        assertTrue(scheme.isClosed());
        assertEquals("pcs_costallocation", ((ListView)list.getLastShownForm()).getBillFormId());

        scheme = taskScheme(list);
        scheme.click("btnok");
        // Choosing option 2 on the result page continues to the confirm step for all 3 files.
        scheme.getLastShownForm().setValue("radiogroupfield", "2");
        scheme.getLastShownForm().click("btnok");
        assertTrue(scheme.isClosed());
        assertEquals("当前操作将处理3条薪资档案，是否确认？", list.getConfirmText());

        delete("pcs_allottask");
        // Emptying every calperson's result entries leaves the task with no results, so the dialog
        // refuses.
        for (DynamicObject calPerson : rows("calperson")) {
            save("calperson", calPerson.getPkValue(), "resultentry", new ArrayList<>());
        }
        scheme = taskScheme(list);
        scheme.click("btnok");
        assertEquals("核算任务没有核算结果，不能生成分摊明细。", lastText(scheme));
    }

    @Test
    void splitKeepsCurrencyPrecisionAndLastLineTakesRemainder() throws InterruptedException {
        // File 9002 gets three segments at 33.3333 each, which sum to 99.9999 rather than 100.
        delete("pcs_costsetuprst", new QFilter("salaryfile", "in", Arrays.asList(9002L, 9003L)));
        for (long seg : new long[] {segA, segB, seg("5001", "17002")}) {
            setup(9002, 0, seg, "33.3333");
        }
        // File 9003 keeps only a row for item 10003.
        setup(9003, 10003, segB, 100);
        // Precision 0 on currency 3001 makes amounts whole numbers.
        save("currency", 3001L, "amtprecision", 0);
        DynamicObject calPerson = DataStore.get().load("calperson", 14002L);
        // The first result entry of calperson 14002 becomes 100, the amount split below.
        calPerson.getDynamicObjectCollection("resultentry").get(0).set("calamount", "100");
        DataStore.get().save(calPerson);
        generateFromTaskList();
        Map<String, String> details = details();
        // 100 × 33.3333% = 33.3333 rounds to 33 for the first two lines. The last takes the
        // remainder, 100 − 33 − 33 = 34, while 1500 splits evenly as 500.
        assertEquals("10001=33,10002=500", details.get("SF002|" + A));
        assertEquals("10001=33,10002=500", details.get("SF002|" + B));
        assertEquals("10001=34,10002=500", details.get("SF002|部门:财务部;成本中心:研发成本中心"));
        assertEquals("10001=4800", details.get("SF001|" + A));
        // Two details come from SF001 and three from SF002; SF003 produces none.
        assertEquals(5, details.size());
        DynamicObject record = rows("pcs_costrecord").get(0);
        // Two files succeed and SF003 fails, and its reason is written to pcs_costlog.
        assertEquals("2|1", record.getInt("successcount") + "|" + record.getInt("failcount"));
        assertEquals("SF003: 没有可分摊的核算结果或分摊结构。", rows("pcs_costlog").get(0).getString("logmessage_tag"));
    }

    private static void regenerate(ListView details, String strategy, Long... files) throws InterruptedException {
        FormView scheme = scheme(details);
        scheme.setValue("generatestrategy", strategy);
        scheme.setValue("salaryfile", Arrays.asList(files));
        scheme.click("btnok");
        // Confirms and closes the progress page after the run, like generateFromTaskList but from
        // the detail list.
        confirm(details).close();
    }

    @Test
    void strategiesAllListedAndWithoutDetails() throws InterruptedException {
        ListView details = openDetails(generateFromTaskList());
        // Ids of file 9001's details, used to tell kept details from rebuilt ones.
        List<Object> file1 = ids(rows("pcs_allotdetail", file(9001)));
        delete("pcs_allotdetail", file(9003));
        // Strategy 3 rebuilds only file 9003, whose details were deleted; file 9001 keeps the same
        // ids, and the list is back to 7 rows.
        regenerate(details, "3");
        assertEquals(file1, ids(rows("pcs_allotdetail", file(9001))));
        assertEquals(1, rows("pcs_allotdetail", file(9003)).size());
        assertEquals(7, details.getRows().size());

        // File 9002's structure now puts everything on B.
        delete("pcs_costsetuprst", file(9002));
        setup(9002, 0, segB, 100);
        // Strategy 2 rebuilds only file 9002, giving one detail on B with the amounts A had
        // before, for 4 details in total.
        regenerate(details, "2", 9002L);
        assertEquals(file1, ids(rows("pcs_allotdetail", file(9001))));
        assertEquals("10001=6000.00,10002=1500.00", details().get("SF002|" + B));
        assertEquals(4, rows("pcs_allotdetail").size());

        // Strategy 1 rebuilds every file: the count stays 4, but no id from file 9001 survives.
        regenerate(details, "1");
        assertEquals(4, rows("pcs_allotdetail").size());
        assertFalse(ids(rows("pcs_allotdetail", file(9001))).stream().anyMatch(file1::contains));
        // One record per run: the first generation plus three regenerations.
        assertEquals(4, rows("pcs_costrecord").size());
        details.close();
    }

    @Test
    void secondUserSeesDetailsReadOnlyUntilTheHolderCloses() throws InterruptedException {
        save("user", null, "id", 2002L, "name", "李会计");
        ListView list = generateFromTaskList();
        ListView first = openDetails(list);
        assertTrue(first.getNotifications().isEmpty());
        // Switching to user 2002 while the first viewer still holds the list makes the second view
        // read-only.
        RequestContext.setUser(2002L);
        ListView second = openDetails(list);
        assertEquals("张管理正在编辑此成本分摊明细，仅允许查看，不允许修改。", lastText(second));
        // The read-only view disables the generate toolbar button.
        assertFalse(second.isEnable("tblgeneratecostdetail"));
        second.close();
        // Back to user -1, who opened the list first, so that closing it releases the hold.
        RequestContext.setUser(-1L);
        first.close();
        RequestContext.setUser(2002L);
        ListView third = openDetails(list);
        assertTrue(third.getNotifications().isEmpty());
        assertTrue(third.isEnable("tblgeneratecostdetail"));
        third.close();
    }

    @Test
    void detailListColumnsPrecisionAndOperationColumn() throws InterruptedException {
        ListView list = generateFromTaskList();
        // One detail of file 9002 is marked as an adjustment, so its operation column can be told
        // apart from the others.
        Object adjusted = save("pcs_allotdetail", rows("pcs_allotdetail", file(9002)).get(0).getPkValue(), "isadjustment", true).getPkValue();
        // The precision changes after generation, so the list must apply it when it displays the
        // rows.
        save("currency", 3001L, "amtprecision", 0);
        openDetails(list).close();
        ListView details = openDetails(list);
        assertTrue(details.isVisible("tblgeneratecostdetail"));
        assertFalse(details.isVisible("viewallotbill"));
        List<String> keys = new ArrayList<>();
        List<String> fixed = new ArrayList<>();
        // Columns are split into fixed ones and the rest, keeping their list order.
        details.getColumns().forEach(column -> (((ListColumn)column).isFixed() ? fixed : keys).add(column.getListFieldKey()));
        // When opened from a task, the task name, scheme name and pay date columns are left out.
        assertFalse(keys.contains("caltask.name") || keys.contains("costadapter.name") || keys.contains("paydate"));
        assertEquals(Arrays.asList("salaryfile.number", "person.name", "onholdstatus"), fixed);
        for (int i = 0; i < details.getRows().size(); i++) {
            // The scale 0 follows the currency's amount precision rather than the stored values.
            assertEquals(0, ((BigDecimal)details.getCell(i, "pcs_allotdetailentry.calamount")).scale());
            boolean adjustment = details.getRows().get(i).getPkValue().equals(adjusted);
            ((List<OperationColItem>)details.getCell(i, "listoperationcolumnap")).forEach(item -> assertEquals(adjustment, item.isVisible()));
        }
        details.close();
    }

    @Test
    void detailListBillsAdjustmentsAndDimension() throws InterruptedException {
        ListView details = openDetails(generateFromTaskList());
        Object first = details.getRows().get(0).getPkValue();
        Object second = rows("pcs_allotdetail", new QFilter("id", "!=", first)).get(0).getPkValue();
        // With no bill linked to the selected detail, viewing bills is refused.
        details.selectRows(first);
        details.invokeOperation("donothing_viewallotbill");
        assertEquals("没有记录生成分配单，不能查看！", lastText(details));
        Object bill = save("pcs_allotbill", null, "billno", "FP001").getPkValue();
        // Linking a bill to the first detail fills its bill id, number and status.
        save("pcs_allotdetail", first, "allotbill", bill, "allotbillno", "FP001", "allotbillstatus", "1");
        details.invokeOperation("donothing_viewallotbill");
        assertEquals(Arrays.asList(bill), ids(((ListView)details.getLastShownForm()).getRows()));
        // The bill-number hyperlink on row 0 opens the bill itself.
        details.clickHyperlink("allotbillno", 0);
        assertEquals("FP001", details.getLastShownForm().getModel().getDataEntity().getString("billno"));
        delete("pcs_allotbill");
        details.clickHyperlink("allotbillno", 0);
        // Once the bill is deleted, the same hyperlink reports that the data is missing.
        assertEquals("数据已不存在，可能被其他人删除了。", lastText(details));

        details.selectRows(first, second);
        details.invokeOperation("donothing_costadjustment");
        // Adjustment accepts exactly one selected row.
        assertEquals("不支持批量操作，请重新选择数据。", lastText(details));
        details.selectRows(first);
        details.invokeOperation("donothing_costadjustment");
        // The adjustment form receives the detail's id as the custom parameter allotDetailId.
        assertEquals(first, details.getLastShownForm().getFormShowParameter().getCustomParam("allotDetailId"));
        details.focusRow(0);
        // Adjustment history uses the focused row and refuses while no adjustment record points to
        // it.
        details.invokeOperation("donothing_adjustmenthis");
        assertEquals("该行数据不存在调整记录。", lastText(details));
        save("pcs_adjustmentrecord", null, "parentid", first, "salaryfile", 9001L);
        details.invokeOperation("donothing_adjustmenthis");
        assertEquals(1, ((ListView)details.getLastShownForm()).getRows().size());

        details.clickHyperlink("costsetupconstval", 0);
        FormView dimension = details.getLastShownForm();
        assertEquals("pcs_showdimension", dimension.getEntityId());
        // The dimension page is read-only, with its entry disabled and no OK button.
        assertFalse(dimension.isEnable("dimensionentry") || dimension.isVisible("btnok"));
        DynamicObject seg = details.getRows().get(0).getDynamicObject("costsetupconst");
        List<String> values = new ArrayList<>();
        dimension.getModel().getEntryEntity("dimensionentry").forEach(row -> values.add(row.getString("value")));
        // Its rows list the segment values in order: segment1, then segment2.
        assertEquals(Arrays.asList(seg.getString("segment1"), seg.getString("segment2")), values);
        details.close();
    }

    @Test
    void detailListOpenedAloneKeepsItsColumnsAndFilters() throws InterruptedException {
        generateFromTaskList();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_allotdetail");
        // Opened alone, the list filters by the task names passed in caltaskName.
        parameter.setCustomParam("caltaskName", Arrays.asList("2024年5月薪资核算"));
        ListView details = (ListView)SessionManager.openForm(parameter);
        // Opened alone, the generate toolbar is hidden and bill viewing is shown instead.
        assertFalse(details.isVisible("tblgeneratecostdetail"));
        assertTrue(details.isVisible("viewallotbill"));
        assertEquals(7, details.getRows().size());
        // Unlike the list opened from a task, this one keeps the task name column.
        assertTrue(details.getColumns().stream().anyMatch(column -> "caltask.name".equals(column.getListFieldKey())));
        parameter.setCustomParam("caltaskName", Arrays.asList("2024年6月薪资核算"));
        assertTrue(((ListView)SessionManager.openForm(parameter)).getRows().isEmpty());
        // The file-number filter picker limits files to status C or D.
        QFilter status = details.openFilterF7("salaryfile.number").get(0);
        assertEquals("status in", status.getProperty() + " " + status.getCP());
        assertEquals(Arrays.asList("C", "D"), Arrays.asList((Object[])status.getValue()));
    }

    @Test
    void progressEndsAndViewsResultOrReport() throws InterruptedException {
        ListView list = SessionManager.openList("pcs_allottask");
        taskScheme(list).click("btnok");
        FormView progress = confirm(list);
        // After the run has finished, the next tick reads 100.
        assertEquals(100, ((ProgressBar)progress.getControl("costallocationprogress")).tick().getProgress());
        // The text shows processed out of total, then the success and fail counts.
        assertEquals("生成成本分摊明细已处理3/3，成功3，失败0。", ((Label)progress.getControl("progresstext")).getText());
        // A finished run offers result and record buttons and hides termination.
        assertTrue(progress.isVisible("btn_viewresult") && progress.isVisible("btn_viewrecord"));
        assertFalse(progress.isVisible("btn_termination"));
        progress.invokeOperation("viewresult");
        assertEquals("pcs_allotdetail", ((ListView)list.getLastShownForm()).getBillFormId());
        list.getLastShownForm().close();
        taskScheme(list).click("btnok");
        confirm(list).invokeOperation("viewrecord");
        assertEquals("pcs_costrecord", ((ListView)list.getLastShownForm()).getBillFormId());
    }

    @Test
    void minimizedRunReopensFromBallAndTerminates() throws Exception {
        ListView list = SessionManager.openList("pcs_allottask");
        taskScheme(list).click("btnok");
        String taskId = null;
        // holding the store keeps the run waiting, as a long run would
        synchronized (DataStore.get()) {
            list.answerConfirm(MessageBoxResult.Yes);
            FormView progress = list.getLastShownForm();
            // While the store is held, the run cannot progress, so the tick still reads 0.
            assertEquals(0, ((ProgressBar)progress.getControl("costallocationprogress")).tick().getProgress());
            progress.close();
            // Task ids are task1, task2 and so on; the loop stops at the first missing one and
            // keeps the last found, which is this run.
            for (int i = 1; HRBackgroundTaskHelper.getInstance().getTask("task" + i) != null; i++) {
                taskId = "task" + i;
            }
            // Clicking the background task reopens the progress page carrying that taskId.
            HRBackgroundTaskHelper.getInstance().clickTask(taskId);
            FormView again = list.getLastShownForm();
            assertEquals(taskId, again.getFormShowParameter().getCustomParam("taskId"));
            // Giving up shows the terminated text and a close button while the run is still held.
            again.invokeOperation("donothing_giveup");
            assertEquals("已终止。", ((Label)again.getControl("terminationtext")).getText());
            assertTrue(again.isVisible("btn_close"));
        }
        // Released from the lock, the run sees the termination and stops.
        ThreadPools.awaitAll();
        assertEquals("ABORTED", HRBackgroundTaskHelper.getInstance().getTask(taskId).state);
        // The termination flag is cached per task id, here 13001, and the run stores no details,
        // allot task or record.
        assertEquals("true", AppCache.get("pcs").get("isdetailtermination_13001", String.class));
        assertTrue(rows("pcs_allotdetail").isEmpty() && rows("pcs_allottask").isEmpty() && rows("pcs_costrecord").isEmpty());
    }
}
