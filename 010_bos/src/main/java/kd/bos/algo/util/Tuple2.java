/*
 * Holds two values in public final fields; JobContext pairs each output DataSetX with its Output
 * this way.
 */
package kd.bos.algo.util;

import java.io.Serializable;

/**
 * A pair of values.
 */
public class Tuple2<T1, T2> implements Serializable {

	private static final long serialVersionUID = 2871504722640429366L;

	public final T1 t1;
	public final T2 t2;

	public Tuple2(T1 t1, T2 t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	@Override
	public String toString() {
		return "(" + t1 + "," + t2 + ")";
	}
}
