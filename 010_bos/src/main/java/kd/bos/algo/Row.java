package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a DataSet; values are read by field index or by field name (or alias).
 */
public interface Row {

	Object get(int index);

	Object get(String field);

	String getString(int index);

	String getString(String field);

	Integer getInteger(int index);

	Integer getInteger(String field);

	Long getLong(int index);

	Long getLong(String field);

	BigDecimal getBigDecimal(int index);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(int index);

	Boolean getBoolean(String field);

	Date getDate(int index);

	Date getDate(String field);
}
