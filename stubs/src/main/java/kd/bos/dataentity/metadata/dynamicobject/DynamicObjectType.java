// Stand-in for the host platform: the type of a dynamic object (entity name and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicSimpleProperty getProperty(String propertyName) {
        return (DynamicSimpleProperty)properties.get(propertyName);
    }

    /** A copy with its own property collection, so that adding a property does not change this type. */
    public DynamicObjectType copy() {
        DynamicObjectType type = new DynamicObjectType(name);
        type.properties.putAll(properties);
        return type;
    }
}
