// Stand-in for the shared library kd.swc.hsbp: data access to one entity through the store (selected properties are not narrowed: whole rows come back).
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return DataStore.get().newObject(entityName);
    }

    public DynamicObject[] query(String properties, QFilter[] filters) {
        return DataStore.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String properties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.get().query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(Object pkId) {
        return DataStore.get().load(entityName, pkId);
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.get().query(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject object) {
        return DataStore.get().save(object).getPkValue();
    }

    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.get().save(object);
        }
    }

    public void deleteOne(Object pkId) {
        DataStore.get().delete(entityName, new QFilter[] {new QFilter("id", "=", pkId)});
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.get().delete(entityName, filters);
    }
}
