/*
 * Holds one sort key with its direction and renders it back to SQL; visitors reach it only through
 * the generic visitNode hook.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One ORDER BY item: an expression and its direction.
 */
public class SortItem extends Node {

	private final Expr sortKey;
	private final boolean ascending;

	public SortItem(Optional<NodeLocation> location, Expr sortKey, boolean ascending) {
		super(location);
		this.sortKey = sortKey;
		this.ascending = ascending;
	}

	public Expr getSortKey() {
		return sortKey;
	}

	public String sql() {
		// The direction is always spelled out, so an ascending key prints as "amount ASC" rather
		// than bare "amount".
		return sortKey.sql() + (ascending ? " ASC" : " DESC");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return Collections.singletonList(sortKey);
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
