/*
 * Drives the cost allocation list, its scheme dialog and its progress form through the session
 * simulator. It checks the structure rows (pcs_costsetuprst), records, logs and background tasks
 * that a generation run leaves behind. The usual path is openScheme, then confirm to fill the
 * dialog for task 13001 and press OK, then generate to answer Yes and wait for the thread pool;
 * the progress form is left as the list's last shown form. cfg seeds cost settings of several
 * kinds, and assertRows compares the resulting rows as sorted text. The list, ball and reopened
 * fields carry state from the helpers back to the calling test.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

class CostAllocationListTest {

    /**
     * taskCount assumes the helper's task ids run task1, task2 and so on without gaps.
     */
    private static final HRBackgroundTaskHelper TASKS = HRBackgroundTaskHelper.getInstance();
    /**
     * Set by openScheme. confirm, generate and minimizeAndClickBall all act on it, so they only
     * work after openScheme in the same test.
     */
    private ListView list;
    /**
     * The floating-ball task found by minimizeAndClickBall. Its state, progress and worker are
     * read after the run ends.
     */
    private HRBackgroundTaskHelper.Task ball;
    /**
     * The progress form shown by clicking the ball. Later clicks are compared against it by
     * identity.
     */
    private FormView reopened;

    @BeforeEach
    void setUp() {
        SessionManager.resetWorld();
    }

    private static DataStore store() {
        return DataStore.get();
    }

    /**
     * Pairs alternate key and value, so an odd count fails on the last key. The saved object is
     * returned so that tests can change it and save it again.
     */
    static DynamicObject save(DynamicObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String)pairs[i], pairs[i + 1]);
        }
        return store().save(object);
    }

    private FormView openScheme() {
        // Each call opens a new list and replaces the field, so later helpers act on the most
        // recent list only.
        list = SessionManager.openList("pcs_costallocation");
        list.invokeOperation("generatecostallocation");
        return list.getLastShownForm();
    }

    /** Scheme dialog: task 13001, all files, OK. */
    private void confirm(String strategy) {
        // The salary file field is left empty. For task 13001 that makes the dialog count all 3
        // files, as the confirm text shows.
        FormView scheme = openScheme();
        scheme.setValue("caltask", 13001L);
        scheme.setValue("generatestrategy", strategy);
        scheme.click("btnok");
    }

    private FormView generate(String strategy) throws InterruptedException {
        // Yes starts generation on the thread pool. awaitAll lets it finish before the test reads
        // stored rows or the progress form.
        confirm(strategy);
        list.answerConfirm(MessageBoxResult.Yes);
        ThreadPools.awaitAll();
        return list.getLastShownForm();
    }

    /** Line "60:5002:17002": proportion, dept, cost center; "T..." on the second entry. */
    private static void cfg(String form, long source, long creator, String status, String... lines) {
        DynamicObject cfg = store().newObject(form);
        if (creator != 0L) {
            cfg.set("creatorobj", creator);
        }
        for (String line : lines) {
            boolean type = line.startsWith("T");
            String[] parts = line.replace("T", "").split(":");
            DynamicObject row = cfg.getDynamicObjectCollection(type ? "costcfgtypeentryentity" : "costcfgentryentity").addNew();
            row.set(type ? "costcfgtypeproportion" : "calcostproportion", parts[0]);
            row.set(type ? "hidetypekeyandvalue" : "hidekeyandvalue", "{\"15001\":\"" + parts[1] + "\",\"15002\":\"" + parts[2] + "\"}");
        }
        save(cfg, "costadapter", 20001L, "coststru", 18001L, "source", source, "status", status);
    }

    /** Rows as "file item cfgsource proportion segment1/segment2". */
    private static void assertRows(String... expected) {
        // Both sides are sorted, so row order is ignored but duplicates still count. toPlainString
        // keeps 100 as "100" rather than an exponent form.
        assertEquals(Arrays.stream(expected).sorted().collect(Collectors.toList()), store().query("pcs_costsetuprst", null).stream()
            .map(r -> r.getLong("salaryfile.id") + " " + r.getLong("salaryitem.id") + " " + r.getString("cfgsource") + " "
                + r.getBigDecimal("proportion").toPlainString() + " " + r.getString("costsetupconst.segment1") + "/"
                + r.getString("costsetupconst.segment2"))
            .sorted().collect(Collectors.toList()));
    }

    private static int taskCount() {
        // Probes task1, task2 and so on, and stops at the first id with no task.
        int count = 0;
        while (TASKS.getTask("task" + (count + 1)) != null) {
            count++;
        }
        return count;
    }

    /** Closes the running progress to a floating ball and clicks it. */
    private void minimizeAndClickBall() throws ReflectiveOperationException {
        // Closing the progress while the run is going turns it into a ball. The newest ball is the
        // highest-numbered task, so call this right after the progress opens.
        list.getLastShownForm().close();
        ball = TASKS.getTask("task" + taskCount());
        TASKS.clickTask(ball.id);
        reopened = list.getLastShownForm();
    }

    private static String text(FormView view, String key) {
        return ((Label)view.getControl(key)).getText();
    }

    static String lastMessage(FormView view) {
        // Each notification is an array whose element 1 is the message text. This takes the latest
        // one and throws if there are none.
        return view.getNotifications().get(view.getNotifications().size() - 1)[1];
    }

    @Test
    void generateNeedsPermissionConfirmsAndWritesStructuresOfTheDemoWorld() throws Exception {
        // With this permission item denied, the generate operation shows only the no-permission
        // message and opens no dialog.
        SWCPermissionServiceHelper.denyPermItem("pcs_costallocation", "1NG6ISYFC0SM");
        openScheme();
        assertEquals("没有操作权限!", lastMessage(list));
        assertTrue(list.getShownForms().isEmpty());
        SWCPermissionServiceHelper.resetPermissions();

        confirm("1");
        assertEquals("当前操作将处理3条薪资档案，是否确认？", list.getConfirmText());
        list.answerConfirm(MessageBoxResult.Yes);
        ThreadPools.awaitAll();
        FormView progress = list.getLastShownForm();
        DynamicObject record = store().query("pcs_costrecord", null).get(0);
        DynamicObject allocation = store().query("pcs_costallocation", null).get(0);
        assertEquals(list.getPageId(), progress.getFormShowParameter().getCustomParam("parentPageId"));
        // Files 9001 and 9002 each get one whole-file row (item 0) from the dept setting
        // 5001/17001, and one costsegstore row is written.
        assertRows("9001 0 pcs_costdeptcfg 100 5001/17001", "9002 0 pcs_costdeptcfg 100 5001/17001");
        assertEquals(1, store().query("costsegstore", null).size());
        // Reads as record type 0 and status 1, with 3 files in total, 2 succeeded and 1 failed;
        // the failed file is 9003.
        assertEquals("0 1 3 2 1", record.getString("recordtype") + " " + record.getString("costtaskstatus") + " "
            + record.getInt("totalcount") + " " + record.getInt("successcount") + " " + record.getInt("failcount"));
        assertEquals("1 20001 1001", allocation.getString("costtaskstatus") + " " + allocation.getLong("costadapter.id") + " "
            + allocation.getLong("hrorg.id"));
        // 9003 (dept 5002) matches no setting: counted and logged
        List<DynamicObject> logs = store().query("pcs_costlog", null);
        assertEquals(1, logs.size());
        // The log's processid is the record's id as text, which is how a report finds its logs.
        assertEquals(String.valueOf(record.getPkValue()), logs.get(0).getString("processid"));
        assertTrue(logs.get(0).getString("logmessage_tag").startsWith("SF003: "));
        // The list stays empty while the progress form is open and shows the new allocation once
        // it closes.
        assertEquals(0, list.getRows().size());
        progress.close();
        assertEquals(1, list.getRows().size());
    }

    @Test
    void listLinksOpenStructuresTaskAndReports() throws Exception {
        generate("1").close();
        // The record is saved again with a null id and recordtype 1. The record list opened later
        // by generatecostrecord still shows one row.
        save(store().query("pcs_costrecord", null).get(0), "id", null, "recordtype", "1");
        // The task-name link opens the structure list, carrying task 13001, HR org 1001 and the
        // allocation's pk as custom params.
        list.clickHyperlink("caltask_name", 0);
        ListView structures = (ListView)list.getLastShownForm();
        assertEquals("pcs_costsetuprst", structures.getBillFormId());
        assertEquals(2, structures.getRows().size());
        Map<String, Object> params = structures.getFormShowParameter().getCustomParams();
        assertEquals(Arrays.asList(13001L, 1001L, list.getRows().get(0).getPkValue()),
            Arrays.asList(params.get("calTaskId"), params.get("hrOrgId"), params.get("costAllocationPkId")));
        list.clickHyperlink("viewdetail", 0);
        BaseShowParameter task = list.getLastShownForm().getFormShowParameter();
        assertEquals("hsas_calpayrolltask 13001 VIEW", task.getFormId() + " " + task.getPkId() + " " + task.getStatus());
        list.invokeOperation("generatecostrecord");
        ListView records = (ListView)list.getLastShownForm();
        assertEquals("pcs_costrecord 1", records.getBillFormId() + " " + records.getRows().size());

        // Once the payroll task is deleted, viewdetail shows the data-gone message and opens no
        // form.
        store().delete("hsas_calpayrolltask", new QFilter[] {new QFilter("id", "=", 13001L)});
        int shown = list.getShownForms().size();
        list.clickHyperlink("viewdetail", 0);
        assertEquals("数据已不存在，可能被其他人删除了。", lastMessage(list));
        assertEquals(shown, list.getShownForms().size());
        // In look-up mode the same link opens nothing.
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("pcs_costallocation");
        lookUp.setLookUp(true);
        FormView lookUpList = SessionManager.openForm(lookUp);
        ((ListView)lookUpList).clickHyperlink("caltask_name", 0);
        assertTrue(lookUpList.getShownForms().isEmpty());
    }

    @Test
    void schemeDialogFiltersPickersChecksInOrderAndReturnsTheChoice() {
        // Copy 13002 sits in payroll group 11002 and copy 13003 has no persons. The picker offers
        // neither and lists only 13001.
        save(store().load("hsas_calpayrolltask", 13001L), "id", 13002L, "payrollgroupv", 11002L);
        save(store().load("hsas_calpayrolltask", 13001L), "id", 13003L, "calpersoncount", 0);
        FormView scheme = openScheme();
        BasedataEdit taskEdit = scheme.getControl("caltask");
        BasedataEdit fileEdit = scheme.getControl("salaryfile");
        assertEquals(Arrays.asList(13001L), taskEdit.openF7().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Both a permission org list without 1001 and a data rule matching nothing empty the task
        // picker.
        SWCPermissionServiceHelper.setPermOrgs(Arrays.asList(1002L));
        assertTrue(taskEdit.openF7().isEmpty());
        SWCPermissionServiceHelper.resetPermissions();
        SWCPermissionServiceHelper.setDataRule("pcs_costallocation", "caltask", new QFilter("number", "=", "none"));
        assertTrue(taskEdit.openF7().isEmpty());
        SWCPermissionServiceHelper.resetPermissions();
        // With no task chosen, the file picker returns nothing and shows a message asking for a
        // task first.
        assertTrue(fileEdit.openF7().isEmpty());
        assertEquals("请先选择核算任务。", lastMessage(scheme));

        // OK checks in order: a task is set, the strategy, cost items in the calc rule, files with
        // work, and no allocation of the task still running. Choosing a task whose group has no
        // mapped scheme shows its message right away and clears the field.
        scheme.click("btnok");
        assertEquals("请选择薪资核算任务。", lastMessage(scheme));
        scheme.setValue("caltask", 13002L);
        assertEquals("核算任务所属薪资核算组没有匹配的人力成本维度方案，无法生成分摊结构。", lastMessage(scheme));
        assertNull(scheme.getModel().getValue("caltask"));
        scheme.setValue("caltask", 13001L);
        scheme.click("btnok");
        assertEquals("请选择生成策略。", lastMessage(scheme));
        scheme.setValue("generatestrategy", "3");
        // rule keeps an unmodified copy so it can be saved back once the no-items check has been
        // seen.
        DynamicObject rule = store().load("calrule", 12001L);
        DynamicObject noItems = store().load("calrule", 12001L);
        noItems.getDynamicObjectCollection("itementry").forEach(item -> item.set("iscostallocation", false));
        store().save(noItems);
        scheme.click("btnok");
        assertEquals("计算规则中无参与成本分摊的薪酬项目，无法生成分摊结构。", lastMessage(scheme));
        store().save(rule);
        assertEquals(3, fileEdit.openF7().size());
        // A structure row already exists for 9001, so under strategy 3 choosing only 9001 leaves
        // nothing to do. Adding 9003 gives work.
        save(store().newObject("pcs_costsetuprst"), "caltask", 13001L, "salaryfile", 9001L);
        scheme.setValue("salaryfile", Arrays.asList(9001L));
        scheme.click("btnok");
        assertEquals("没有可以操作的数据。", lastMessage(scheme));
        scheme.setValue("salaryfile", Arrays.asList(9001L, 9003L));
        // An allocation of task 13001 in status 2 blocks OK with the running message. The
        // termination flag in the app cache is left as it was.
        DynamicObject running = save(store().newObject("pcs_costallocation"), "caltask", 13001L, "costtaskstatus", "2");
        AppCache.get("pcs").put("istermination_13001", "true");
        scheme.click("btnok");
        assertEquals("核算任务2024年5月薪资核算正在计算中。", lastMessage(scheme));
        assertEquals("true", AppCache.get("pcs").get("istermination_13001", String.class));
        // Once that allocation is in status 1, OK closes the dialog. The returned file list is
        // down to 9003, while salaryFileCount stays 3.
        save(running, "costtaskstatus", "1");
        scheme.click("btnok");
        assertTrue(scheme.isClosed());
        // Copying into a TreeMap sorts the keys, which keeps the toString comparison stable.
        assertEquals("{calTaskId=13001, generatesStrategy=3, salaryFileCount=3, salaryFileIdList=[9003]}",
            new java.util.TreeMap<>((Map<?, ?>)scheme.getParentReturnData()).toString());
        assertEquals("当前操作将处理1条薪资档案，是否确认？", list.getConfirmText());
        // the scheme is unmapped before Yes
        save(store().load("pcs_costadaptionmap", 21001L), "status", "B");
        // The mapping is checked again on Yes, so the run is refused and no record is written.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("核算任务所属薪资核算组没有匹配的人力成本维度方案，无法生成分摊结构。", lastMessage(list));
        assertTrue(store().query("pcs_costrecord", null).isEmpty());
    }

    @Test
    void progressShowsTheEndAndItsButtonsCheckPermissionAndOpenTheirLists() throws Exception {
        FormView progress = generate("1");
        ProgressBar bar = progress.getControl("costallocationprogress");
        // A tick on a finished run reports 100.
        assertEquals(100, bar.tick().getProgress());
        assertEquals("生成成本分摊结构已处理3/3，成功2，失败1。", text(progress, "progresstext"));
        // When finished, the bar is stopped, view result, view record and close are visible, and
        // minimize and terminate are hidden.
        assertEquals("false true true true false false", bar.isRunning() + " " + progress.isVisible("btn_viewresult") + " " + progress.isVisible("btn_viewrecord") + " "
            + progress.isVisible("btn_close") + " " + progress.isVisible("btn_min") + " " + progress.isVisible("btn_termination"));
        // With both view items denied, each button shows only its own permission message and the
        // progress form stays open.
        SWCPermissionServiceHelper.denyPermItem("pcs_costallocation", "47150e89000000ac");
        SWCPermissionServiceHelper.denyPermItem("pcs_costallocation", "220JN+6Q4R=I");
        progress.invokeOperation("viewresult");
        assertEquals("无“成本分摊结构”的“查询”权限，请联系管理员。", lastMessage(progress));
        progress.invokeOperation("viewrecord");
        assertEquals("无“成本计算报告”的“查询”权限，请联系管理员。", lastMessage(progress));
        assertFalse(progress.isClosed());
        SWCPermissionServiceHelper.resetPermissions();
        // viewrecord opens the record list filtered by the record id that the progress form holds
        // in its params.
        progress.invokeOperation("viewrecord");
        ListView records = (ListView)list.getLastShownForm();
        assertEquals(progress.getFormShowParameter().getCustomParam("costallocationrecordid"),
            records.getFormShowParameter().getCustomParam("recordid"));
        assertEquals(1, records.getRows().size());
    }

    @Test
    void closingWhileRunningOpensABallWhoseClickReopensTheProgressOnce() throws Exception {
        confirm("1");
        // while the test holds the store's monitor, the generation thread waits: the run goes on
        synchronized (store()) {
            list.answerConfirm(MessageBoxResult.Yes);
            FormView progress = list.getLastShownForm();
            // The run is blocked on the monitor, so the text still reads 0 of 3.
            assertEquals("已处理0/3，成功0，失败0。", text(progress, "progresstext"));
            int count = taskCount();
            // A progress form opened for a scheduled run (sch_taskid set) and then closed adds no
            // ball.
            FormShowParameter scheduled = new FormShowParameter();
            scheduled.setFormId("pcs_costallocationprog");
            scheduled.setCustomParam("caltaskid", "13001");
            scheduled.setCustomParam("sch_taskid", "s1");
            SessionManager.openForm(scheduled).close();
            assertEquals(count, taskCount());
            // The ball carries the progress form's params, and the reopened form gets the ball's
            // id as taskId.
            minimizeAndClickBall();
            assertEquals(progress.getFormShowParameter().getCustomParams(), ball.params);
            assertEquals(ball.id, reopened.getFormShowParameter().getCustomParam("taskId"));
            // A second click brings back the same open form instead of opening another.
            TASKS.clickTask(ball.id);
            assertSame(reopened, list.getLastShownForm());
        }
        // Leaving the synchronized block lets generation finish; join waits up to 5 s for the
        // ball's worker thread.
        ThreadPools.awaitAll();
        ball.worker.join(5000);
        assertEquals("COMPLETED 100", ball.state + " " + ball.progress);
        int count = taskCount();
        // Closing a finished progress adds no ball. Clicking the old ball then opens a new form
        // showing the end state.
        reopened.close();
        assertEquals(count, taskCount());
        TASKS.clickTask(ball.id);
        FormView ended = list.getLastShownForm();
        assertFalse(ended == reopened);
        assertEquals(ball.id, ended.getFormShowParameter().getCustomParam("taskId"));
        assertEquals(100, ((ProgressBar)ended.getControl("costallocationprogress")).tick().getProgress());
        ended.invokeOperation("viewresult");
        assertEquals("pcs_costsetuprst", ((ListView)list.getLastShownForm()).getBillFormId());
    }

    @Test
    void terminatingDuringTheRunDeletesItsDataAndEndsTheBall() throws Exception {
        confirm("1");
        synchronized (store()) {
            list.answerConfirm(MessageBoxResult.Yes);
            minimizeAndClickBall();
            // Termination is requested while generation is still blocked on the store, before any
            // of its data is final.
            reopened.invokeOperation("donothing_giveup");
        }
        ThreadPools.awaitAll();
        ball.worker.join(5000);
        assertFalse(ball.worker.isAlive());
        assertEquals("ABORTED", ball.state);
        // An aborted run leaves no allocation, structure or record rows.
        for (String entity : new String[] {"pcs_costallocation", "pcs_costsetuprst", "pcs_costrecord"}) {
            assertTrue(store().query(entity, null).isEmpty(), entity);
        }
        // The reopened form shows the terminated text, with close visible and terminate hidden,
        // and closing it adds no ball.
        assertEquals("已终止。", text(reopened, "terminationtext"));
        assertEquals("true false", reopened.isVisible("btn_close") + " " + reopened.isVisible("btn_termination"));
        int count = taskCount();
        reopened.close();
        assertEquals(count, taskCount());
    }

    @Test
    void settingsMatchInOrderWithDeptFallbackAndItemLines() throws Exception {
        // The employee setting has status "A" and yields no row below. The other settings show
        // which kind wins for each file and item.
        cfg("pcs_costempcfg", 8001L, 0L, "A", "100:5002:17002");
        cfg("pcs_costjobcfg", 7001L, 0L, "C", "60:5002:17002", "40:5001:17001");
        cfg("pcs_costsalaryfilecfg", 9002L, 0L, "C", "100:5001:17002");
        cfg("pcs_costdeptcfg", 5002L, 0L, "C", "T100:5002:17002");
        cfg("pcs_costitemcfg", 10001L, 0L, "C", "100:5001:17002", "T100:5002:17002");
        cfg("pcs_costitemcfg", 10002L, 0L, "C", "100:5001:17002");
        cfg("pcs_costsalaryitemcfg", 10002L, 9001L, "C", "100:5001:17001");
        generate("1");
        // File 9001 takes the job setting split 60/40 and gets item 10002 from the salary-item
        // setting whose creatorobj is 9001. File 9002 takes its salary-file setting. File 9003
        // falls back to the dept-5002 setting through its type line. For item 10001 the rows come
        // from the item setting's type line (5002/17002), not its plain line.
        assertRows("9001 0 pcs_costjobcfg 60 5002/17002", "9001 0 pcs_costjobcfg 40 5001/17001",
            "9001 10001 pcs_costitemcfg 100 5002/17002", "9001 10002 pcs_costsalaryitemcfg 100 5001/17001",
            "9002 0 pcs_costsalaryfilecfg 100 5001/17002", "9002 10001 pcs_costitemcfg 100 5002/17002",
            "9002 10002 pcs_costitemcfg 100 5001/17002", "9003 0 pcs_costdeptcfg 100 5002/17002",
            "9003 10001 pcs_costitemcfg 100 5002/17002", "9003 10002 pcs_costitemcfg 100 5001/17002");
        // Three costsegstore rows are written for this run.
        assertEquals(3, store().query("costsegstore", null).size());
    }

    @Test
    void strategyOneRebuildsEveryFileAndThreeOnlyFilesWithoutStructures() throws Exception {
        // The first run builds 9001 and 9002 only, because 9003 has no matching setting yet.
        generate("1");
        cfg("pcs_costdeptcfg", 5002L, 0L, "C", "100:5002:17002");
        cfg("pcs_costempcfg", 8001L, 0L, "C", "100:5002:17001");
        // Strategy 3 builds only 9003, which had no structure, from the new dept setting. 9001 is
        // left alone even though the employee setting now matches it.
        generate("3");
        assertRows("9001 0 pcs_costdeptcfg 100 5001/17001", "9002 0 pcs_costdeptcfg 100 5001/17001",
            "9003 0 pcs_costdeptcfg 100 5002/17002");
        // Strategy 1 rebuilds every file, so 9001 switches to the employee setting.
        generate("1");
        assertRows("9001 0 pcs_costempcfg 100 5002/17001", "9002 0 pcs_costdeptcfg 100 5001/17001",
            "9003 0 pcs_costdeptcfg 100 5002/17002");
        assertEquals("1", store().query("pcs_costallocation", null).get(0).getString("costtaskstatus"));
    }
}
