package server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes Java values as JSON: Map → object, Collection/array → array, Number/Boolean as is, others as strings. */
public final class Json {
    private Json() {
    }

    /** An ordered map from key, value pairs. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The answer {"status":{"code":..,"text":..}} with the given extra keys after it. */
    public static String status(String code, String text, Object... kv) {
        Map<String, Object> m = map("status", map("code", code, "text", text));
        m.putAll(map(kv));
        return write(m);
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map<?, ?> m) {
            b.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (b.charAt(b.length() - 1) != '{') {
                    b.append(',');
                }
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection<?> || v instanceof Object[]) {
            b.append('[');
            for (Object o : v instanceof Collection<?> c ? c.toArray() : (Object[]) v) {
                if (b.charAt(b.length() - 1) != '[') {
                    b.append(',');
                }
                write(b, o);
            }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < ' ') {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        }
    }
}
