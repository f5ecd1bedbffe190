// Stand-in for the host platform: the edit control of a base-data field; openF7 is the host action of a user opening its picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.DataStore;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>(2);

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host action: opens the picker; the records it offers, or nothing when a listener cancelled it. */
    public List<DynamicObject> openF7() {
        DynamicSimpleProperty property = getView().getModel().getDataEntityType().getProperty(getKey());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property.getRefEntity());
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return Collections.emptyList();
            }
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        Object range = parameter.getCustomParam("range");
        if (range != null) {
            filters.add(new QFilter("id", "in", range));
        }
        return DataStore.get().query(property.getRefEntity(), filters.toArray(new QFilter[0]));
    }
}
