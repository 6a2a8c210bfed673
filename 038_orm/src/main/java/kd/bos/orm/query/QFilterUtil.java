/*
 * Static helpers that turn an in-filter's value into SQL. getInQParameter first reduces the value
 * to distinct values with getWithoutDuplicateInValues. It then picks one multiParamsSQL overload:
 * placeholders with the values passed as parameters, or the numbers written straight into the
 * text. parametertoString renders any value as SQL-like text, recursing into collections and
 * object arrays.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of QFilter: the values of an in-filter, its SQL, a value as text.
 */
public class QFilterUtil {

    /**
     * The distinct values of an in-filter's value (a collection, an array or one value), in order.
     */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        // A null value gives no values, so getInQParameter then yields an empty SQL string and no
        // parameters.
        if (value == null) {
            return new Object[0];
        }
        // LinkedHashSet keeps first-seen order and drops repeats by equals: [3,1,3,2] becomes
        // [3,1,2].
        Set<Object> set = new LinkedHashSet<>();
        if (value instanceof Collection) {
            set.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                set.add(v);
            }
        } else if (value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                set.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            // Any other value, including a String, counts as a one-element list.
            set.add(value);
        }
        return set.toArray();
    }

    /**
     * The list of an in-filter: placeholders with the values as parameters, or, with sqlWithParam,
     * the (numeric) values written into the SQL and no parameters.
     */
    public static QParameter getInQParameter(Object value, boolean sqlWithParam) {
        Object[] values = getWithoutDuplicateInValues(value);
        if (sqlWithParam) {
            return new QParameter(multiParamsSQL(values), new Object[0]);
        }
        return new QParameter(multiParamsSQL(values.length), values);
    }

    /**
     * count placeholders: ?,?,...
     */
    public static String multiParamsSQL(int count) {
        // The capacity of two characters per placeholder covers the text: 3 gives "?,?,?", 5
        // characters in a capacity of 6.
        StringBuilder s = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                s.append(',');
            }
            s.append('?');
        }
        return s.toString();
    }

    /**
     * The numbers written out: 1,2,3.
     */
    public static String multiParamsSQL(Object[] values) {
        StringBuilder s = new StringBuilder(values.length * 8);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                s.append(',');
            }
            // Every value must be a Number here, and each is written as its longValue, so 2.7 is
            // written as 2.
            s.append(((Number) values[i]).longValue());
        }
        return s.toString();
    }

    public static String parametertoString(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String || value instanceof Character) {
            return "'" + value + "'";
        }
        if (value instanceof Date) {
            // A Date is written as java.sql.Timestamp text, yyyy-mm-dd hh:mm:ss.f, inside single
            // quotes.
            return "'" + new java.sql.Timestamp(((Date) value).getTime()) + "'";
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<String> list = new ArrayList<>();
            // Each distinct element is rendered by the same rules and the results are joined with
            // commas, without brackets: [1,"a",1] gives 1,'a'.
            for (Object v : getWithoutDuplicateInValues(value)) {
                list.add(parametertoString(v));
            }
            return String.join(",", list);
        }
        return String.valueOf(value);
    }

    public static boolean isNumber(Class<?> cls) {
        // Only exact class matches count, so other Number subclasses such as AtomicInteger give
        // false.
        return cls == int.class || cls == long.class || cls == short.class || cls == byte.class || cls == double.class
                || cls == float.class || cls == Integer.class || cls == Long.class || cls == Short.class || cls == Byte.class
                || cls == Double.class || cls == Float.class || cls == BigDecimal.class || cls == BigInteger.class;
    }
}
