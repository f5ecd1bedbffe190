// Stand-in for the host platform: the model of a page over one data entity; a change outside beginInit/endInit raises propertyChanged;
// setting a field to the value it holds raises nothing.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * Wraps one data entity. change compares old and new values, using the id for references. Only
 * when they differ and no beginInit is open does it call the listener with a single ChangeData.
 * setValue with a row index uses the first entry whose row type declares the key.
 * batchCreateNewEntryRow marks the model changed and moves the current row but raises no change
 * events.
 */
public class AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>(4);
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        this.dataEntity = dataEntity;
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        change(dataEntity, key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        for (String entryKey : dataEntity.getDataEntityType().getProperties().keySet()) {
            DynamicSimpleProperty entry = dataEntity.getDataEntityType().getProperty(entryKey);
            if (entry.getEntryType() != null && entry.getEntryType().getProperties().containsKey(key)) {
                change(getEntryEntity(entryKey).get(rowIndex), key, value, rowIndex);
                return;
            }
        }
        change(dataEntity, key, value, rowIndex);
    }

    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        Object oldValue = target.get(key);
        target.set(key, value);
        if (Objects.equals(idOrValue(oldValue), idOrValue(target.get(key)))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0 && changeListener != null) {
            ChangeData data = new ChangeData(rowIndex, oldValue, target.get(key));
            changeListener.accept(new PropertyChangedArgs(target.getDataEntityType().getProperty(key), new ChangeData[] {data}));
        }
    }

    /** A reference is the same value when it names the same id. */
    private static Object idOrValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size(); i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
            currentRows.put(entryKey, rows.size() - 1);
        }
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }
}
