/*
 * Maps a Java value class to a DataSet field type through a fixed chain of checks, and falls back
 * to AnyType for any class it does not list.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * The DataSet field type of a Java value class (as JDBC reports a column's class).
 */
public final class DataSetDataType {

    private DataSetDataType() {
    }

    public static DataType getDataType(Class<?> cls) {
        if (cls == Integer.class || cls == int.class || cls == Short.class || cls == short.class || cls == Byte.class
                || cls == byte.class) {
            return DataType.IntegerType;
        }
        // BigInteger shares LongType with the long classes.
        if (cls == Long.class || cls == long.class || cls == BigInteger.class) {
            return DataType.LongType;
        }
        if (cls == Double.class || cls == double.class || cls == Float.class || cls == float.class) {
            return DataType.DoubleType;
        }
        if (cls == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return DataType.BooleanType;
        }
        if (cls == String.class || cls == Character.class || cls == char.class) {
            return DataType.StringType;
        }
        // Timestamp is a subclass of java.util.Date, so this check must come before the Date one;
        // if the two were swapped, a Timestamp column would become DateType.
        if (Timestamp.class.isAssignableFrom(cls) || cls == LocalDateTime.class) {
            return DataType.TimestampType;
        }
        // isAssignableFrom also accepts java.sql.Date and java.sql.Time, which extend
        // java.util.Date.
        if (Date.class.isAssignableFrom(cls) || cls == LocalDate.class) {
            return DataType.DateType;
        }
        return DataType.AnyType;
    }
}
