package kd.bos.algo;

import java.io.Serializable;

/**
 * A user aggregate: a value per group built by addValue, partial values joined by
 * combineAggValue, and the result taken from the final value. Its name is used in SQL.
 */
public abstract class CustomAggFunction<T> implements Serializable {

	private static final long serialVersionUID = 4400771604358616035L;

	private final String funName;
	private final DataType resultType;

	protected CustomAggFunction(String funName, DataType resultType) {
		this.funName = funName;
		this.resultType = resultType;
	}

	public String getFunName() {
		return funName;
	}

	public DataType getResultType() {
		return resultType;
	}

	public abstract T newAggValue();

	public abstract T addValue(T aggValue, Object value);

	public abstract T combineAggValue(T aggValue1, T aggValue2);

	public abstract Object getResult(T aggValue);
}
