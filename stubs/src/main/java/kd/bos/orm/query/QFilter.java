// Stand-in for the host platform: written from the project's calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.standin.Store;

/**
 * A condition "property cp value", evaluated in memory. and/or append a nested filter to the receiver
 * (each nested filter in parentheses, combined left to right) and return the receiver.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nested.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nested.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    // ---- the stand-in's own ----

    /**
     * Evaluates against a resolver that gives a property's value; a List value (entry rows) matches when
     * any of its items matches. AND binds before OR, as in "a AND (b) OR (c)".
     */
    public boolean test(Function<String, Object> resolver) {
        Object v = resolver.apply(property);
        boolean r;
        if (v instanceof List) {
            r = false;
            for (Object item : (List<?>) v) {
                r = r || one(item);
            }
            if (((List<?>) v).isEmpty()) {
                r = one(null);
            }
        } else {
            r = one(v);
        }
        boolean any = false;
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(resolver);
            if ((Boolean) n[0]) {
                r = r && other;
            } else {
                any = any || r;
                r = other;
            }
        }
        return any || r;
    }

    private boolean one(Object v) {
        switch (cp) {
            case "=": return Store.compare(v, value) == 0 || v == null && isZero(value);
            case "!=": case "<>": return v != null && Store.compare(v, value) != 0;
            case ">": return v != null && Store.compare(v, value) > 0;
            case ">=": return v != null && Store.compare(v, value) >= 0;
            case "<": return v != null && Store.compare(v, value) < 0;
            case "<=": return v != null && Store.compare(v, value) <= 0;
            case "in": return in(v);
            case "not in": return v != null && !in(v);
            case "like": return v != null && value != null && like(String.valueOf(v), String.valueOf(value));
            case "not like": return v != null && value != null && !like(String.valueOf(v), String.valueOf(value));
            case "is null": return isNull(v);
            case "is not null": return !isNull(v);
            default: throw new IllegalArgumentException("stand-in: unknown QFilter operator " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? Arrays.asList()
                : value.getClass().isArray() ? Store.boxed(value) : Arrays.asList(value);
        for (Object item : items) {
            if (Store.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches("(?s)" + re);
    }

    /** An empty reference or number is stored as 0 on the platform, so "= 0" selects it. */
    private static boolean isZero(Object value) {
        return value instanceof Number && Store.compare(value, 0) == 0;
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nested) {
            s.append((Boolean) n[0] ? " AND (" : " OR (").append(n[1]).append(')');
        }
        return s.toString();
    }
}
