// Stand-in for the host platform: the start example. It does the host's part only: loads the demo world, opens the
// dept cost-setting list (CostCfgList), runs donothing_import, and prints what a user would see.
package kd.bos.example;

import kd.bos.form.control.Label;
import kd.bos.list.IListColumn;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

public final class CostCfgListExample {

    private CostCfgListExample() {
    }

    public static void main(String[] args) {
        SessionManager.resetWorld();
        ListView list = SessionManager.openList("pcs_costdeptcfg");
        System.out.println("List: " + list.getFormShowParameter().getCaption() + " (" + list.getRows().size() + " rows)");
        for (int i = 0; i < list.getRows().size(); i++) {
            StringBuilder line = new StringBuilder("  #" + list.getRows().get(i).getPkValue());
            for (IListColumn column : list.getColumns()) {
                line.append(" | ").append(column.getListFieldKey()).append('=').append(list.getCell(i, column.getListFieldKey()));
            }
            System.out.println(line);
        }
        list.invokeOperation("donothing_import");
        FormView page = list.getLastShownForm();
        System.out.println("Opened: " + page.getFormShowParameter().getFormId() + " \"" + page.getFormShowParameter().getCaption()
            + "\" (" + page.getFormShowParameter().getOpenStyle().getShowType() + ")");
        System.out.println("  title label: " + ((Label)page.getControl("title")).getText());
        // Each panel line shows visibility and adds ", disabled" only when the panel is not
        // enabled.
        for (String panel : new String[] {"uploadpanel", "filepanel", "keyfields"}) {
            System.out.println("  " + panel + ": " + (page.isVisible(panel) ? "visible" : "hidden")
                + (page.isEnable(panel) ? "" : ", disabled"));
        }
        System.out.println("  entityid param: " + page.getFormShowParameter().getCustomParam("entityid"));
    }
}
