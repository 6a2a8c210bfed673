package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.StringType;

/**
 * The type of a field or an expression: a name, a fixed ordinal and the Java class of its values.
 */
public class DataType implements Serializable {

	private static final long serialVersionUID = 8420553101316512432L;

	public static final DataType IntegerType = new NumericType("integer", 1, Integer.class);
	public static final DataType LongType = new NumericType("long", 2, Long.class);
	public static final DataType DoubleType = new NumericType("double", 3, Double.class);
	public static final DataType BigDecimalType = new NumericType("bigdecimal", 4, BigDecimal.class);
	public static final DataType BooleanType = new DataType("boolean", 5, Boolean.class);
	public static final DataType StringType = kd.bos.algo.datatype.StringType.instance;
	public static final DataType DateType = new DateType("date", 7, Date.class);
	public static final DataType TimestampType = new DateType("timestamp", 8, Timestamp.class);
	public static final DataType NullType = kd.bos.algo.datatype.NullType.instance;
	public static final DataType AnyType = kd.bos.algo.datatype.AnyType.instance;
	/**
	 * A field whose type is not known yet (taken from the data when it comes).
	 */
	public static final DataType UnknownType = new DataType("unknown", 10, null);

	public final int ordinal;
	private final String name;
	private final Class<?> javaClass;

	protected DataType(String name, int ordinal, Class<?> javaClass) {
		this.name = name;
		this.ordinal = ordinal;
		this.javaClass = javaClass;
	}

	public String getName() {
		return name;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	public boolean isNumber() {
		return this instanceof NumericType;
	}

	/**
	 * Whether a value of type other may stand where this type is expected.
	 */
	public boolean accepts(DataType other) {
		return this == other || this instanceof AnyType || other instanceof AnyType || other instanceof NullType;
	}

	/**
	 * The value as this type's Java class; null stays null, a value of a type without a Java class
	 * is kept.
	 */
	public Object convert(Object value) {
		if (value == null || javaClass == null || javaClass.isInstance(value)) {
			return value;
		}
		if (this == StringType) {
			return value.toString();
		}
		if (this == BooleanType) {
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			return Boolean.valueOf(value.toString().trim());
		}
		if (this instanceof NumericType) {
			BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
			switch (ordinal) {
			case 1:
				return d.intValue();
			case 2:
				return d.longValue();
			case 3:
				return d.doubleValue();
			default:
				return d;
			}
		}
		if (this instanceof DateType && value instanceof LocalDateTime) {
			value = Timestamp.valueOf((LocalDateTime) value);
		}
		if (this instanceof DateType && value instanceof Date) {
			long t = ((Date) value).getTime();
			return this == TimestampType ? new Timestamp(t) : new Date(t);
		}
		throw AlgoException.create("Can't convert %s(%s) to %s.", value, value.getClass().getName(), name);
	}

	public static Object convertValue(DataType dataType, Object value) {
		return dataType.convert(value);
	}

	/**
	 * The type of a java.sql.Types code; codes without a type of their own are AnyType.
	 */
	public static DataType fromSqlType(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return IntegerType;
		case Types.BIGINT:
			return LongType;
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return DoubleType;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return BigDecimalType;
		case Types.BIT:
		case Types.BOOLEAN:
			return BooleanType;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return StringType;
		case Types.DATE:
			return DateType;
		case Types.TIME:
		case Types.TIMESTAMP:
			return TimestampType;
		case Types.NULL:
			return NullType;
		default:
			return AnyType;
		}
	}

	/**
	 * The type of a value's class; a class without a type of its own is AnyType.
	 */
	public static DataType fromValue(Object value) {
		if (value == null) {
			return NullType;
		}
		for (DataType t : new DataType[] { IntegerType, LongType, DoubleType, BigDecimalType, BooleanType, StringType,
				TimestampType, DateType }) {
			if (t.javaClass.isInstance(value)) {
				return t;
			}
		}
		return AnyType;
	}

	/**
	 * Types are single instances; a deserialized one stands for the instance of its ordinal.
	 */
	protected Object readResolve() {
		for (DataType t : new DataType[] { IntegerType, LongType, DoubleType, BigDecimalType, BooleanType, StringType,
				DateType, TimestampType, NullType, AnyType, NumericType.instance }) {
			if (t != null && t.ordinal == ordinal) {
				return t;
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
