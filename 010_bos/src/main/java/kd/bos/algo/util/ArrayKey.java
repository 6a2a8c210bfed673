package kd.bos.algo.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Several values used together as one map key, equal when all values are equal.
 */
public class ArrayKey implements Serializable {

	private static final long serialVersionUID = -5340128117493785466L;

	private final Object[] keys;
	private final int hash;

	public ArrayKey(Object[] keys) {
		this.keys = keys;
		this.hash = Arrays.hashCode(keys);
	}

	public Object[] getKeys() {
		return keys;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArrayKey && Arrays.equals(keys, ((ArrayKey) obj).keys);
	}

	@Override
	public String toString() {
		return Arrays.toString(keys);
	}
}
