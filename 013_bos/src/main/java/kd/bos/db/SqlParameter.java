/*
 * Describes one bound SQL parameter: an optional name, a JDBC type code and a value. The
 * constructor taking a type code turns String values into the matching numeric or boolean type.
 * For other values it checks that the value's exact class is allowed for that type, and throws
 * IllegalArgumentException otherwise. Binding goes through setValue(PreparedStatement, int), which
 * passes getValue, so a Boolean is sent as "1" or "0".
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.bundle.Resources;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.ext.SelfSetParameter;

public class SqlParameter implements SelfSetParameter {
	private static final long serialVersionUID = 469460344798827280L;
	private static Log logger = LogFactory.getLog(SqlParameter.class);

	/**
	 * These codes match java.sql.Types: VARCHAR, BOOLEAN, TINYINT, SMALLINT, INTEGER, BIGINT,
	 * DECIMAL, TIMESTAMP and OTHER.
	 */
	public final static int type_string = 12;
	public final static int type_boolean = 16;
	public final static int type_byte = -6;
	public final static int type_short = 5;
	public final static int type_int = 4;
	public final static int type_long = -5;
	public final static int type_decimal = 3;
	public final static int type_timestamp = 93;
	public final static int type_other = 1111;

	private String name;
	private int dbType = type_other;
	private Object value;

	public SqlParameter() {
	}

	/**
	 * getType returns type_other for any class, so this constructor and the Class one neither
	 * convert nor check the value.
	 */
	public SqlParameter(Object value) {
		this(getType((value == null ? null : value.getClass())), value);
		}

	public SqlParameter(Class<?> clsType, Object value) {
		this(getType(clsType), value);
		}

	public SqlParameter(int columnType, Object value) {
		this(null, columnType, value);
		}

	public SqlParameter(String name, int columnType, Object value) {
		this.name = name;
		this.dbType = columnType;
		switch (columnType) {
			// BIT (-7) is handled like BOOLEAN. The string "1", or "true" in any case, gives true,
			// and "0" gives false.
			case -7:
			case type_boolean:
				if (value instanceof String) {
					value = ("1".equals(value) || Boolean.parseBoolean((String) value));
					break;
				}
				matchValueType(name, "boolean", value, boolean.class, Boolean.class);
				break;
			case type_int:
				// A non-numeric String here fails with NumberFormatException before any type
				// check.
				if (value instanceof String) {
					value = Integer.valueOf((String) value);
					break;
				}
				matchValueType(name, "integer", value, short.class, Short.class, int.class, Integer.class);
				break;
			case type_short:
				if (value instanceof String) {
					value = Short.valueOf((String) value);
					break;
				}
				matchValueType(name, "short", value, short.class, Short.class);
				break;
			// FLOAT (6) and REAL (7) parse Strings to Float and also accept Integer and Long
			// values.
			case 6:
			case 7:
				if (value instanceof String) {
					value = Float.valueOf((String) value);
					break;
				}
				matchValueType(name, "float", value, float.class, Float.class, int.class, Integer.class, long.class, Long.class);
				break;
			// DOUBLE, NUMERIC and DECIMAL parse Strings to Double, not BigDecimal, while
			// BigDecimal values pass unchanged.
			case 8:
			case 2:
			case type_decimal:
				if (value instanceof String) {
					value = Double.valueOf((String) value);
					break;
				}
				matchValueType(name, "double", value, float.class, Float.class, int.class, Integer.class, long.class, Long.class, double.class,
						Double.class, BigDecimal.class);
				break;
			case type_long:
				if (value instanceof String) {
					value = Long.valueOf((String) value);
					break;
				}
				matchValueType(name, "bigint", value, long.class, Long.class, int.class, Integer.class);
				break;
			case type_byte:
				if (value instanceof String) {
					value = Byte.valueOf((String) value);
					break;
				}
				matchValueType(name, "byte", value, byte.class, Byte.class);
				break;
			default:
				break;
		}
		this.value = value;
	}

	/**
	 * Requires the value's exact class, with no subclass match. A null value always passes.
	 */
	private static void matchValueType(String name, String tag, Object value, Class<?>... matchClasses) {
		if (value != null) {
			Class<?> cls = value.getClass();

			boolean matched = false;
			for (Class<?> matchCls : matchClasses) {
				if (cls == matchCls) {
					matched = true;
					break;
				}
			}

			if (!matched) {
				String tipName = name == null ? "" : name;
				String msg = tipName + Resources.get("bos-dbengine", "SqlParameter_0", "要求参数类型") + tag
						+ Resources.get("bos-dbengine", "SqlParameter_1", ", 实际传入值：") + value + " type=" + cls;
				IllegalArgumentException e = new IllegalArgumentException(msg);
				logger.error(e);
				throw e;
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getDbType() {
		return dbType;
	}

	@Override
	public Object getValue() {
		// Booleans are sent as the strings "1" and "0", whatever dbType holds.
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public void setValue(PreparedStatement ps, int paramIndex) throws SQLException {
		// Binds the converted value using the stored type code.
		ParameterSetter.set(ps, this.getValue(), paramIndex, dbType);
	}

	private static int getType(Class<?> clsType) {
		return type_other;
	}

}
