/*
 * Coerces loose script values to a requested Java type. It handles primitive and wrapper numerics,
 * boolean, char, byte, BigDecimal and BigInteger; null maps to a zero or false, and for most
 * numeric types an empty string does too. Any other target class gets the value back unchanged.
 */
package kd.bos.script.jsengine.def;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class KObjectConverter {
	
	/**
	 * Shared zero values handed out when the input is null or empty.
	 */
	public final static BigDecimal ZERO_BIGDECIMAL = BigDecimal.valueOf(0L);
	public final static BigInteger ZERO_GIGINTEGER = BigInteger.valueOf(0L);
	
	public final static Long ZERO_LONG = 0L;
	public final static Integer ZERO_INTEGER = 0;
	public final static Double ZERO_DOUBLE = 0d;
	public final static Float ZERO_FLOAT = 0f;
	public final static Short ZERO_SHORT = Short.valueOf("0");
	public final static Byte ZERO_BYTE = Byte.valueOf("0");
	
	/**
	 * Maps each primitive type to its wrapper class for getObjectType.
	 */
	private static final Map<Class<?>, Class<?>> primitiveMap;
	
	static {
		primitiveMap = new HashMap<>(16);
		primitiveMap.put(boolean.class, Boolean.class);
		primitiveMap.put(char.class, Character.class);
		primitiveMap.put(byte.class, Byte.class);
		primitiveMap.put(short.class, Short.class);
		primitiveMap.put(int.class, Integer.class);
		primitiveMap.put(long.class, Long.class);
		primitiveMap.put(float.class, Float.class);
		primitiveMap.put(double.class, Double.class);
	}
	
	/**
	 * byte and char are not listed, so isNumber(byte.class) is false while isNumber(Byte.class) is
	 * true.
	 */
	private static boolean isPrimitiveNumber(Class<?> pcls) {
		return pcls == int.class
				|| pcls == short.class
				|| pcls == long.class
				|| pcls == float.class
				|| pcls == double.class;
	}
	
	public static boolean isNumber(Class<?> pcls) {
		return Number.class.isAssignableFrom(pcls) 
				|| isPrimitiveNumber(pcls);
	}

	/**
	 * int.class gives Integer.class; any non-primitive class, such as String.class, comes back as
	 * it is.
	 */
	public static Class<?> getObjectType(Class<?> cls) {
		Class<?> ret = primitiveMap.get(cls);
		return ret == null ? cls : ret;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T toTypedObject(Class<T> cls, Object value) {
		// For char and byte the unconverted input can come back, so a mismatch with T shows up as
		// a ClassCastException where the caller uses the result.
		return (T) _toTypedObject(cls, value);
	}
	
	public static Object _toTypedObject(Class<?> cls, Object value) {
		if (cls == long.class || cls == Long.class) {
            if (value == null || (value instanceof String && ((String)value).length() == 0))  {
            	return 0L;
            }
            // A Number is truncated, so 3.9 gives 3L; a string is parsed strictly, so "3.9" throws
            // NumberFormatException.
            return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(String.valueOf(value));
        }else if (cls == int.class || cls == Integer.class) {
            if (value == null || (value instanceof String && ((String)value).length() == 0))  {
                return 0;
            }
            return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(String.valueOf(value));
        }else if (cls == float.class || cls == Float.class) {
            if (value == null || (value instanceof String && ((String)value).length() == 0)) {
                return 0f;
            }
            return value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(String.valueOf(value));
        }else if (cls == double.class || cls == Double.class) {
            if (value == null || (value instanceof String && ((String)value).length() == 0)) {
                return 0d;
            }
            return value instanceof Number ? ((Number)value).doubleValue() : Double.parseDouble(String.valueOf(value));
        }else if (cls == short.class || cls == Short.class) {
            if (value == null || (value instanceof String && ((String)value).length() == 0)) {
                return ZERO_SHORT;
            }
            return value instanceof Number ? ((Number)value).shortValue() : Short.parseShort(String.valueOf(value));
        } else if (cls == boolean.class || cls == Boolean.class) {
        	if (value == null) {
        		return false;
        	}
            // A string is true only if it equals "true" ignoring case, so "" and "yes" give false;
            // another object such as 1 becomes "1" and therefore also false.
            return value instanceof Boolean ? (Boolean)value : Boolean.valueOf(String.valueOf(value));
        }else if (cls == char.class || cls == Character.class) {
            // A non-empty string gives its first character; null, an empty string and any other
            // value are returned unchanged.
            if (value != null && value instanceof String && ((String)value).length() > 0) {
                return ((String)value).charAt(0);
            }else {
                return value;
            }
        }else if (cls == byte.class || cls == Byte.class) {
            // An empty string falls through to the last branch and is returned as "", not as zero.
            if (value instanceof String && ((String)value).length() > 0) {
                return Byte.valueOf((String)value);
            }else if (value == null) {
                return ZERO_BYTE;
            }else if (value instanceof Number) {
                return ((Number)value).byteValue();
            }else {
                return value;
            }
        }else if (cls == BigDecimal.class) {
            if (value == null) {
                return ZERO_BIGDECIMAL;
            }else if (value instanceof BigDecimal) {
                return value;
            }else if (value instanceof Number) {
            	// Float and Double go through their decimal strings, so 0.1f becomes 0.1 rather
            	// than its binary expansion. An Integer takes the doubleValue path, so 5 becomes
            	// 5.0, with scale 1.
            	if (value instanceof Float) {
            		return new BigDecimal(Float.toString((float)value));
            	} else if (value instanceof Double) {
            		return new BigDecimal(Double.toString((double)value));
            	} else if (value instanceof Long) {
            		return BigDecimal.valueOf((long)value);
            	} else if (value instanceof BigInteger) {
            		return new BigDecimal((BigInteger)value);
            	} else {
            		return BigDecimal.valueOf(((Number)value).doubleValue());
            	}
            } else {
            	return new BigDecimal(String.valueOf(value));
            }
        } else if (cls == BigInteger.class) {
            if (value == null) {
                return ZERO_GIGINTEGER;
            }else if (value instanceof BigInteger) {
                return value;
            }else if (value instanceof Number) {
            	// A fractional Number is truncated: BigDecimal 2.7 gives 2.
            	return BigInteger.valueOf(((Number)value).longValue());
            } else {
            	return new BigInteger(String.valueOf(value));
            }
        }
		// Target classes that match no branch, String among them, receive the value unconverted.
		return value;
	}
}
