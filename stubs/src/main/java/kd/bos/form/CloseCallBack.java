// Stand-in for the host platform: whom to call back when a shown form closes: a plug-in instance or a plug-in class name of the parent.
package kd.bos.form;

public class CloseCallBack {

    private final Object controller;
    private final String actionId;

    public CloseCallBack(Object controller, String actionId) {
        this.controller = controller;
        this.actionId = actionId;
    }

    public Object getController() {
        return controller;
    }

    public String getActionId() {
        return actionId;
    }
}
