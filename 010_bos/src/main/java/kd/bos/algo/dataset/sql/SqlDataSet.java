/*
 * Turns one SQL query string into a chain of DataSet operations over an input dataset. The where
 * clause becomes a filter. A group by, or a select made only of aggregates, becomes groupBy plus
 * finish; otherwise the select list becomes a select. Then having, order by and limit are applied,
 * in that order. The constructor runs build at once and keeps the end of the chain in
 * innerDataSet, which supplies the row meta and iterator and is closed in realClose. The fields
 * groupFields and selects are filled during grouping and read by notEqualsSelect to decide whether
 * the grouped result needs a final projection.
 */
package kd.bos.algo.dataset.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.GroupingElement;
import kd.bos.algo.sql.tree.Limit;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QueryBody;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.util.Aggregator;

/**
 * 处理基本Sql语句：
 * <p>
 * select a+b as c d from table_name where ... group by ... having ... order by
 * col [, ...] limit m,n
 * </p>
 */
public class SqlDataSet extends AbstractDataSet {

	private String sql;
	private String[] groupFields;
	/**
	 * Output column names gathered by the aggregation paths in select order: the alias, else the
	 * field, else "count". They are later used as the projection after finish.
	 */
	private ArrayList<String> selects = new ArrayList<String>();
	/**
	 * Set when a plain group column follows an aggregate in the select list, which makes
	 * notEqualsSelect demand a reprojection.
	 */
	private boolean hasSimpleFieldAfterAggField = false;
	/**
	 * End of the operation chain built by build; it stays null if build did not complete.
	 */
	private DataSet innerDataSet;
	/**
	 * Source of custom aggregate functions by name, consulted by isAggregator and addGroupSelect.
	 */
	private SqlHint hint;

	public SqlDataSet(AbstractDataSet dataset, String sql, SqlHint hint) {
		super("sql", dataset);
		this.sql = sql;
		this.hint = hint;

		// Parsing and validation errors therefore surface as AlgoException from the constructor.
		build(dataset);
	}

	/**
	 * Each clause wraps the previous dataset, so order matters: where filters raw rows before
	 * grouping, having filters grouped rows, and limit counts rows after sorting.
	 */
	private void build(DataSet dataset) {
		SqlParser parser = new SqlParser();
		Query query = (Query) parser.parseStatement(sql);
		QueryBody queryBody = query.getQueryBody();

		// Only a single query specification is accepted; any other query body is rejected with the
		// sql text.
		if (!(queryBody instanceof QuerySpecification)) {
			throw new AlgoException("Illegal sql query statment:" + sql);
		}

		QuerySpecification qs = (QuerySpecification) queryBody;

		Optional<Expr> opt = qs.getWhere();
		if (opt.isPresent()) {
			dataset = dataset.filter(opt.get().sql());
		}

		Optional<GroupBy> optGrp = qs.getGroupBy();
		if (optGrp.isPresent()) {
			dataset = buildGroupBy(dataset, optGrp.get(), qs);
		} else {
			dataset = buildSelect(dataset, qs);
		}

		Optional<Expr> optHaving = qs.getHaving();
		if (optHaving.isPresent()) {
			dataset = buildHaving(dataset, optHaving.get());
		}

		Optional<OrderBy> optOrderBy = qs.getOrderBy();
		if (optOrderBy.isPresent()) {
			dataset = buildOrderBy(dataset, optOrderBy.get());
		}

		Optional<Limit> optLimit = qs.getLimit();
		if (optLimit.isPresent()) {
			dataset = dataset.limit(optLimit.get().getStart(), optLimit.get().getLength());
		}

		this.innerDataSet = dataset;
	}

	private DataSet buildHaving(DataSet dataset, Expr expr) {
		// Unlike where, which passes the expression's sql string, having passes the parsed Expr to
		// the AbstractDataSet overload.
		return ((AbstractDataSet) dataset).filter(expr);
	}

	private DataSet buildOrderBy(DataSet dataset, OrderBy orderBy) {
		List<SortItem> list = orderBy.getSortItems();
		int len = list.size();
		String[] orders = new String[len];
		for (int i = 0; i < len; i++) {
			// Each sort item's sql text, such as "a desc", becomes one orderBy argument, keeping
			// the clause order.
			orders[i] = list.get(i).sql();
		}

		return dataset.orderBy(orders);
	}

	/**
	 * Select without group by clause: either a plain (distinct) select or a
	 * select consisting only of aggregator expressions.
	 */
	private DataSet buildSelect(DataSet dataset, QuerySpecification qs) {
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		boolean hasAgg = false;
		boolean hasAttribute = false;
		boolean hasAll = false;
		// This loop only classifies items. A function call that is not an aggregator counts as
		// neither kind, so "select upper(a) from t" takes the simple select path.
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				hasAll = true;
				continue;
			}

			SingleColumn column = (SingleColumn) item;
			Expr expr = column.getExpression();
			if (expr instanceof UnresolvedFuncall) {
				UnresolvedFuncall funcall = (UnresolvedFuncall) expr;
				String funcName = funcall.getName();
				if (isAggregator(funcName)) {
					hasAgg = true;
				}
				continue;
			}

			if (expr instanceof UnresolvedAttribute) {
				hasAttribute = true;
			}

		}

		// An expression such as a+b is neither attribute nor function call, so it passes these
		// checks and is handled as a non-aggregate column in buildSingleGroupBy.
		if (hasAgg) {
			if (hasAll) {
				throw new AlgoException("Illegal '*' in aggregation statement, sql is: " + sql);
			}

			if (hasAttribute) {
				throw new AlgoException(
						"Only aggregator expressions supported in aggregation statement, sql is: " + sql);
			}

			return buildSingleGroupBy(dataset, qs);
		} else {
			return buildSimpleSelect(dataset, qs);
		}
	}

	private DataSet buildSimpleSelect(DataSet dataset, QuerySpecification qs) {
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		// This local list shadows the selects field, so plain selects leave the shared state
		// untouched.
		ArrayList<String> selects = new ArrayList<>();
		HashSet<String> set = new HashSet<>();

		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				// * expands to the dataset's field names. The set only tracks expanded fields, so
				// "select *, *" fails as a duplicate.
				for (String field : dataset.getRowMeta().getFieldNames()) {
					if (!set.add(field)) {
						throw new AlgoException("Duplicated field: " + field + ", sql is: " + sql);
					}
					selects.add(field);
				}
				continue;
			}

			SingleColumn column = (SingleColumn) item;
			selects.add(column.toString());
		}
		return dataset.select(select.isDistinct(), selects.toArray(new String[selects.size()]));
	}

	/**
	 * Aggregation over the whole dataset without group by, e.g. select sum(amount) from t
	 */
	private DataSet buildSingleGroupBy(DataSet dataset, QuerySpecification qs) {
		// With null group fields, every aggregate added below is computed over the rows reaching
		// this point.
		GroupbyDataSet gds = dataset.groupBy(null);
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		boolean hasNotAggField = false;
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			}

			SingleColumn column = (SingleColumn) item;
			Expr expr = column.getExpression();
			if (expr instanceof UnresolvedFuncall) {
				UnresolvedFuncall funcall = (UnresolvedFuncall) expr;
				String funcName = funcall.getName();
				String field = funcall.getChild(0).toString();
				String separator = null;
				// A second argument is used as separator only when it is a literal; for example
				// group_concat(name, ';') takes ';', and a non-literal second argument leaves
				// separator null.
				if (funcall.getChildrenCount() > 1) {
					Expr child = funcall.getChild(1);
					if (child instanceof Literal) {
						Literal literal = (Literal) child;
						separator = literal.getValue().toString();
					}
				}
				gds = addGroupSelect(dataset, gds, funcName, field, column.getAlias().orElse(null), separator);
				continue;
			}

			// Non-aggregate expressions go into the shared selects list, next to the aggregate
			// names already added, and trigger a projection of the finished result.
			selects.add(column.sql());
			hasNotAggField = true;
		}

		DataSet result = gds.finish();
		if (hasNotAggField) {
			result = result.select(select.isDistinct(), selects.toArray(new String[selects.size()]));
		}
		return result;
	}

	private boolean isAggregator(String funcName) {

		// Hint functions are checked first, so a hint name is treated as an aggregate even when it
		// is not a built-in one.
		if (hint.getAggFunction(funcName) != null) {
			return true;
		}

		return Aggregator.isAggregator(funcName);
	}

	/**
	 * select ... from t group by ...
	 */
	private DataSet buildGroupBy(DataSet dataset, GroupBy groupBy, QuerySpecification qs) {
		// Only the first grouping element is read; the string form of each of its children becomes
		// a group field.
		GroupingElement ge = groupBy.getGroupingElements().get(0);

		groupFields = new String[ge.getChildren().size()];
		for (int i = 0; i < groupFields.length; i++) {
			groupFields[i] = ge.getChildren().get(i).toString();
		}

		GroupbyDataSet gds = dataset.groupBy(groupFields);

		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		boolean hasUnresolvedFuncall = false;
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			}

			SingleColumn column = (SingleColumn) item;
			Expr expr = column.getExpression();
			if (expr instanceof UnresolvedFuncall) {
				hasUnresolvedFuncall = true;
				UnresolvedFuncall funcall = (UnresolvedFuncall) expr;
				String funcName = funcall.getName();
				String field = funcall.getChild(0).sql();
				String separator = null;
				if (funcall.getChildrenCount() > 1) {
					Expr child = funcall.getChild(1);
					if (child instanceof Literal) {
						Literal literal = (Literal) child;
						separator = literal.getValue().toString();
					}
				}
				gds = addGroupSelect(dataset, gds, funcName, field, column.getAlias().orElse(null), separator);
				continue;
			}

			// Plain columns must be group fields, which addGroupSelect checks.
			if (expr instanceof UnresolvedAttribute) {
				if (hasUnresolvedFuncall) {
					hasSimpleFieldAfterAggField = true;
				}
				String field = ((UnresolvedAttribute) expr).sql();
				gds = addGroupSelect(dataset, gds, field, column.getAlias().orElse(null));
				continue;
			}

			// Other expressions are recorded only for the final projection.
			selects.add(column.sql());
		}

		DataSet result = gds.finish();
		if (notEqualsSelect()) {
			result = result.select(selects.toArray(new String[selects.size()]));
		}
		return result;
	}

	/**
	 * Returns true when the projection is needed. Example: for "group by a,b", "select a,b,sum(c)"
	 * yields selects [a,b,c], whose prefix matches, so it returns false. "select a,sum(c)" yields
	 * [a,c], and "c" differs from "b" at index 1, so it returns true. The comparison here is
	 * case-sensitive.
	 */
	private boolean notEqualsSelect() {
		if (hasSimpleFieldAfterAggField) {
			return true;
		}
		for (int i = 0; i < groupFields.length; i++) {
			if (i >= selects.size() || !groupFields[i].equals(selects.get(i))) {
				return true;
			}
		}
		return false;
	}

	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String field, String alias) {
		try {
			// Only checks that the field exists. The AlgoException is rethrown with the sql
			// appended.
			dataset.getRowMeta().getField(field);
		} catch (AlgoException e) {
			throw new AlgoException(e, e.getMessage() + ", sql is " + sql);
		}

		boolean found = false;
		for (int i = 0; i < groupFields.length; i++) {
			// Membership in the group fields ignores case, unlike the comparison in
			// notEqualsSelect.
			if (groupFields[i].equalsIgnoreCase(field)) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new AlgoException(
					"Select field '" + field + "' is illegal or not in group by fields, sql is " + sql);
		}
		// The grouped dataset is returned unchanged. Group columns come from groupBy itself; only
		// the output name is recorded.
		selects.add(alias == null ? field : alias);
		return gds;
	}

	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String funcName, String field,
			String alias, String separator) {
		// count ignores the field and separator; without an alias its output name is "count".
		if (funcName.equalsIgnoreCase("count")) {
			if (alias != null) {
				gds = gds.count(alias);
			} else {
				gds = gds.count();
			}
			selects.add(alias == null ? "count" : alias);
			return gds;
		}

		if (funcName.equalsIgnoreCase("sum")) {
			if (alias != null) {
				gds = gds.sum(field, alias);
			} else {
				gds = gds.sum(field);
			}
		} else if (funcName.equalsIgnoreCase("max")) {
			if (alias != null) {
				gds = gds.max(field, alias);
			} else {
				gds = gds.max(field);
			}
		} else if (funcName.equalsIgnoreCase("min")) {
			if (alias != null) {
				gds = gds.min(field, alias);
			} else {
				gds = gds.min(field);
			}
		} else if (funcName.equalsIgnoreCase("avg")) {
			if (alias != null) {
				gds = gds.avg(field, alias);
			} else {
				gds = gds.avg(field);
			}
		} else if (funcName.equalsIgnoreCase("group_concat")) {
			if (alias != null) {
				gds = gds.groupConcat(field, alias, separator);
			} else {
				gds = gds.groupConcat(field, null, separator);
			}
		} else if (hint.containsAggFunction(funcName)) {
			if (alias != null) {
				gds = gds.agg(hint.getAggFunction(funcName), field, alias);
			} else {
				// Without an alias, a hint aggregate is named after its input field.
				gds = gds.agg(hint.getAggFunction(funcName), field, field);
			}
		} else {
			throw new AlgoException("Not support aggregate function: " + funcName);
		}

		// Records the output name; an unaliased sum(c) is recorded as "c".
		selects.add(alias == null ? field : alias);
		return gds;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return innerDataSet.getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		// Rows come straight from the chained dataset, so this dataset adds no per-row work of its
		// own.
		return ((AbstractDataSet) innerDataSet).innerIterator();
	}

	@Override
	public void realClose() {
		// The guard covers the case where build did not finish and innerDataSet was never set.
		if (innerDataSet != null) {
			innerDataSet.close();
		}
	}
}
