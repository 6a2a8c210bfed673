/*
 * Holds the sort items of an ORDER BY clause, exposed as its children for traversal; the list is
 * kept as passed and replaceChild throws, so items cannot be swapped through this node.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

/**
 * An ORDER BY clause.
 */
public class OrderBy extends Node {

	private final List<SortItem> sortItems;

	public OrderBy(Optional<NodeLocation> location, List<SortItem> sortItems) {
		super(location);
		this.sortItems = sortItems;
	}

	public List<SortItem> getSortItems() {
		return sortItems;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return sortItems;
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
