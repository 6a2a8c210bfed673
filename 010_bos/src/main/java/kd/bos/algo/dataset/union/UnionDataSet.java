package kd.bos.algo.dataset.union;

import com.google.common.collect.Iterators;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * The rows of the first DataSet, then those of the second (UNION ALL); both need the same number
 * of fields, and the first names them.
 */
public class UnionDataSet extends AbstractDataSet {

	public UnionDataSet(AbstractDataSet first, AbstractDataSet second) {
		super("Union", first, second);
		if (first.getRowMeta().getFieldCount() != second.getRowMeta().getFieldCount()) {
			throw AlgoException.create("Union needs the same field count: %s <> %s", first.getRowMeta(), second.getRowMeta());
		}
		this.rowMeta = first.getRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		return InnerRowIterator.wrapper(Iterators.concat(getInput(0).innerIterator(), getInput(1).innerIterator()));
	}

	@Override
	public void realClose() {
	}
}
