/*
 * Groups rows by hashing, falling back to a sort-and-merge when there are too many groups. Each
 * pass lets a LimitedHashGrouper consume input up to a group limit, applying the group and
 * aggregate Calcs. If the first pass drains the whole input, its groups are returned directly.
 * Otherwise each pass's groups go into a sorted order store, which OrderGrouperIterator reads back
 * and merges by the leading group columns. The constructor must build the Calcs, aggregators and
 * output meta before any iterator is created.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class SmartGroupByDataSet extends AbstractDataSet {
	private GroupbyInfo info;
	private String[] groupFields;
	private boolean[] descs;
	private Aggregator[] aggregators;

	private Calc[] groupCalcs;
	private Calc[] aggCalcs;

	private OrderItem[] orderItems;
	private Store orderStore;

	private AbstractDataSet input = null;
	private LimitedHashGrouper limitHashGrouper;

	/**
	 * The limit is read again on each pass, so changing the property affects later passes.
	 */
	private static String KEY_GROUPBY_HASH_LIMIT = "algo.groupby.hash.limit";
	private static int default_limit = 100 * 1000;

	public SmartGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("GroupBy", dataSet);
		this.info = info;
		groupFields = info.getGroups();
		buildMeta();
		buildOrderItems();
	}

	private static int getLimit() {
		String str = System.getProperty(KEY_GROUPBY_HASH_LIMIT);
		if (str != null) {
			try {
				// A value that does not parse as an int falls back to the default of 100000.
				return Integer.parseInt(str);
			} catch (Exception e) {
				// ignore
			}
		}
		return default_limit;
	}

	private void buildOrderItems() {
		if (groupFields != null && groupFields.length > 0) {
			String[] orderKeys = info.getGroups();
			descs = info.getOrderByDescs();
			// 如果不指定排序列，那么，将默认以分组列排序
			if (descs == null) {
				// A missing desc array means every group column sorts ascending, because OrderItem
				// gets the negation of each desc flag.
				descs = new boolean[orderKeys.length];
			}
			// 通过构建一个orderItems进行排序
			orderItems = new OrderItem[orderKeys.length];
			for (int i = 0; i < orderKeys.length; i++) {
				orderItems[i] = new OrderItem(orderKeys[i], !descs[i]);
			}
		}
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		input = getInput(0);
		final Iterator<Row> sourceIter = input.innerIterator();
		limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
		boolean finished = limitHashGrouper.build(getLimit());
		// Direct hash output is used only if the grouper reports finished and the source has no
		// rows left.
		if (finished && !sourceIter.hasNext()) {
			// hash分组成功，并且没有剩余数据，直接返回
			detachInputs(true);
			return limitHashGrouper.getIterator(true);
		}

		// 使用 order 分组
		orderStore = StoreFactory.createOrderStore(rowMeta, orderItems);
		orderStore.write(limitHashGrouper.getIterator(false));

		// Each further pass starts a new grouper on the rows still unread, so one key can appear
		// in several passes; sorting the store by the group columns places those partial rows next
		// to each other.
		while (true) {
			limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
			finished = limitHashGrouper.build(getLimit());
			orderStore.write(limitHashGrouper.getIterator(false));
			if (finished) {
				break;
			}
		}
		final Iterator<Row> rowIter = orderStore.getRowIterator();
		detachInputs(true);
		// groupCalcs.length tells the merge how many leading columns form the key, so this path
		// requires at least one group field.
		return new OrderGrouperIterator(rowIter, groupCalcs.length, aggregators, rowMeta);
	}

	private void buildMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta innerRowType = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(innerRowType);
		// Every aggregate is resolved against the input schema and wrapped in an Alias, so each
		// has a column name even if none was given.
		Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
		this.aggCalcs = new Calc[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			aggCalcs[i] = CalcCompiler.compile(innerRowType, aggAliasExprs[i]);
		}

		// build groups
		ArrayList<Field> targetFields = new ArrayList<>();
		if (groupFields != null && groupFields.length > 0) {
			Alias[] groupExprs = new Alias[groupFields.length];
			this.groupCalcs = new Calc[groupFields.length];
			for (int i = 0; i < groupFields.length; i++) {
				Expr expr = parser.parse(groupFields[i]);
				groupCalcs[i] = CalcCompiler.compile(innerRowType, expr);
				groupExprs[i] = parser.transformAlias(expr);
				// A group column keeps its alias and the data type of its parsed expression.
				Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
				targetFields.add(targetField);
			}
		}

		// build aggregators & targetFieldList
		aggregators = new Aggregator[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
			aggregators[i] = AggregatorUtils.getAggregator(aggExpr);

			// 获取最终结果的字段定义
			String alias = aggAliasExprs[i].getAlias();
			DataType dataType = aggExpr.getDataType();
			Field targetField = new Field(alias, dataType);
			targetFields.add(targetField);
		}

		// The output rows hold the group columns in declared order, followed by the aggregate
		// columns in the order they were added.
		rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	@Override
	public void realClose() {
		// The store exists only if grouping spilled past the hash limit, and input only after an
		// iterator was created, hence the null checks.
		if (orderStore != null)
			orderStore.close();
		if(input!=null) {
			input.close();
		}
	}

}
