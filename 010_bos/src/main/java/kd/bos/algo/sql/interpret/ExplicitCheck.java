/*
 * Static checks that confirm a runtime value has an expected Java type before it is used. Every
 * method except checkNotNull lets null through unchanged. A value of the matching type is returned
 * cast to that type. Any other value throws AlgoException, whose message is the caller's format
 * string with %s filled by the value's toString.
 */
package kd.bos.algo.sql.interpret;

import java.util.Date;

import kd.bos.algo.AlgoException;

/**
 * 显式类型检查
 */
public final class ExplicitCheck {


    /**
     * Unlike the other checks, null is the failing case here; the message is used as given, not
     * formatted, and the value is returned uncast.
     */
    public static Object checkNotNull(Object value, String errorMessage) {
        if (value == null)
            throw new AlgoException(errorMessage);
        return value;
    }

    public static String checkString(Object value, String errorMessage) {
        // Null returns null instead of failing, so a SQL null passes every type check.
        if (value == null)
            return null;
        if (value instanceof String)
            return (String) value;

        throw new AlgoException(String.format(errorMessage, value.toString()));
    }

    public static Number checkNumber(Object value, String errorMessage) {
        if (value == null) {
            return null;
        }

        if (!(value instanceof Number)) {
            throw new AlgoException(String.format(errorMessage, value.toString()));
        }

        return (Number) value;
    }

    public static Date checkDate(Object value, String errorMessage) {
        if (value == null) {
            return null;
        }

        if (!(value instanceof Date)) {
            throw new AlgoException(String.format(errorMessage, value.toString()));
        }

        return (Date) value;
    }

    public static Boolean checkBoolean(Object value, String errorMessage) {
        return checkType(value, Boolean.class, errorMessage);
    }

    /**
     * clazz.isInstance also accepts subclasses, so checkType(v, Number.class, m) accepts an
     * Integer; the unchecked cast holds because isInstance passed.
     */
    public static <T>  T checkType(Object value, Class<T> clazz, String errorMessage) {
        if (value == null) {
            return null;
        }

        if (clazz.isInstance(value)) {
            return (T) value;
        }

        throw new AlgoException(String.format(errorMessage, value.toString()));
    }

    public static Integer checkInteger(Object value, String errorMessage) {
        if (value == null) {
            return null;
        }

        // Only an Integer passes here; a Long holding the same number fails, unlike in
        // checkNumber.
        if (!(value instanceof Integer)) {
            throw new AlgoException(String.format(errorMessage, value.toString()));
        }

        return (Integer) value;
    }
}
