/*
 * Holds one sort key as an expression with its direction.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;

/**
 * One sort key: a field and its direction.
 */
public class OrderItem implements Serializable {

	private static final long serialVersionUID = -4329150497557372536L;

	public final String expr;
	public final boolean asc;

	public OrderItem(String expr, boolean asc) {
		this.expr = expr;
		this.asc = asc;
	}

	@Override
	public String toString() {
		// Prints, e.g., "amount desc" when asc is false.
		return expr + (asc ? " asc" : " desc");
	}
}
