/*
 * Tests the add dialog that comes before each cost setting form. The list's new operation opens
 * it, and it collects org, scheme and the one or two dimension fields of the target form; on OK it
 * opens that form prefilled. Each test starts from a reset world, and openAddPage, f7 and lastText
 * open the dialog, list a picker's offered ids and read the newest message. The tests cover
 * required fields, the default org drawn from permitted orgs, which fields each of eight forms
 * shows and requires, and how picker contents depend on org, scheme, data rules and existing
 * settings.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

class CostCfgAddPluginTest {

    @BeforeEach
    void resetWorld() {
        SessionManager.resetWorld();
    }

    private static FormView openAddPage(String billFormId) {
        ListView list = SessionManager.openList(billFormId);
        list.invokeOperation("new");
        // The dialog is the list's last shown form, since the new operation returns nothing.
        return list.getLastShownForm();
    }

    private static List<Long> f7(FormView page, String key) {
        List<DynamicObject> offered = ((BasedataEdit)page.getControl(key)).openF7();
        // Ids keep the picker's order, so expected lists must match that order.
        return offered.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    private static String lastText(FormView page) {
        List<String[]> notifications = page.getNotifications();
        // Returns null when no message was shown, so an equality check fails instead of throwing.
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1)[1];
    }

    @Test
    void okOpensTheNewSettingWithTheChosenValues() {
        ListView list = SessionManager.openList("pcs_costdeptcfg");
        list.invokeOperation("new");
        FormView page = list.getLastShownForm();
        // New on the department list opens the shared add form, not the setting form itself.
        assertEquals("pcs_costcfgadd", page.getFormShowParameter().getFormId());
        assertEquals(1001L, page.getModel().getDataEntity().getLong("org.id"));
        page.setValue("costadaption", 20001L);
        page.click("btnok");
        // Without adminorg, OK refuses, the dialog stays open and no second form opens.
        assertEquals("请填写“adminorg”。", lastText(page));
        assertFalse(page.isClosed());
        assertEquals(1, list.getShownForms().size());
        page.setValue("adminorg", 5002L);
        page.click("btnok");

        assertTrue(page.isClosed());
        FormView bill = list.getLastShownForm();
        assertEquals("pcs_costdeptcfg", bill.getFormShowParameter().getFormId());
        DynamicObject setting = bill.getModel().getDataEntity();
        // Create org comes from the default org 1001, scheme 20001 brings structure 18001 and
        // source type 19001, and the source is the chosen adminorg 5002.
        assertEquals(Arrays.asList(1001L, 20001L, 18001L, 19001L, 5002L), Arrays.asList(setting.getLong("createorg.id"),
            setting.getLong("costadapter.id"), setting.getLong("coststru.id"), setting.getLong("sourcetype.id"), setting.getLong("source.id")));
    }

    @Test
    void closingWithoutOkReturnsNothing() {
        ListView list = SessionManager.openList("pcs_costdeptcfg");
        list.invokeOperation("new");
        list.getLastShownForm().close();
        // Closing without OK leaves the return data null, and only the dialog was ever shown.
        assertNull(list.getLastShownForm().getParentReturnData());
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void defaultOrgFollowsThePermittedOrgs() {
        // A single permitted org becomes the default; an empty list leaves none, read as id 0.
        SWCPermissionServiceHelper.setPermOrgs(Collections.singletonList(1002L));
        assertEquals(1002L, openAddPage("pcs_costpostcfg").getModel().getDataEntity().getLong("org.id"));
        SWCPermissionServiceHelper.setPermOrgs(Collections.emptyList());
        assertEquals(0L, openAddPage("pcs_costpostcfg").getModel().getDataEntity().getLong("org.id"));
    }

    @Test
    void eachFormShowsAndRequiresItsOwnFields() {
        // Values are comma-separated field keys, and the file item setting needs both file and
        // item; the linked map keeps the forms in a fixed order.
        Map<String, String> shown = new java.util.LinkedHashMap<>();
        shown.put("pcs_costdeptcfg", "adminorg");
        shown.put("pcs_costpostcfg", "position");
        shown.put("pcs_costempcfg", "person");
        shown.put("pcs_costitemcfg", "salaryitem");
        shown.put("pcs_costgroupcfg", "payrollgrp");
        shown.put("pcs_costjobcfg", "job");
        shown.put("pcs_costsalaryfilecfg", "salaryfile");
        shown.put("pcs_costsalaryitemcfg", "salaryfile,salaryitem");
        for (Map.Entry<String, String> form : shown.entrySet()) {
            FormView page = openAddPage(form.getKey());
            List<String> keys = Arrays.asList(form.getValue().split(","));
            // For each of the seven keys, visibility and must-input must both equal whether the
            // form lists that key.
            for (String key : Arrays.asList("adminorg", "position", "person", "salaryitem", "payrollgrp", "job", "salaryfile")) {
                assertEquals(keys.contains(key), page.isVisible(key), form.getKey() + " " + key);
                assertEquals(keys.contains(key), ((BasedataEdit)page.getControl(key)).isMustInput(), form.getKey() + " " + key);
            }
        }
    }

    @Test
    void orgAndSchemePickersFollowPermissionsAndOrg() {
        SWCPermissionServiceHelper.setPermOrgs(Collections.singletonList(1001L));
        FormView page = openAddPage("pcs_costpostcfg");
        // The org picker offers only permitted orgs, and org 1001 offers scheme 20001.
        assertEquals(Collections.singletonList(1001L), f7(page, "org"));
        assertEquals(Collections.singletonList(20001L), f7(page, "costadaption"));
        page.setValue("org", 1002L);
        // Org 1002 has no scheme, and with no org the picker stays empty and tips to choose an org
        // first.
        assertTrue(f7(page, "costadaption").isEmpty());
        page.setValue("org", null);
        assertTrue(f7(page, "costadaption").isEmpty());
        assertEquals("请先选择人力成本管理组织。", lastText(page));
        // A rule on number that matches nothing empties the scheme picker even after org 1001 is
        // set back.
        SWCPermissionServiceHelper.setDataRule("pcs_costpostcfg", "costadapter", new QFilter("number", "=", "none"));
        page.setValue("org", 1001L);
        assertTrue(f7(page, "costadaption").isEmpty());
    }

    @Test
    void dimensionPickerWaitsForOrgAndSchemeAndSkipsExistingSources() {
        FormView page = openAddPage("pcs_costdeptcfg");
        // The dimension picker stays empty with a tip until a scheme is chosen; scheme 20001 then
        // offers only 5002.
        assertTrue(f7(page, "adminorg").isEmpty());
        assertEquals("请先选择人力成本维度方案。", lastText(page));
        page.setValue("costadaption", 20001L);
        assertEquals(Collections.singletonList(5002L), f7(page, "adminorg"));

        DynamicObject scheme = DataStore.get().load("lcs_costadaption", 20001L);
        // Once the scheme's area type and country are changed, no admin org matches.
        scheme.set("areatype", "2");
        scheme.set("country", 4002L);
        DataStore.get().save(scheme);
        assertTrue(f7(page, "adminorg").isEmpty());
        page.setValue("adminorg", 5002L);
        // Clearing the scheme clears the chosen admin org.
        page.setValue("costadaption", null);
        assertEquals(0L, page.getModel().getDataEntity().getLong("adminorg.id"));
        page.setValue("costadaption", 20001L);
        // Changing the org clears the scheme.
        page.setValue("org", 1002L);
        assertEquals(0L, page.getModel().getDataEntity().getLong("costadaption.id"));
    }

    @Test
    void fileItemPickerNeedsAFileAndSkipsItsItems() {
        // An existing setting for file 9001 and item 10001: creatorobj holds the file and source
        // holds the item.
        DynamicObject existing = DataStore.get().newObject("pcs_costsalaryitemcfg");
        existing.set("costadapter", 20001L);
        existing.set("sourcetype", 19008L);
        existing.set("creatorobj", 9001L);
        existing.set("source", 10001L);
        DataStore.get().save(existing);
        FormView page = openAddPage("pcs_costsalaryitemcfg");
        page.setValue("costadaption", 20001L);
        // The item picker stays empty with a tip until a file is chosen.
        assertTrue(f7(page, "salaryitem").isEmpty());
        assertEquals("请先选择人员薪资档案。", lastText(page));
        page.setValue("salaryfile", 9001L);
        // For file 9001, item 10001 is skipped because a setting already uses it.
        assertEquals(Arrays.asList(10002L, 10003L), f7(page, "salaryitem"));
        page.setValue("salaryitem", 10002L);
        // Changing the file clears the item, and file 9002, which has no setting, is offered all
        // three items.
        page.setValue("salaryfile", 9002L);
        assertEquals(0L, page.getModel().getDataEntity().getLong("salaryitem.id"));
        assertEquals(Arrays.asList(10001L, 10002L, 10003L), f7(page, "salaryitem"));
        assertFalse(f7(page, "salaryfile").isEmpty());
    }
}
