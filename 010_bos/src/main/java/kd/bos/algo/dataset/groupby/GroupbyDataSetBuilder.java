/*
 * Collects grouping columns and aggregate expressions through chained calls, then builds the
 * dataset that computes them. Each aggregate method parses its field text with one shared
 * SqlParser, wraps it in an aggregate node, optionally wraps that in an Alias, and appends it to a
 * GroupbyInfo. finish or reduceGroup hands the input dataset and that same GroupbyInfo to the
 * chosen implementation, so all aggregate calls must come before them. The hasCompoundAgg flag
 * records whether any aggregate needs ordered grouping.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupWithCollectDataSet;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.CustomizedAggExpr;
import kd.bos.algo.sql.tree.agg.GroupConcatExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;

/**
 * Builds a group-by DataSet from one input DataSet and the collected GroupbyInfo.<br>
 * The result DataSet depends on the GroupbyInfo:<li>no group fields: a SingleGroupByDataSet
 *				<li>all group fields of NullType: a NullGroupsDataSet
 *				<li>avg, maxP or minP used: an OrderBasedGroupByDataSet
 *				<li>otherwise: a SmartGroupByDataSet
 */
public class GroupbyDataSetBuilder implements GroupbyDataSet {

	private AbstractDataSet innerDataSet;
	private GroupbyInfo info;
	private SqlParser parser = new SqlParser();

	/**
	 * Set by avg, maxP and minP only; once true it makes finish pick ordered grouping when
	 * grouping is by real columns.
	 */
	private boolean hasCompoundAgg;

	public GroupbyDataSetBuilder(AbstractDataSet innerDataSet, String[] groupFields) {
		this(innerDataSet, groupFields, null);
	}

	public GroupbyDataSetBuilder(AbstractDataSet innerDataSet, String[] groupFields, boolean[] orderByDescs) {
		super();
		this.info = new GroupbyInfo();
		this.innerDataSet = innerDataSet;
		// A null or empty array adds no groups, which finish treats as a single summary group.
		if (groupFields != null && groupFields.length > 0) {
			for (String field : groupFields) {
				info.addGroup(field);
			}
		}
		// May be null; SmartGroupByDataSet then sorts every group column ascending.
		info.setOrderByDescs(orderByDescs);
	}

	@Override
	public GroupbyDataSet sum(String field, String alias) {
		Expr child = parser.parseExpr(field);
		Expr expr = new SumExpr(NodeLocation.FIRST_OPTIONAL, child);
		// Without an alias the bare aggregate node is stored and the column name is derived later
		// from the expression.
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		return this;
	}

	@Override
	public GroupbyDataSet avg(String field, String alias) {
		Expr child = parser.parseExpr(field);
		Expr expr = new AvgExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		// An average needs more than one running value per group, which is why it counts as
		// compound.
		hasCompoundAgg = true;
		return this;
	}

	@Override
	public GroupbyDataSet max(String field, String alias) {
		Expr child = parser.parseExpr(field);
		Expr expr = new MaxExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		return this;
	}

	@Override
	public GroupbyDataSet agg(CustomAggFunction<?> aggFunc, String field, String alias) {
		Expr child = parser.parseExpr(field);
		Expr expr = new CustomizedAggExpr(NodeLocation.FIRST_OPTIONAL, aggFunc, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		return this;
	}

	@Override
	public GroupbyDataSet groupConcat(String field) {
		return this.groupConcat(field, null);
	}

	@Override
	public GroupbyDataSet groupConcat(String field, String alias) {
		// The separator defaults to a comma, so values a and b become "a,b".
		return this.groupConcat(field, alias, ",");
	}

	@Override
	public GroupbyDataSet groupConcat(String field, String alias, String separator) {
		Expr child = parser.parseExpr(field);
		Expr expr = new GroupConcatExpr(NodeLocation.FIRST_OPTIONAL, child, separator);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		return this;
	}

	@Override
	public GroupbyDataSet min(String field, String alias) {
		Expr child = parser.parseExpr(field);
		Expr expr = new MinExpr(NodeLocation.FIRST_OPTIONAL, child);
		if (alias != null) {
			expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		}
		info.addAgg(expr);
		return this;
	}

	@Override
	public GroupbyDataSet maxP(String expr, String propertyExpr, String alias) {
		Expr ex = parser.parseExpr(expr);
		Expr pex = parser.parseExpr(propertyExpr);
		// The node holds both expressions: the value compared for the maximum and the property
		// expression evaluated alongside it.
		ex = new MaxPExpr(NodeLocation.FIRST_OPTIONAL, ex, pex);
		if (alias != null) {
			ex = new Alias(NodeLocation.FIRST_OPTIONAL, ex, alias);
		}
		info.addAgg(ex);
		hasCompoundAgg = true;
		return this;
	}
	
	@Override
	public GroupbyDataSet minP(String expr, String propertyExpr, String alias) {
		Expr ex = parser.parseExpr(expr);
		Expr pex = parser.parseExpr(propertyExpr);
		ex = new MinPExpr(NodeLocation.FIRST_OPTIONAL, ex, pex);
		if (alias != null) {
			ex = new Alias(NodeLocation.FIRST_OPTIONAL, ex, alias);
		}
		info.addAgg(ex);
		hasCompoundAgg = true;
		return this;
	}

	@Override
	public GroupbyDataSet count(String alias) {
		// Counting the constant 1 counts each row regardless of any column's content.
		Expr child = new Literal(NodeLocation.FIRST_OPTIONAL, Integer.valueOf(1), DataType.IntegerType);
		Expr expr = new CountExpr(NodeLocation.FIRST_OPTIONAL, child);
		// Unlike the other aggregates, count is always aliased, defaulting to the column name
		// "count".
		if (alias == null) {
			alias = "count";
		}
		expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, alias);
		info.addAgg(expr);
		return this;
	}

	@Override
	public DataSet finish() {
		if (info.getGroups() == null) {
			// 如果不指定分组列，那么就退化成汇总
			return new SingleGroupByDataSet(innerDataSet, info);
		}

		// 如果是按照 NULL 列分组，那么也是汇总一组
		if (this.groupIsAllNulls()) {
			return new NullGroupsDataSet(innerDataSet, info);
		}

		// 有复合agg时使用有序分组
		if (hasCompoundAgg) {
			return new OrderBasedGroupByDataSet(innerDataSet, info);
		}

		// Plain aggregates on real group columns use hash grouping, which spills to a sort when
		// the group count exceeds a limit.
		return new SmartGroupByDataSet(innerDataSet, info);
	}

	@Override
	public DataSet reduceGroup(ReduceGroupFunction fun) {
		// Both reduceGroup variants ignore hasCompoundAgg and pass the collected grouping directly
		// to the reduce dataset.
		return new ReduceGroupDataSet(innerDataSet, info, fun);
	}

	@Override
	public DataSet reduceGroup(ReduceGroupFunctionWithCollector fun) {
		return new ReduceGroupWithCollectDataSet(innerDataSet, info, fun);
	}

	@Override
	public GroupbyDataSet sum(String field) {
		return sum(field, null);
	}

	@Override
	public GroupbyDataSet avg(String field) {
		return avg(field, null);
	}

	@Override
	public GroupbyDataSet max(String field) {
		return max(field, null);
	}

	@Override
	public GroupbyDataSet min(String field) {
		return min(field, null);
	}
	
	@Override
	public GroupbyDataSet maxP(String field, String propertyField) {
		return maxP(field, propertyField, null);
	}

	@Override
	public GroupbyDataSet minP(String field, String propertyField) {
		return minP(field, propertyField, null);
	}

	@Override
	public GroupbyDataSet count() {
		return count(null);
	}

	// 检查分组列是否全是NULL列
	private boolean groupIsAllNulls() {
		String[] groupFields = info.getGroups();
		RowMeta rowMeta = innerDataSet.getRowMeta();
		// Returns false at the first group field whose type is not NullType; for groups a of
		// NullType and b of String it returns false at b.
		for (int i = 0; i < groupFields.length; i++) {
			DataType dataType = rowMeta.getField(groupFields[i]).getDataType();
			if (!(dataType instanceof NullType)) {
				return false;
			}
		}

		return true;
	}

}
