/*
 * A dialog that shows the affected cost calculation tasks and returns the chosen option to the
 * opener. The task names are joined into one field and option 1 is preselected. OK sends the radio
 * value back under the radio field key and closes the dialog.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 生成分摊明细-操作结果：分摊结构已变化的核算任务，选择 1 去分摊结构、2 继续生成
 */
public class AllotOperationResultPlugin extends AbstractFormPlugin {

    private static final String KEY_RADIO = "radiogroupfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // costcaltask has to be passed as a list of names; String.join cannot take a missing
        // parameter.
        List<String> calTaskNames = (List<String>) this.getView().getFormShowParameter().getCustomParam("costcaltask");
        this.getModel().setValue("costcaltask", String.join("，", calTaskNames));
        this.getModel().setValue(KEY_RADIO, "1");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(1);
            // The value returned is the raw radio value, 1 or 2 as selected.
            returnData.put(KEY_RADIO, this.getModel().getValue(KEY_RADIO));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
