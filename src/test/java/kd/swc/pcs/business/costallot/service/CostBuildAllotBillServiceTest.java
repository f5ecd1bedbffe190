/*
 * Tests that CostBuildAllotBillService.buildAllotBill turns pending allocation details of scheme
 * 20001 into allocation bills inside the in-memory DataStore world. The public helpers seed
 * details, a June payroll task and extra schemes. run builds the parameter map the service reads
 * and returns its result map, and rows lists what was saved. Each test starts from a reset world,
 * and the ids the assertions expect, such as org 1001 and creator 2001, belong to that reset
 * world.
 */
package kd.swc.pcs.business.costallot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class CostBuildAllotBillServiceTest {

    @BeforeEach
    void setUp() {
        // Without the reset, bills and details left by an earlier test would be counted by rows()
        // and break the size checks.
        SessionManager.resetWorld();
    }

    /** A detail of scheme 20001 with one entry row; returns its id. */
    public static long detail(long task, long personOrg, String amount, String status) {
        // The status is stored as given. The tests pass "0" or "" for details still to be billed
        // and "1" for ones already billed. The amount goes in as text and is read back as a
        // BigDecimal by the assertions.
        DynamicObject detail = DataStore.get().newObject("pcs_allotdetail");
        detail.set("caltask", task);
        detail.set("costadapter", 20001L);
        detail.set("personorg", personOrg);
        detail.set("allotbillstatus", status);
        DynamicObject row = detail.getDynamicObjectCollection("pcs_allotdetailentry").addNew();
        row.set("salaryitem", 10001L);
        row.set("calamount", amount);
        row.set("calcurrency", 3001L);
        return (Long)DataStore.get().save(detail).getPkValue();
    }

    /** Task 13002 of org 1001: paid 2024-07-10 for June. */
    public static void juneTask() {
        // Saving the loaded task under id 13002 with June dates leaves the store holding two tasks
        // that differ only in period and pay date.
        DynamicObject task = DataStore.get().load("hsas_calpayrolltask", 13001L);
        task.set("id", 13002L);
        task.set("paydate", "2024-07-10");
        task.set("startdate", "2024-06-01");
        task.set("enddate", "2024-06-30");
        DataStore.get().save(task);
    }

    /** Scheme id (no split rule) copied from 20001, created by org. */
    public static void scheme(long id, long org) {
        // The copy lets a detail point at a scheme other than 20001, which run() always asks for.
        DynamicObject scheme = DataStore.get().load("lcs_costadaption", 20001L);
        scheme.set("id", id);
        scheme.set("createorg", org);
        DataStore.get().save(scheme);
    }

    /**
     * Only the accord, the split rule and the task list vary between calls; the scheme and the
     * June 2024 range are fixed. With no tasks given, Arrays.asList yields an empty list.
     */
    private static Map<String, Object> run(String accord, long ruleId, Long... tasks) {
        Map<String, Object> param = new HashMap<>();
        param.put("costadaptionid", 20001L);
        param.put("splitbillruleid", ruleId);
        param.put("caltaskaccord", accord);
        param.put("startdate", Date.valueOf("2024-06-01"));
        param.put("enddate", Date.valueOf("2024-06-30"));
        param.put("caltaskidlist", Arrays.asList(tasks));
        return new CostBuildAllotBillService().buildAllotBill(param);
    }

    private static List<DynamicObject> rows(String entity) {
        // A null filter returns every row of the entity. The tests index the result by position,
        // so they rely on the saved order.
        return DataStore.get().query(entity, null);
    }

    @Test
    void groupsByTheRuleElseMakesOneBill() {
        // There are two details for person org 5001 (100 + 50 = 150) and one for 5002 (30.5). The
        // last has an empty status and is still picked up.
        long[] ids = {detail(13001L, 5001L, "100", "0"), detail(13001L, 5001L, "50", "0"), detail(13001L, 5002L, "30.5", "")};
        // With rule 22001 these details fall into two bills, one per person org in this data. A
        // null errorMsg means the build succeeded.
        assertNull(run("0", 22001L).get("errorMsg"));
        List<DynamicObject> bills = rows("pcs_allotbill");
        assertEquals(2, bills.size());
        assertEquals(new BigDecimal("150"), bills.get(0).getBigDecimal("amount"));
        assertEquals(new BigDecimal("30.5"), bills.get(1).getBigDecimal("amount"));
        assertEquals(22001L, bills.get(0).getLong("splitbillrule.id"));
        assertEquals(1001L, bills.get(0).getLong("org.id"));
        assertEquals(20001L, bills.get(0).getLong("costadapter.id"));
        assertEquals(2001L, bills.get(0).getLong("creator.id"));
        // Details 0 and 1 must point at the first bill and detail 2 at the second. Each one gets
        // the bill's id, its bill number and status "1".
        for (int i = 0; i < ids.length; i++) {
            DynamicObject detail = DataStore.get().load("pcs_allotdetail", ids[i]);
            DynamicObject bill = bills.get(i < 2 ? 0 : 1);
            assertEquals(bill.getPkValue(), detail.getLong("allotbill"));
            assertEquals(bill.getString("billno"), detail.getString("allotbillno"));
            assertEquals("1", detail.getString("allotbillstatus"));
        }
        // In a fresh world, rule id 0 means no split rule. Both person orgs then go into one bill
        // of 100 + 30.5 = 130.5, and that bill's rule reference reads as 0.
        SessionManager.resetWorld();
        detail(13001L, 5001L, "100", "0");
        detail(13001L, 5002L, "30.5", "0");
        run("0", 0L);
        assertEquals(1, rows("pcs_allotbill").size());
        assertEquals(new BigDecimal("130.5"), rows("pcs_allotbill").get(0).getBigDecimal("amount"));
        assertEquals(0L, rows("pcs_allotbill").get(0).getLong("splitbillrule.id"));
    }

    @Test
    void eachAccordSelectsItsDetails() {
        // 13001: May, paid 2024-06-10; 13002: June, paid 2024-07-10; the range is June
        String[][] cases = {{"0", "13001,13002"}, {"1", "13001"}, {"2", "13002"}, {"3", "13002"}};
        // Every case passes only task 13002 in the list. The expected ids show accord 0 billing
        // both tasks, accord 1 only 13001, and accords 2 and 3 only 13002.
        for (String[] c : cases) {
            SessionManager.resetWorld();
            juneTask();
            detail(13001L, 5001L, "10", "0");
            detail(13002L, 5001L, "20", "0");
            run(c[0], 0L, 13002L);
            List<String> billed = new ArrayList<>();
            // The billed task ids are joined in query order, so the expected strings also fix that
            // order.
            for (DynamicObject detail : DataStore.get().query("pcs_allotdetail", new QFilter[] {new QFilter("allotbillstatus", "=", "1")})) {
                billed.add(detail.getString("caltask"));
            }
            assertEquals(c[1], String.join(",", billed), "accord " + c[0]);
        }
    }

    @Test
    void billedDetailsAndOtherSchemesAreLeftOut() {
        // One detail is already billed ("1") and the other is moved to scheme 20002. That leaves
        // nothing for scheme 20001, so the run returns the no-details message and saves no bill.
        long billed = detail(13001L, 5001L, "100", "1");
        DynamicObject other = DataStore.get().load("pcs_allotdetail", detail(13001L, 5001L, "40", "0"));
        scheme(20002L, 1001L);
        other.set("costadapter", 20002L);
        DataStore.get().save(other);
        assertEquals("没有可生成分摊单的分摊明细。", run("0", 0L).get("errorMsg"));
        assertEquals(0, rows("pcs_allotbill").size());
        // A single pending detail of 7 makes the next run succeed with one bill. The previously
        // billed detail keeps allotbill 0 because it was never linked.
        detail(13001L, 5001L, "7", "0");
        assertNull(run("0", 0L).get("errorMsg"));
        assertEquals(new BigDecimal("7"), rows("pcs_allotbill").get(0).getBigDecimal("amount"));
        assertEquals(0L, DataStore.get().load("pcs_allotdetail", billed).getLong("allotbill"));
        // The 7 detail is now marked billed, so a third run finds nothing and returns the same
        // message.
        assertEquals("没有可生成分摊单的分摊明细。", run("0", 0L).get("errorMsg"));
    }
}
