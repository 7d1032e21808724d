// Stand-in for the host platform's query filter, evaluated in memory against data entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * {@code property cp value}; {@code and/or} nest further filters, applied left to right. A path
 * through an entry matches when any entry row matches (or the current row, inside a query).
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(final String property, final String cp, final Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(final QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(final String prop, final String compare, final Object val) {
        return and(new QFilter(prop, compare, val));
    }

    public QFilter or(final QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether every non-null filter matches the object (rows: current entry rows of a query, may be null). */
    public static boolean matchAll(final QFilter[] filters, final DynamicObject obj, final Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (final QFilter f : filters) {
                if (f != null && !f.test(obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(final DynamicObject obj, final Map<String, DynamicObject> rows) {
        boolean result = testSelf(obj, rows);
        for (final Object[] nest : nests) {
            if ("and".equals(nest[0])) {
                result = result && ((QFilter) nest[1]).test(obj, rows);
            } else {
                result = result || ((QFilter) nest[1]).test(obj, rows);
            }
        }
        return result;
    }

    private boolean testSelf(final DynamicObject obj, final Map<String, DynamicObject> rows) {
        if (property.matches("-?\\d+")) {
            return compareOne(property, value);
        }
        for (final Object v : values(obj, normalize(obj.getDataEntityType(), property), rows)) {
            if (compareOne(v, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareOne(final Object field, final Object val) {
        final Object f = norm(field);
        switch (cp) {
            case QCP.is_null:
                return isNull(f);
            case QCP.is_notnull:
                return !isNull(f);
            case QCP.in:
                return inList(f, val);
            case QCP.not_in:
                return !inList(f, val);
            case QCP.like:
                return f != null && like(f.toString(), String.valueOf(val));
            case QCP.not_like:
                // A null field passes "not like" here. In SQL, NULL NOT LIKE anything matches
                // nothing.
                return f == null || !like(f.toString(), String.valueOf(val));
            case QCP.equals:
                return val == null ? isNull(f) : compare(f, val) == 0;
            case QCP.not_equals:
            case QCP.not_equals2:
                return val == null ? !isNull(f) : compare(f, val) != 0;
            case QCP.large_than:
                return compare(f, val) > 0;
            case QCP.large_equals:
                return compare(f, val) >= 0;
            case QCP.less_than:
                return compare(f, val) < 0;
            case QCP.less_equals:
                return compare(f, val) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static boolean isNull(final Object f) {
        return f == null;
    }

    /**
     * A null field counts as in a list holding 0 or the empty string, because compare maps null to
     * those. In SQL, IN never matches NULL.
     */
    private static boolean inList(final Object f, final Object val) {
        for (final Object v : toList(val)) {
            if (compare(f, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(final String s, final String pattern) {
        final StringBuilder re = new StringBuilder();
        for (final char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** A collection, array or single value as a list. */
    public static List<Object> toList(final Object val) {
        if (val == null) {
            return Collections.emptyList();
        }
        if (val instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) val);
        }
        if (val.getClass().isArray()) {
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(val); i++) {
                list.add(Array.get(val, i));
            }
            return list;
        }
        return Collections.singletonList(val);
    }

    private static Object norm(final Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Compares two plain values: numbers numerically, dates by time, booleans as "1"/"0"; null as 0 / "" / false. */
    public static int compare(final Object left, final Object right) {
        Object a = left == null && right instanceof Boolean ? Boolean.FALSE : norm(left);
        Object b = right == null && left instanceof Boolean ? Boolean.FALSE : norm(right);
        a = norm(a);
        b = norm(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            // A null field compares here as 0 or the empty string, so "qty < 5" and "qty != 5"
            // both match a row with no qty. This is unlike SQL, where a comparison with NULL
            // matches nothing.
            a = b instanceof Number ? BigDecimal.ZERO : b instanceof String ? "" : null;
            if (a == null) {
                return -1;
            }
        }
        if (b == null) {
            b = a instanceof Number ? BigDecimal.ZERO : a instanceof String ? "" : null;
            if (b == null) {
                return 1;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        final BigDecimal x = number(a);
        final BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(final Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** The path with entry names put in front of bare entry field names ("e_amount" -> "entry.e_amount"). */
    public static String normalize(final DynamicObjectType type, final String path) {
        if (type == null) {
            return path;
        }
        final int dot = path.indexOf('.');
        final String head = dot < 0 ? path : path.substring(0, dot);
        final IDataEntityProperty p = type.getProperty(head);
        if (p instanceof DynamicCollectionProperty) {
            return dot < 0 ? path : head + "." + normalize(
                    ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), path.substring(dot + 1));
        }
        if (p != null || "id".equals(head)) {
            return path;
        }
        for (final IDataEntityProperty c : type.getProperties()) {
            if (c instanceof DynamicCollectionProperty) {
                final DynamicObjectType rowType = ((DynamicCollectionProperty) c).getDynamicCollectionItemPropertyType();
                if (rowType.getProperty(head) != null) {
                    return c.getName() + "." + normalize(rowType, path);
                }
            }
        }
        return path;
    }

    /** The entry paths a (normalised) path runs through, outermost first. */
    public static List<String> entryPaths(final DynamicObjectType type, final String path) {
        final List<String> paths = new ArrayList<>();
        DynamicObjectType t = type;
        String prefix = "";
        final String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1 && t != null; i++) {
            final IDataEntityProperty p = t.getProperty(parts[i]);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            prefix = prefix.isEmpty() ? parts[i] : prefix + "." + parts[i];
            paths.add(prefix);
            t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        return paths;
    }

    /**
     * Values a (normalised) path reaches from the object: through references, and through entries
     * either the current row (rows) or every row. An empty entry gives one null.
     */
    public static List<Object> values(final DynamicObject obj, final String path, final Map<String, DynamicObject> rows) {
        final List<Object> out = new ArrayList<>();
        collect(obj, path, "", rows, out);
        return out;
    }

    private static void collect(final DynamicObject obj, final String path, final String prefix,
            final Map<String, DynamicObject> rows, final List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        if (obj.hasValue(path)) {
            out.add(obj.getValue(path));
            return;
        }
        final int dot = path.indexOf('.');
        final String head = dot < 0 ? path : path.substring(0, dot);
        final String rest = dot < 0 ? null : path.substring(dot + 1);
        Object v = obj.getValue(head);
        if (v == null && obj.getDataEntityType().getProperty(head) instanceof DynamicCollectionProperty) {
            v = obj.getDynamicObjectCollection(head);
        }
        if (rest == null) {
            out.add(v);
            return;
        }
        final String p = prefix.isEmpty() ? head : prefix + "." + head;
        if (v instanceof DynamicObjectCollection) {
            if (rows != null && rows.containsKey(p)) {
                collect(rows.get(p), rest, p, rows, out);
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (final DynamicObject row : (DynamicObjectCollection) v) {
                    collect(row, rest, p, rows, out);
                }
            }
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, rest, p, rows, out);
        } else {
            out.add("id".equals(rest) ? v : null);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (final Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
