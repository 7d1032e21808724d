// Stand-in for the host platform's JSON serialization utilities.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain JSON: untyped numbers read as BigDecimal, objects as LinkedHashMap, arrays as ArrayList;
 * beans are written through their getters and read through their setters; dates as epoch millis.
 */
public class SerializationUtils {

    public static String toJsonString(final Object obj) {
        final StringBuilder sb = new StringBuilder();
        write(obj, sb);
        return sb.toString();
    }

    public static <T> T fromJsonString(final String json, final Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return type.cast(convert(new Parser(json).value(), type));
    }

    public static <T> List<T> fromJsonStringToList(final String json, final Class<T> type) {
        final List<T> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        for (final Object item : (List<?>) new Parser(json).value()) {
            list.add(type.cast(convert(item, type)));
        }
        return list;
    }

    private static void write(final Object obj, final StringBuilder sb) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof String || obj instanceof Character || obj instanceof Enum) {
            quote(obj.toString(), sb);
        } else if (obj instanceof BigDecimal) {
            sb.append(((BigDecimal) obj).toPlainString());
        } else if (obj instanceof Number || obj instanceof Boolean) {
            sb.append(obj);
        } else if (obj instanceof Date) {
            sb.append(((Date) obj).getTime());
        } else if (obj instanceof Map) {
            sb.append('{');
            String sep = "";
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                sb.append(sep);
                quote(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (obj instanceof Collection || obj.getClass().isArray()) {
            final List<Object> items = new ArrayList<>();
            if (obj instanceof Collection) {
                items.addAll((Collection<?>) obj);
            } else {
                for (int i = 0; i < Array.getLength(obj); i++) {
                    items.add(Array.get(obj, i));
                }
            }
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                sb.append(i == 0 ? "" : ",");
                write(items.get(i), sb);
            }
            sb.append(']');
        } else {
            final Map<String, Object> props = new LinkedHashMap<>();
            for (final Method m : obj.getClass().getMethods()) {
                final String n = m.getName();
                if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
                    final int skip = n.startsWith("get") && n.length() > 3 ? 3 : n.startsWith("is") && n.length() > 2 ? 2 : 0;
                    if (skip > 0) {
                        props.put(Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1), invoke(m, obj));
                    }
                }
            }
            write(props, sb);
        }
    }

    private static Object invoke(final Method m, final Object target, final Object... args) {
        try {
            return m.invoke(target, args);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void quote(final String s, final StringBuilder sb) {
        sb.append('"');
        for (final char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Converts a parsed value to the wanted type (beans through their setters). */
    private static Object convert(final Object v, final Type type) {
        final Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (v == null) {
            return cls.isPrimitive() ? convert(cls == boolean.class ? Boolean.FALSE : BigDecimal.ZERO, cls) : null;
        }
        if (cls == Object.class || cls.isInstance(v) && !(v instanceof Collection)) {
            return v;
        }
        if (cls == String.class) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return v instanceof Boolean ? v : "true".equals(v.toString()) || "1".equals(v.toString());
        }
        if (cls == Date.class) {
            return new Date(new BigDecimal(v.toString()).longValue());
        }
        if (Number.class.isAssignableFrom(cls) || cls.isPrimitive()) {
            final BigDecimal n = new BigDecimal(v.toString());
            if (cls == int.class || cls == Integer.class) {
                return n.intValue();
            }
            if (cls == long.class || cls == Long.class) {
                return n.longValue();
            }
            if (cls == double.class || cls == Double.class) {
                return n.doubleValue();
            }
            return n;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            final Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            final List<Object> list = new ArrayList<>();
            for (final Object o : (List<?>) v) {
                list.add(convert(o, item));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(cls)) {
            return v;
        }
        try {
            final Object bean = cls.getDeclaredConstructor().newInstance();
            for (final Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                final String key = e.getKey().toString();
                final String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (final Method m : cls.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                        invoke(m, bean, convert(e.getValue(), m.getGenericParameterTypes()[0]));
                        break;
                    }
                }
            }
            return bean;
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal JSON reader. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(final String s) {
            this.s = s;
        }

        Object value() {
            skip();
            final char c = s.charAt(i);
            if (c == '{') {
                final Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                while (s.charAt(i) != '}') {
                    final String key = (String) value();
                    skip();
                    i++;
                    map.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                        skip();
                    }
                }
                i++;
                return map;
            }
            if (c == '[') {
                final List<Object> list = new ArrayList<>();
                i++;
                skip();
                while (s.charAt(i) != ']') {
                    list.add(value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                        skip();
                    }
                }
                i++;
                return list;
            }
            if (c == '"') {
                final StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        ch = s.charAt(i++);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        } else if (ch == 'r') {
                            ch = '\r';
                        }
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            final int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            final String word = s.substring(start, i);
            if ("null".equals(word)) {
                return null;
            }
            if ("true".equals(word) || "false".equals(word)) {
                return Boolean.valueOf(word);
            }
            return new BigDecimal(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
