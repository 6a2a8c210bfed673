/*
 * Maps an aggregate expression node to the Aggregator that accumulates it by testing the node's
 * class in a fixed order. Max and min share one Extreme aggregator, told which side to keep by a
 * flag that is true for max; maxP and minP share ExtremeProperty in the same way.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.CustomizedAggExpr;
import kd.bos.algo.sql.tree.agg.GroupConcatExpr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.util.Aggregator;

/**
 * The Aggregator of an aggregate expression.
 */
public class AggregatorUtils {

	private AggregatorUtils() {
	}

	/**
	 * Sum keeps the expression's data type. Group concat takes its separator from the expression,
	 * and a customized aggregate takes its function from it. Any other IAgg type ends in an
	 * AlgoException, never a null result.
	 */
	public static Aggregator getAggregator(IAgg agg) {
		if (agg instanceof SumExpr) {
			return new Aggregator.Sum(agg.getDataType());
		} else if (agg instanceof CountExpr) {
			return new Aggregator.Count();
		} else if (agg instanceof MaxExpr || agg instanceof MinExpr) {
			return new Aggregator.Extreme(agg instanceof MaxExpr);
		} else if (agg instanceof AvgExpr) {
			return new Aggregator.Avg();
		} else if (agg instanceof GroupConcatExpr) {
			return new Aggregator.GroupConcat(((GroupConcatExpr) agg).getSeparator());
		} else if (agg instanceof MaxPExpr || agg instanceof MinPExpr) {
			return new Aggregator.ExtremeProperty(agg instanceof MaxPExpr);
		} else if (agg instanceof CustomizedAggExpr) {
			return new Aggregator.Custom(((CustomizedAggExpr) agg).getFunc());
		}
		throw AlgoException.create("Not support aggregate: %s", agg);
	}
}
