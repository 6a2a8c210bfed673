/*
 * Top-level statement node wrapping one query body, which it reports as its single child; the body
 * is fixed at construction and replaceChild throws.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A query statement.
 */
public class Query extends Statement {

	private final QueryBody queryBody;

	public Query(Optional<NodeLocation> location, QueryBody queryBody) {
		super(location);
		this.queryBody = queryBody;
	}

	public QueryBody getQueryBody() {
		return queryBody;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		// singletonList is immutable, so callers of getChildren cannot add to or replace the body
		// through it.
		return Collections.singletonList(queryBody);
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
