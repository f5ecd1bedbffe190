/*
 * Checks two list behaviours for department cost settings, each starting from a reset world and a
 * freshly opened list. Submit and audit on a selected row move the stored status from A to B to C.
 * The import page opens from the list, and only a success result makes the list reload and notify.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

class CostCfgListTest {

    private ListView list;

    @BeforeEach
    void openList() {
        SessionManager.resetWorld();
        list = SessionManager.openList("pcs_costdeptcfg");
    }

    @Test
    void submitAndAuditRunWithConfirmAndSetTheStatus() {
        DynamicObject setting = DataStore.get().load("pcs_costdeptcfg", 23001L);
        // The status is set to A first so the test does not depend on the stored status.
        setting.set("status", "A");
        DataStore.get().save(setting);
        list.selectRows(23001L);
        list.invokeOperation("submit");
        assertEquals("B", DataStore.get().load("pcs_costdeptcfg", 23001L).getString("status"));
        list.invokeOperation("audit");
        assertEquals("C", DataStore.get().load("pcs_costdeptcfg", 23001L).getString("status"));
    }

    @Test
    void importPageOpensAndOnlyASuccessfulImportRefreshes() {
        list.invokeOperation("donothing_import");
        FormView importPage = list.getLastShownForm();
        assertEquals("pcs_costcfgimportstart", importPage.getFormShowParameter().getFormId());
        assertEquals("部门成本设置成本设置引入起始页", importPage.getFormShowParameter().getCaption());
        DynamicObject imported = DataStore.get().load("pcs_costdeptcfg", 23001L);
        // Saving the copy with id 0 adds a second record, so a list reload shows up as a second
        // row.
        imported.set("id", 0L);
        DataStore.get().save(imported);

        // With issuccess false the list is not reloaded and gets no notification; with true it
        // reloads and notifies success.
        importPage.returnDataToParent(Collections.singletonMap("issuccess", "false"));
        importPage.close();
        assertEquals(1, list.getRows().size());
        assertTrue(list.getNotifications().isEmpty());

        list.invokeOperation("donothing_import");
        list.getLastShownForm().returnDataToParent(Collections.singletonMap("issuccess", "true"));
        list.getLastShownForm().close();
        assertEquals(2, list.getRows().size());
        assertArrayEquals(new String[] {"success", "引入成功。"}, list.getNotifications().get(0));
    }
}
