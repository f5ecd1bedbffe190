// Stand-in for the host platform: a data record typed by its DynamicObjectType; reads by name or dotted path,
// references are kept as ids and loaded from the store when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.DataStore;

/**
 * Stores every field in one map keyed by name. set converts the value by the property's kind and
 * adds an undeclared name to the shared type as kind object. get resolves a dotted path one level
 * at a time and loads a reference held as a Long id from DataStore on every read. A missing multi
 * or entry collection is created and stored on its first read, so reading such a field can change
 * the object.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>(16);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * An object with no id field reports 0L rather than null.
     */
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String name) {
        if (type.getProperties().containsKey(name) || name.indexOf('.') < 0) {
            return getOwn(name);
        }
        int dot = name.indexOf('.');
        Object head = getOwn(name.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject)head).get(name.substring(dot + 1));
        }
        return null;
    }

    private Object getOwn(String name) {
        DynamicSimpleProperty property = type.getProperty(name);
        Object value = values.get(name);
        if (property == null) {
            return value;
        }
        if (property.isRef() && value instanceof Long) {
            return DataStore.get().load(property.getRefEntity(), (Long)value);
        }
        if (property.isCollection() && value == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType(property));
            values.put(name, rows);
            return rows;
        }
        return value;
    }

    /** The raw value: a reference stays an id (or the object it was set to). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public static DynamicObjectType rowType(DynamicSimpleProperty property) {
        if (property.getEntryType() != null) {
            return property.getEntryType();
        }
        DynamicObjectType rowType = new DynamicObjectType(property.getName());
        rowType.addProperty(new DynamicSimpleProperty("fbasedataid", "ref", property.getRefEntity(), null));
        return rowType;
    }

    public void set(String name, Object value) {
        DynamicSimpleProperty property = type.getProperty(name);
        if (property == null) {
            property = new DynamicSimpleProperty(name, "object", null, null);
            type.addProperty(property);
        }
        values.put(name, convert(property, value));
    }

    private Object convert(DynamicSimpleProperty property, Object value) {
        String kind = property.getKind();
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                // A blank string or a zero id becomes null, so a reference set to 0 reads back as
                // null.
                long id = value instanceof Number ? ((Number)value).longValue()
                    : value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
                return id == 0L ? null : id;
            case "multi":
            case "entry":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType(property));
                Collection<?> items = value instanceof Collection ? (Collection<?>)value
                    : value instanceof Object[] ? java.util.Arrays.asList((Object[])value) : new ArrayList<>();
                for (Object item : items) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item);
                }
                return rows;
            case "text":
                return value.toString();
            case "long":
                return value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "bool":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number)value).intValue() : new BigDecimal(value.toString()).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        return value instanceof Boolean ? (Boolean)value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date)value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject)value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        // An absent or non-collection field gives a new empty collection that is not stored, so
        // rows added to it are lost.
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection)value
            : new DynamicObjectCollection(new DynamicObjectType(name));
    }

    /**
     * A detached copy: references become ids, entries are copied row by row.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                DynamicSimpleProperty property = type.getProperty(entry.getKey());
                value = property != null && property.isRef() ? ((DynamicObject)value).getPkValue() : value;
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection)value;
                DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType());
                for (DynamicObject row : source) {
                    rows.add(row.copy());
                }
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    public List<String> getSetNames() {
        return new ArrayList<>(values.keySet());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
