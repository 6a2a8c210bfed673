/*
 * Gathers a group-by's group field expressions, their sort directions and its aggregate
 * expressions. compile() then parses these against an input row meta into group calcs, aggregate
 * calcs, aggregators, order items and the output row meta. The groups list stays null until the
 * first addGroup, so a group-by with no groups compiles with zero group columns.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

/**
 * What a group-by collects: its group fields (null when none), their sort directions, and its
 * aggregate expressions. compile() binds it to an input row meta.
 */
public class GroupbyInfo {

	private List<String> groups;
	/**
	 * One flag per group, where true means descending. When it is null, compile sorts every group
	 * ascending; setOrderByDescs stores the array as given.
	 */
	private boolean[] orderByDescs;
	private final List<Expr> aggExprs = new ArrayList<>();

	public void addGroup(String group) {
		if (groups == null) {
			groups = new ArrayList<>();
		}
		groups.add(group);
	}

	public String[] getGroups() {
		return groups == null ? null : groups.toArray(new String[0]);
	}

	public boolean[] getOrderByDescs() {
		return orderByDescs;
	}

	public void setOrderByDescs(boolean[] orderByDescs) {
		this.orderByDescs = orderByDescs;
	}

	public void addAgg(Expr expr) {
		aggExprs.add(expr);
	}

	public Expr[] getAggExprs() {
		return aggExprs.toArray(new Expr[0]);
	}

	/**
	 * The group-by over an input: output fields are the groups, then the aggregates.
	 */
	Compiled compile(RowMeta inner) {
		Compiled c = new Compiled();
		ExprParser parser = new ExprParser(inner);
		String[] groupFields = getGroups();
		int g = groupFields == null ? 0 : groupFields.length;
		// Each aggregate expression is resolved and wrapped as an alias so it has an output name;
		// aggCalcs and aggregators follow this same order.
		Alias[] aggs = parser.transformAlias(parser.resolve(getAggExprs()));
		c.groupCalcs = new Calc[g];
		c.aggCalcs = CalcCompiler.compile(inner, aggs);
		c.aggregators = new Aggregator[aggs.length];
		// With no directions given, new boolean[g] is all false, which makes every group
		// ascending. A given array needs at least one entry per group, because descs[i] is read
		// for each group.
		c.descs = orderByDescs == null ? new boolean[g] : orderByDescs;
		c.orderItems = new OrderItem[g];
		Field[] fields = new Field[g + aggs.length];
		for (int i = 0; i < g; i++) {
			Expr expr = parser.parse(groupFields[i]);
			c.groupCalcs[i] = CalcCompiler.compile(inner, expr);
			fields[i] = new Field(parser.transformAlias(expr).getAlias(), expr.getDataType());
			// OrderItem takes an ascending flag, so the descending flag is negated: descs[i] true
			// gives an item with ascending false.
			c.orderItems[i] = new OrderItem(fields[i].getName(), !c.descs[i]);
		}
		for (int i = 0; i < aggs.length; i++) {
			// Each aggregate entry must have an aggregate call at its top under the alias; a plain
			// field or other expression fails here with its SQL text in the message.
			if (!(aggs[i].getChild() instanceof IAgg)) {
				throw AlgoException.create("Not an aggregate: %s", aggs[i].sql());
			}
			IAgg agg = (IAgg) aggs[i].getChild();
			c.aggregators[i] = AggregatorUtils.getAggregator(agg);
			DataType type = agg.getDataType();
			fields[g + i] = new Field(aggs[i].getAlias(), type);
		}
		// Output layout example: with two groups and three aggregates, fields 0–1 are the groups
		// and 2–4 are the aggregates, the same offsets the groupers read.
		c.rowMeta = new RowMeta(fields);
		return c;
	}

	/** A group-by bound to its input. */
	static class Compiled {
		Calc[] groupCalcs;
		Calc[] aggCalcs;
		Aggregator[] aggregators;
		boolean[] descs;
		OrderItem[] orderItems;
		RowMeta rowMeta;
	}
}
