// Stand-in for the host platform: a filter condition on a property path, joined with others by and/or,
// evaluated in memory against dynamic objects (a reference compared to a value compares its id).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Conditions are checked here in memory, one loaded row at a time, whereas the platform's QFilter
 * is turned by its ORM into a query run by the database, so database rules for nulls and text
 * comparison do not apply.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(2);

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter)nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> actuals = resolve(row, property);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            boolean match = compare(normalize(actual));
            if (negative && !match) {
                return false;
            }
            if (!negative && match) {
                return true;
            }
        }
        return negative;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, normalize(value));
            case "!=":
            case "<>":
                return !same(actual, normalize(value));
            case "in":
                return values().stream().anyMatch(v -> same(actual, normalize(v)));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, normalize(v)));
            case "like":
                return actual != null && likePattern(String.valueOf(value)).matcher(actual.toString()).matches();
            default:
                Object expected = normalize(value);
                if (actual == null || expected == null) {
                    return false;
                }
                int order = order(actual, expected);
                return ">".equals(cp) ? order > 0 : "<".equals(cp) ? order < 0 : ">=".equals(cp) ? order >= 0 : order <= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>)value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[])value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[])value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject)v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date)a).compareTo((Date)b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable)a.toString()).compareTo(b.toString());
    }

    /**
     * Values at a property path; collections on the way fan out. A reference at the end of the path gives its id;
     * a path that does not resolve gives nothing.
     */
    public static List<Object> resolve(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>(2);
        resolveInto(row, path, out);
        return out;
    }

    private static void resolveInto(DynamicObject row, String path, List<Object> out) {
        if (row == null) {
            return;
        }
        String head = path;
        String rest = null;
        if (!row.getDataEntityType().getProperties().containsKey(path) && path.indexOf('.') > 0) {
            head = path.substring(0, path.indexOf('.'));
            rest = path.substring(path.indexOf('.') + 1);
        }
        DynamicSimpleProperty property = row.getDataEntityType().getProperty(head);
        if (rest == null) {
            Object raw = row.getRaw(head);
            if (property != null && property.isCollection()) {
                for (DynamicObject item : row.getDynamicObjectCollection(head)) {
                    out.add(item.getRaw("fbasedataid") != null ? item.getRaw("fbasedataid") : item.getPkValue());
                }
                return;
            }
            out.add(raw instanceof DynamicObject ? ((DynamicObject)raw).getPkValue() : "id".equals(head) ? row.getPkValue() : raw);
            return;
        }
        Object next = row.get(head);
        if (next instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection)next) {
                resolveInto(item, rest, out);
            }
        } else if (next instanceof DynamicObject) {
            if ("id".equals(rest) && row.getRaw(head) instanceof Long) {
                out.add(row.getRaw(head));
            } else {
                resolveInto((DynamicObject)next, rest, out);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
