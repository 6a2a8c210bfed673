/*
 * Converts a raw column value into the Java type a getter requests, returning it unchanged when it
 * already fits. java.time values are first turned into their java.sql counterparts. What is left
 * then goes down one of three routes: numeric targets through BigDecimal, Boolean targets, or Date
 * targets through epoch milliseconds. Any other combination throws ClassCastException.
 */
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

/**
 * Converts a column value to the Java type a getter asks for.
 */
public final class ObjectConverter {
	private ObjectConverter() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T convert(Object v, Class<T> type) {
		// A null value returns null for any requested type, including primitive classes. An Object
		// target returns the raw value untouched.
		if (v == null || type == Object.class || type.isInstance(v)) {
			return (T) v;
		}
		if (type == String.class) {
			// A byte array is decoded with the platform default charset. Every other value uses
			// its toString.
			return (T) (v instanceof byte[] ? new String((byte[]) v) : v.toString());
		}
		// These become java.sql types so that the isInstance check just below, and the Date
		// branch, can accept them. For example, a LocalDate requested as java.util.Date comes back
		// as a java.sql.Date.
		if (v instanceof LocalDateTime) {
			v = Timestamp.valueOf((LocalDateTime) v);
		} else if (v instanceof LocalDate) {
			v = java.sql.Date.valueOf((LocalDate) v);
		} else if (v instanceof LocalTime) {
			v = java.sql.Time.valueOf((LocalTime) v);
		}
		if (type.isInstance(v)) {
			return (T) v;
		}
		// Numeric targets are any Number subclass, or any primitive except boolean and char.
		if (Number.class.isAssignableFrom(type) || type.isPrimitive() && type != boolean.class && type != char.class) {
			BigDecimal d;
			if (v instanceof Number) {
				d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
			} else if (v instanceof Boolean) {
				d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
			} else {
				// Strings and other non-numeric values are trimmed and parsed, so " 42 " becomes
				// 42. A non-numeric text throws NumberFormatException.
				d = new BigDecimal(v.toString().trim());
			}
			// BigDecimal narrowing drops the fraction, so 12.7 read as long gives 12.
			if (type == Long.class || type == long.class) {
				return (T) Long.valueOf(d.longValue());
			}
			if (type == Integer.class || type == int.class) {
				return (T) Integer.valueOf(d.intValue());
			}
			if (type == Short.class || type == short.class) {
				return (T) Short.valueOf(d.shortValue());
			}
			if (type == Byte.class || type == byte.class) {
				return (T) Byte.valueOf(d.byteValue());
			}
			if (type == Double.class || type == double.class) {
				return (T) Double.valueOf(d.doubleValue());
			}
			if (type == Float.class || type == float.class) {
				return (T) Float.valueOf(d.floatValue());
			}
			if (type == BigInteger.class) {
				return (T) d.toBigInteger();
			}
			// A BigDecimal target gets the intermediate value itself.
			return (T) d;
		}
		if (type == Boolean.class || type == boolean.class) {
			if (v instanceof Number) {
				// Any number whose int value is nonzero is true. A value of 0.5 truncates to 0 and
				// gives false.
				return (T) Boolean.valueOf(((Number) v).intValue() != 0);
			}
			String s = v.toString().trim();
			// Only "1" or "true" in any case counts as true. Any other text, such as "yes", is
			// false.
			return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
		}
		if (Date.class.isAssignableFrom(type)) {
			long t;
			if (v instanceof Date) {
				t = ((Date) v).getTime();
			} else if (v instanceof Number) {
				t = ((Number) v).longValue();
			} else {
				String s = v.toString().trim();
				// Text without a colon is parsed as a JDBC date (year-month-day). Text with a
				// colon is parsed as a JDBC timestamp.
				t = s.indexOf(':') < 0 ? java.sql.Date.valueOf(s).getTime() : Timestamp.valueOf(s).getTime();
			}
			// The milliseconds are wrapped in the exact subtype requested. Any other Date subclass
			// gets a plain java.util.Date.
			if (type == java.sql.Date.class) {
				return (T) new java.sql.Date(t);
			}
			if (type == java.sql.Time.class) {
				return (T) new java.sql.Time(t);
			}
			if (type == Timestamp.class) {
				return (T) new Timestamp(t);
			}
			return (T) new Date(t);
		}
		throw new ClassCastException("Can not convert " + v.getClass().getName() + " to " + type.getName());
	}
}
