/*
 * Bundles the clauses of one SELECT statement: the select list is required and the other clauses
 * are Optional, empty when left out. Only the select list is reported as a child, so a traversal
 * over getChildren reaches the select items but not the WHERE, GROUP BY, HAVING, ORDER BY or LIMIT
 * parts, which are reached only through their getters.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * SELECT ... FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ...; every clause but the select list may be absent.
 */
public class QuerySpecification extends QueryBody {

	private final Select select;
	private final Optional<String> from;
	private final Optional<Expr> where;
	private final Optional<GroupBy> groupBy;
	private final Optional<Expr> having;
	private final Optional<OrderBy> orderBy;
	private final Optional<Limit> limit;

	public QuerySpecification(Optional<NodeLocation> location, Select select, Optional<String> from,
			Optional<Expr> where, Optional<GroupBy> groupBy, Optional<Expr> having, Optional<OrderBy> orderBy,
			Optional<Limit> limit) {
		super(location);
		this.select = select;
		this.from = from;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
	}

	public Select getSelect() {
		return select;
	}

	public Optional<Expr> getWhere() {
		return where;
	}

	public Optional<GroupBy> getGroupBy() {
		return groupBy;
	}

	public Optional<Expr> getHaving() {
		return having;
	}

	public Optional<OrderBy> getOrderBy() {
		return orderBy;
	}

	public Optional<Limit> getLimit() {
		return limit;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return Collections.singletonList(select);
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
