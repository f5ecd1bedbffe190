/*
 * Drives the cost allocation bill's create dialog in one test. It opens the dialog modally from
 * the bill list and checks its defaults and which fields each task-accord value shows. It then
 * walks the refusals of the OK button and the task picker, and how the org, scheme and task
 * pickers react to permitted orgs and data rules. It ends with a run that generates bills. f7
 * turns a picker's offered rows into ids, and assertLast checks a view's newest notification. All
 * steps share one world, so each step relies on the records and permission settings left by the
 * steps before it.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillServiceTest;

class CostAllotBillCreatePluginTest {

    /**
     * Keeps the picker's order, so expected id lists are compared by order as well as content.
     */
    private static List<Long> f7(FormView view, String key) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : ((BasedataEdit)view.getControl(key)).openF7()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static void assertLast(FormView view, String kind, String text) {
        // Only the newest notification counts, as a two-element kind and text pair, such as tip or
        // error with its message.
        assertArrayEquals(new String[] {kind, text}, view.getNotifications().get(view.getNotifications().size() - 1));
    }

    @Test
    void createsBillsFromTheDialog() {
        // The test stores records and permission rules that later assertions depend on, so it
        // starts from a reset world.
        SessionManager.resetWorld();
        ListView list = SessionManager.openList("pcs_allotbill");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_allotbillcreate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        list.showForm(parameter);
        FormView dialog = list.getLastShownForm();
        DynamicObject data = dialog.getModel().getDataEntity();
        assertEquals(Date.valueOf("1900-01-01"), data.getDate("startdate"));
        assertEquals(Date.valueOf("2999-12-31"), data.getDate("enddate"));
        assertEquals(1001L, data.getLong("org.id"));
        assertFalse(dialog.isVisible("caltask") || dialog.isVisible("daterangefield"));
        // Each pair maps a caltaskaccord value to the expected visibility of caltask and
        // daterangefield: 1 and 2 show only the date range, 3 shows only the task, and 0 hides
        // both.
        for (String[] c : new String[][] {{"1", "false,true"}, {"2", "false,true"}, {"3", "true,false"}, {"0", "false,false"}}) {
            dialog.setValue("caltaskaccord", c[0]);
            assertEquals(c[1], dialog.isVisible("caltask") + "," + dialog.isVisible("daterangefield"));
        }
        // tasks refused until a scheme is chosen; OK checks scheme, org, then permission first
        assertTrue(f7(dialog, "caltask").isEmpty());
        assertLast(dialog, "tip", "请先选择人力成本维度方案。");
        dialog.click("btnok");
        assertLast(dialog, "tip", "请先选择人力成本维度方案。");
        dialog.setValue("org", null);
        // With no org and no scheme the org tip shows, so the org is checked before the scheme.
        dialog.click("btnok");
        assertLast(dialog, "tip", "请先选择人力成本管理组织。");
        SWCPermissionServiceHelper.denyPermItem("pcs_allotbill", "220CQT8O4HUV");
        // Org and scheme are still empty here, yet the permission error wins, so the permission
        // check runs before both field checks.
        dialog.click("btnok");
        assertLast(dialog, "error", "没有操作权限!");
        SWCPermissionServiceHelper.resetPermissions();
        // org F7: permitted orgs and data rule
        DynamicObject org = DataStore.get().load("org", 1002L);
        // Stores org 1002's data again under id 1003, an org outside the permitted list; 1001 then
        // drops through the data rule and 1003 through permission, leaving only 1002.
        org.set("id", 1003L);
        DataStore.get().save(org);
        SWCPermissionServiceHelper.setPermOrgs(Arrays.asList(1001L, 1002L));
        SWCPermissionServiceHelper.setDataRule("pcs_allotbill", "org", new QFilter("id", "!=", 1001L));
        assertEquals(Arrays.asList(1002L), f7(dialog, "org"));
        // scheme sets its rule, a scheme without rule clears it, an org change clears both
        CostBuildAllotBillServiceTest.scheme(20002L, 1001L);
        dialog.setValue("org", 1001L);
        assertEquals(Arrays.asList(20001L, 20002L), f7(dialog, "costadaption"));
        SWCPermissionServiceHelper.setDataRule("pcs_allotbill", "costadapter", new QFilter("id", "=", 20002L));
        assertEquals(Arrays.asList(20002L), f7(dialog, "costadaption"));
        dialog.setValue("costadaption", 20001L);
        // Scheme 20001 carries split rule 22001, and choosing scheme 20002, which has no rule,
        // resets the rule to 0.
        assertEquals(22001L, data.getLong("splitbillrule.id"));
        dialog.setValue("costadaption", 20002L);
        assertEquals(0L, data.getLong("splitbillrule.id"));
        dialog.setValue("costadaption", 20001L);
        dialog.setValue("org", 1002L);
        // Both ids are zero or positive, so a sum of 0 shows that the org change cleared both.
        assertEquals(0L, data.getLong("costadaption.id") + data.getLong("splitbillrule.id"));
        // task F7: the scheme's country and create org, and the data rule
        dialog.setValue("org", 1001L);
        dialog.setValue("costadaption", 20001L);
        CostBuildAllotBillServiceTest.juneTask();
        DynamicObject task = DataStore.get().load("hsas_calpayrolltask", 13001L);
        // A copy of task 13001 is stored as 13003 under org 1002, so the task picker must drop it
        // because of its create org.
        task.set("id", 13003L);
        task.set("org", 1002L);
        DataStore.get().save(task);
        assertEquals(Arrays.asList(13001L, 13002L), f7(dialog, "caltask"));
        // The task rule is set on the pcs_allottask entity, not on pcs_allotbill, yet it still
        // narrows this dialog's picker.
        SWCPermissionServiceHelper.setDataRule("pcs_allottask", "caltask", new QFilter("id", "!=", 13001L));
        assertEquals(Arrays.asList(13002L), f7(dialog, "caltask"));
        DynamicObject otherCountry = DataStore.get().load("lcs_costadaption", 20002L);
        // Moving scheme 20002 to another country leaves no task that matches it, so the picker is
        // empty.
        otherCountry.set("country", 4002L);
        DataStore.get().save(otherCountry);
        dialog.setValue("costadaption", 20002L);
        assertTrue(f7(dialog, "caltask").isEmpty());
        dialog.setValue("costadaption", 20001L);
        // nothing qualifies: the message shows and the dialog stays
        dialog.setValue("caltaskaccord", "0");
        dialog.click("btnok");
        assertLast(dialog, "error", "没有可生成分摊单的分摊明细。");
        assertFalse(dialog.isClosed());
        // One detail is added for each of the two tasks, and the same OK click then closes the
        // dialog with two bills.
        CostBuildAllotBillServiceTest.detail(13001L, 5001L, "100", "0");
        CostBuildAllotBillServiceTest.detail(13002L, 5002L, "20", "0");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // The success message lands on the list because the dialog has already closed.
        assertLast(list, "success", "生成成功。");
        assertEquals(2, list.getRows().size());
    }
}
