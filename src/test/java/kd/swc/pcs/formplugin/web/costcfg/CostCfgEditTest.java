/*
 * Drives the cost-setting bill forms end to end in an in-memory session that is reset before every
 * test. Each test opens a list or form, runs operations, and reads back notifications, shown forms
 * and stored records. newSetting goes through the list's add page, keeps the list in a field and
 * returns the bill it opens. addLine runs an entry operation and fills the dimension form row by
 * row before confirming. The tests cover dimension lookup, line editing, percentage checks on save
 * and submit, forms that forbid splitting, the history view, the read-only dimension form and data
 * rights on save.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

class CostCfgEditTest {

    private ListView list;

    @BeforeEach
    void resetWorld() {
        // Runs before every test; the tests load fixed ids such as 23001 and count list rows, so
        // they depend on this reset rather than on what an earlier test saved.
        SessionManager.resetWorld();
    }

    /** A new setting through the list's add page. */
    private FormView newSetting(String billFormId, String sourceKey, long sourceId) {
        list = SessionManager.openList(billFormId);
        list.invokeOperation("new");
        FormView addPage = list.getLastShownForm();
        addPage.setValue("costadaption", 20001L);
        addPage.setValue(sourceKey, sourceId);
        // Confirming the add page makes the list show the bill, so the bill is read from the list
        // again rather than from addPage.
        addPage.click("btnok");
        return list.getLastShownForm();
    }

    /** Runs the entry operation and answers the dimension form with these value ids; returns the form. */
    private static FormView addLine(FormView bill, String operateKey, String... valueIds) {
        bill.invokeOperation(operateKey);
        FormView dimensionForm = bill.getLastShownForm();
        // Value i goes into dimension row i, so valueIds must follow the row order of the
        // dimension form; fewer ids leave later rows untouched.
        for (int i = 0; i < valueIds.length; i++) {
            dimensionForm.getModel().setValue("value", valueIds[i], i);
        }
        dimensionForm.click("btnok");
        return dimensionForm;
    }

    private static String last(FormView view) {
        List<String[]> notifications = view.getNotifications();
        return notifications.get(notifications.size() - 1)[1];
    }

    @Test
    void linesAreAddedAndEditedThroughTheDimensionFormAndSaved() {
        FormView bill = newSetting("pcs_costdeptcfg", "adminorg", 5002L);
        // The second value 999 is refused, so the dimension form stays open and names row 2
        // instead of adding a line to the bill.
        FormView wrong = addLine(bill, "newcalcostentry", "5002", "999");
        assertFalse(wrong.isClosed());
        assertEquals("第2行：“成本中心”的维度值不存在。", last(wrong));
        wrong.close();
        addLine(bill, "newcalcostentry", "5002", "17002");
        DynamicObject line = bill.getModel().getEntryEntity("costcfgentryentity").get(0);
        assertEquals("部门:研发部;成本中心:研发成本中心", line.getString("coststrucfgvalue"));
        // Both sides are parsed so the comparison ignores key order in the stored JSON that maps
        // dimension ids to value ids.
        assertEquals(JSON.parseObject("{\"15001\":\"5002\",\"15002\":\"17002\"}"), JSON.parseObject(line.getString("hidekeyandvalue")));

        // cost_edit acts on the current row, so row 0 is selected first; the edit form opens
        // pre-filled, with 17002 in its second row.
        bill.getModel().setEntryCurrentRowIndex("costcfgentryentity", 0);
        bill.invokeOperation("cost_edit");
        FormView editForm = bill.getLastShownForm();
        assertEquals("17002", editForm.getModel().getEntryEntity("dimensionentry").get(1).getString("value"));
        editForm.getModel().setValue("value", "17001", 1);
        editForm.click("btnok");
        // Editing replaces the line in place: the entry still has one row, and the line object
        // read earlier now carries the new text.
        assertEquals(1, bill.getModel().getEntryEntity("costcfgentryentity").size());
        assertEquals("部门:研发部;成本中心:财务成本中心", line.getString("coststrucfgvalue"));

        // With the only line at 100 percent the save needs no confirm and stores status A; the
        // list then holds two rows, the one already stored and this one.
        bill.getModel().setValue("calcostproportion", 100, 0);
        bill.invokeOperation("save");
        long id = bill.getModel().getDataEntity().getLong("id");
        assertEquals("A", DataStore.get().load("pcs_costdeptcfg", id).getString("status"));
        assertEquals(2, list.getRows().size());
    }

    @Test
    void savedSettingShowsItsSegmentStoreAndHidesRevisionOnHistory() {
        // A segment store holding 5001 and 17002 is linked to the first line of stored setting
        // 23001; opened as a history page, the bill builds its line text from those store values.
        DynamicObject segStore = DataStore.get().newObject("costsegstore");
        segStore.set("segment1", "5001");
        segStore.set("segment2", "17002");
        DataStore.get().save(segStore);
        DynamicObject setting = DataStore.get().load("pcs_costdeptcfg", 23001L);
        setting.getDynamicObjectCollection("costcfgentryentity").get(0).set("costsegstore", segStore.getPkValue());
        DataStore.get().save(setting);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("pcs_costdeptcfg");
        parameter.setPkId(23001L);
        parameter.setCustomParam("isHisPage", Boolean.TRUE);
        FormView bill = SessionManager.openForm(parameter);
        assertEquals("部门:财务部;成本中心:研发成本中心",
            bill.getModel().getEntryEntity("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        assertFalse(bill.isVisible("bar_revise"));
        assertTrue(bill.isVisible("advcalcostcfg"));

        bill.getModel().setEntryCurrentRowIndex("costcfgentryentity", 0);
        bill.invokeOperation("cost_edit");
        bill.getLastShownForm().getModel().setValue("value", "17001", 1);
        bill.getLastShownForm().click("btnok");
        bill.invokeOperation("save");
        // Reopening with the same parameter reads the saved record, so both the text and the
        // hidden JSON must reflect the edited second value.
        DynamicObject reopened = SessionManager.openForm(parameter).getModel().getEntryEntity("costcfgentryentity").get(0);
        assertEquals("部门:财务部;成本中心:财务成本中心", reopened.getString("coststrucfgvalue"));
        assertEquals(JSON.parseObject("{\"15001\":\"5001\",\"15002\":\"17001\"}"), JSON.parseObject(reopened.getString("hidekeyandvalue")));
    }

    @Test
    void advancedAreaIsHiddenWithoutCostDimensionsForTheForm() {
        // Removing every dimension sub row whose costbizobj id is 19002 leaves the post form used
        // below without dimensions, so the advanced area is hidden and newcalcostentry only
        // notifies.
        DynamicObject stru = DataStore.get().load("lcs_coststru", 18001L);
        for (DynamicObject dimension : stru.getDynamicObjectCollection("dimensionentry")) {
            dimension.getDynamicObjectCollection("subentryentity").removeIf(sub -> sub.getLong("costbizobj.id") == 19002L);
        }
        DataStore.get().save(stru);
        FormView bill = newSetting("pcs_costpostcfg", "position", 6001L);
        assertFalse(bill.isVisible("advcalcostcfg"));
        bill.invokeOperation("newcalcostentry");
        assertEquals("无可用维度。", last(bill));
    }

    @Test
    void percentagesBelowHundredAskAndAboveHundredAreRefused() {
        FormView bill = newSetting("pcs_costdeptcfg", "adminorg", 5002L);
        // The checks come in order: no lines at all, then a line without a percentage (named by
        // its row), then a total above 100.
        bill.invokeOperation("save");
        assertEquals("请填写“成本设置”或“兜底成本设置”。", last(bill));
        addLine(bill, "newcalcostentry", "5002", "17002");
        bill.invokeOperation("save");
        assertEquals("请填写“成本设置”第1行:“百分比(%)”。", last(bill));
        addLine(bill, "newcalcostentry", "5002", "17001");
        bill.getModel().setValue("calcostproportion", 60, 0);
        // 60 + 50 = 110, above 100, so save is refused outright.
        bill.getModel().setValue("calcostproportion", 50, 1);
        bill.invokeOperation("save");
        assertEquals("您输入的成本设置百分比大于100%，请更正后重新保存。", last(bill));
        // 60 + 30 = 90 is below 100, so submit asks for confirmation; nothing is stored until Yes,
        // after which the status is B.
        bill.getModel().setValue("calcostproportion", 30, 1);
        bill.invokeOperation("submit");
        assertEquals("您输入的成本设置百分比总和小于100%，请确认是否继续？", bill.getConfirmText());
        assertEquals(0L, bill.getModel().getDataEntity().getLong("id"));
        bill.answerConfirm(MessageBoxResult.Yes);
        long id = bill.getModel().getDataEntity().getLong("id");
        assertEquals("B", DataStore.get().load("pcs_costdeptcfg", id).getString("status"));
    }

    @Test
    void noSplitFormsKeepOneLineAtHundred() {
        FormView bill = newSetting("pcs_costempcfg", "person", 8001L);
        // On this form the first line is set to 100 with its percentage cell locked, and a second
        // line is refused.
        addLine(bill, "newcalcostentry", "5001", "17001");
        assertEquals(100, bill.getModel().getEntryEntity("costcfgentryentity").get(0).getInt("calcostproportion"));
        assertFalse(bill.isEnable("calcostproportion", 0));
        bill.invokeOperation("newcalcostentry");
        assertEquals("员工不支持成本分拆，请调整设置后重新保存。", last(bill));
        // Setting 50 through the model gets past the locked cell, yet save still refuses it and
        // stores nothing, leaving the id at 0.
        bill.getModel().setValue("calcostproportion", 50, 0);
        bill.invokeOperation("save");
        assertEquals("员工不支持成本分拆，百分比必须为100%。", last(bill));
        assertEquals(0L, bill.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void itemAndDeptFormsAllowOneSecondLine() {
        FormView bill = newSetting("pcs_costitemcfg", "salaryitem", 10002L);
        // The priority entry takes its values through the same dimension form, which closes once
        // the values are valid.
        FormView priority = addLine(bill, "newcosttypeentry", "5001", "17001");
        assertTrue(priority.isClosed());
        assertEquals("部门:财务部;成本中心:财务成本中心",
            bill.getModel().getEntryEntity("costcfgtypeentryentity").get(0).getString("coststrutypecfgvalue"));
        // The count of shown forms is kept so the test can check that the second request is
        // refused before any dimension form opens.
        int shown = bill.getShownForms().size();
        bill.invokeOperation("newcosttypeentry");
        assertEquals("只允许设置一个优先成本设置。", last(bill));
        assertEquals(shown, bill.getShownForms().size());
    }

    @Test
    void dimensionFormShowsAllDimensionsReadOnly() {
        // The dimension form is opened directly: returnData maps a dimension id to a value id, and
        // isShow makes the form read-only.
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("pcs_showdimension");
        parameter.setCustomParam("costStruId", 18001L);
        parameter.setCustomParam("returnData", Collections.singletonMap("15002", "17002"));
        parameter.setCustomParam("isShow", Boolean.TRUE);
        FormView form = SessionManager.openForm(parameter);
        List<DynamicObject> rows = form.getModel().getEntryEntity("dimensionentry");
        assertEquals(2, rows.size());
        assertEquals("", rows.get(0).getString("value"));
        assertEquals("17002", rows.get(1).getString("value"));
        assertFalse(form.isEnable("dimensionentry"));
        assertFalse(form.isVisible("btnok"));
    }

    @Test
    void saveIsRefusedWithoutDataRightRuleOrOrg() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("pcs_costdeptcfg");
        parameter.setPkId(23001L);
        FormView bill = SessionManager.openForm(parameter);
        // A data rule on source 5002 does not cover the opened setting 23001, and its save is
        // refused.
        SWCPermissionServiceHelper.setDataRule("pcs_costdeptcfg", null, new QFilter("source", "=", 5002L));
        bill.invokeOperation("save");
        assertEquals("没有操作权限!", last(bill));
        // Each later save is judged by how many notifications it adds: one with this rule and org
        // 1002, one more with no rule and no orgs, and none after the reset.
        SWCPermissionServiceHelper.setDataRule("pcs_costdeptcfg", null, new QFilter("source", "=", 5001L));
        SWCPermissionServiceHelper.setPermOrgs(Collections.singletonList(1002L));
        bill.invokeOperation("save");
        assertEquals(2, bill.getNotifications().size());
        SWCPermissionServiceHelper.removeDataRight("pcs_costdeptcfg");
        SWCPermissionServiceHelper.setPermOrgs(null);
        bill.invokeOperation("save");
        assertEquals(3, bill.getNotifications().size());
        assertNull(bill.getConfirmText());
        SWCPermissionServiceHelper.resetPermissions();
        bill.invokeOperation("save");
        assertEquals(3, bill.getNotifications().size());

        FormView fromList = newSetting("pcs_costdeptcfg", "adminorg", 5002L);
        // Cancelling the data right on the list after the bill is open makes the bill's save show
        // a confirm about changed rights and store nothing.
        list.getFormShowParameter().setCancelDataRight(true);
        fromList.invokeOperation("save");
        assertEquals("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", fromList.getConfirmText());
        assertEquals(0L, fromList.getModel().getDataEntity().getLong("id"));
    }
}
