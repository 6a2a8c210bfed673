package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row over a row meta; fields by name go through the meta, typed getters convert the value.
 */
public abstract class AbstractRow implements Row {

	protected RowMeta rowMeta;

	protected AbstractRow(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	/**
	 * The values in field order; may be the row's own array.
	 */
	public abstract Object[] values();

	/**
	 * A row that keeps its values when this one is reused; this row itself where it is not reused.
	 */
	public abstract Row persist();

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Object get(String field) {
		return get(rowMeta.getFieldIndex(field));
	}

	@Override
	public String getString(int index) {
		return (String) DataType.StringType.convert(get(index));
	}

	@Override
	public String getString(String field) {
		return (String) DataType.StringType.convert(get(field));
	}

	@Override
	public Integer getInteger(int index) {
		return (Integer) DataType.IntegerType.convert(get(index));
	}

	@Override
	public Integer getInteger(String field) {
		return (Integer) DataType.IntegerType.convert(get(field));
	}

	@Override
	public Long getLong(int index) {
		return (Long) DataType.LongType.convert(get(index));
	}

	@Override
	public Long getLong(String field) {
		return (Long) DataType.LongType.convert(get(field));
	}

	@Override
	public BigDecimal getBigDecimal(int index) {
		return (BigDecimal) DataType.BigDecimalType.convert(get(index));
	}

	@Override
	public BigDecimal getBigDecimal(String field) {
		return (BigDecimal) DataType.BigDecimalType.convert(get(field));
	}

	@Override
	public Boolean getBoolean(int index) {
		return (Boolean) DataType.BooleanType.convert(get(index));
	}

	@Override
	public Boolean getBoolean(String field) {
		return (Boolean) DataType.BooleanType.convert(get(field));
	}

	@Override
	public Date getDate(int index) {
		return (Date) get(index);
	}

	@Override
	public Date getDate(String field) {
		return (Date) get(field);
	}

	@Override
	public String toString() {
		return Arrays.toString(values());
	}
}
