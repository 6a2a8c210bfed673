/*
 * Sorts the rows of its single input by a list of order items and keeps the input's row layout.
 * createIterator reads the whole input into an order store, detaches the input and iterates the
 * store, so sorting happens eagerly when rows are first requested.
 */
package kd.bos.algo.dataset.order;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.StoreFactory;

public class OrderDataSet extends AbstractDataSet {
	private OrderItem[] orderItems;
	private AbstractDataSet input;

	public OrderDataSet(AbstractDataSet child, OrderItem[] orderItems) {
		super("Order", child);
		this.orderItems = orderItems;
		this.rowMeta = child.getRowMeta();
	}

	public OrderDataSet(AbstractDataSet child, String[] exprs) {
		this(child, exprs, null);
	}

	public OrderDataSet(AbstractDataSet child, String[] exprs, boolean[] descs) {
		super("Order", child);
		this.orderItems = buildOrderItems(exprs, descs);
		this.rowMeta = child.getRowMeta();
	}

	/**
	 * Each expression is a column, optionally followed by a space and a direction word. The word
	 * counts as ascending only when it is "asc" in any case; any other word means descending.
	 * Without a word, descs[i] decides, and a null descs means ascending. Example: exprs {"a
	 * desc", "b"} with descs {false, true} gives a descending, then b descending because descs[1]
	 * is true.
	 */
	private static OrderItem[] buildOrderItems(String[] exprs, boolean[] descs) {
		OrderItem[] orderItems = new OrderItem[exprs.length];

		for (int i = 0; i < exprs.length; i++) {
			String[] parts = exprs[i].split(" ");
			String sortExpr = parts[0];
			boolean asc;
			if (parts.length > 1) {
				asc = "asc".equalsIgnoreCase(parts[1]);
			} else {
				asc = descs == null ? true : !descs[i];
			}
			orderItems[i] = new OrderItem(sortExpr, asc);
		}
		return orderItems;
	}

	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	public InnerRowIterator createIterator() {
		checkClosed();
		this.input = getInput(0);

		this.store = StoreFactory.createOrderStore(rowMeta, orderItems);
		store.write(input.innerIterator());
		detachInputs(false);

		return InnerRowIterator.wrapper(store.getRowIterator());
	}

	/**
	 * input is set only in createIterator, so closing before any iteration has nothing to close.
	 */
	public void realClose() {
		if (input != null)
			input.close();
	}
}
