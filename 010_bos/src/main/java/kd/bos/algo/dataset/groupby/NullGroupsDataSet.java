package kd.bos.algo.dataset.groupby;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Group-by on fields that only hold null: one group, the null group values and the aggregates of
 * all rows; no row for an empty input.
 */
public class NullGroupsDataSet extends SingleGroupByDataSet {

	public NullGroupsDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super(dataSet, info);
	}

	@Override
	protected boolean rowForEmptyInput() {
		return false;
	}
}
