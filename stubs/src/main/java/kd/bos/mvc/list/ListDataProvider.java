// Stand-in for the host platform: loads a list's rows from the store by its filters and order; entry columns ("entry.field") give one row
// per entry row. Rows have their own copy of the entity type, so a provider may add properties to it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityName;
    private QFilter[] filters;
    private String orderBy;
    private List<String> columnKeys = new ArrayList<>();

    void setQuery(String entityName, QFilter[] filters, String orderBy, List<String> columnKeys) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
        this.columnKeys = columnKeys;
    }

    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectType entityType = DataStore.get().getType(entityName);
        DynamicObjectType rowType = entityType.copy();
        String entryKey = null;
        for (String column : columnKeys) {
            int dot = column.indexOf('.');
            DynamicSimpleProperty head = dot < 0 ? null : entityType.getProperty(column.substring(0, dot));
            if (head != null && "entry".equals(head.getKind())) {
                entryKey = head.getName();
                DynamicSimpleProperty field = head.getEntryType().getProperty(column.substring(dot + 1));
                rowType.addProperty(new DynamicSimpleProperty(column, field == null ? "object" : field.getKind(),
                    field == null ? null : field.getRefEntity(), null));
            }
        }
        // This stub fetches every matching record and sorts, expands and slices them in memory,
        // cutting the page from the full list only at the end; the platform's provider passes the
        // filters, order and page range to a database query instead.
        List<DynamicObject> records = DataStore.get().query(entityName, filters);
        records.sort(order());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject record : records) {
            List<DynamicObject> entryRows = entryKey == null ? new ArrayList<>() : record.getDynamicObjectCollection(entryKey);
            int count = Math.max(1, entryRows.size());
            for (int i = 0; i < count; i++) {
                DynamicObject row = new DynamicObject(rowType);
                for (String name : record.getSetNames()) {
                    row.set(name, record.getRaw(name));
                }
                for (String column : columnKeys) {
                    if (entryKey != null && column.startsWith(entryKey + ".") && i < entryRows.size()) {
                        String path = column.substring(entryKey.length() + 1);
                        List<Object> values = QFilter.resolve(entryRows.get(i), path);
                        row.set(column, path.indexOf('.') < 0 ? entryRows.get(i).getRaw(path) : values.isEmpty() ? null : values.get(0));
                    }
                }
                rows.add(row);
            }
        }
        DynamicObjectCollection page = new DynamicObjectCollection(rowType);
        for (int i = startRow; i < rows.size() && i < startRow + pageSize; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<DynamicObject> order() {
        Comparator<DynamicObject> comparator = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return comparator;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> {
                List<Object> values = QFilter.resolve(row, words[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                return value instanceof Comparable ? (Comparable)value : value == null ? null : (Comparable)value.toString();
            }, Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next);
        }
        return comparator;
    }
}
