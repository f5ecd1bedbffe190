// Stand-in for the host platform: a property of a dynamic entity type; kind is text, long, int, decimal, bool,
// date, object, ref (to refEntity), multi (rows with fbasedataid to refEntity) or entry (rows of entryType).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicSimpleProperty implements IDataEntityProperty {

    private String name;
    private String kind = "object";
    private String refEntity;
    private DynamicObjectType entryType;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return "multi".equals(kind) || "entry".equals(kind);
    }
}
