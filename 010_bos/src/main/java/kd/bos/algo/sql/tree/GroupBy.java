/*
 * Holds the grouping elements of a GROUP BY clause; getChildren returns the stored list itself for
 * traversal, while replaceChild throws, so resolvers cannot rewrite an element through this node.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

/**
 * A GROUP BY clause.
 */
public class GroupBy extends Node {

	private final List<GroupingElement> groupingElements;

	public GroupBy(Optional<NodeLocation> location, List<GroupingElement> groupingElements) {
		super(location);
		this.groupingElements = groupingElements;
	}

	public List<GroupingElement> getGroupingElements() {
		return groupingElements;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return groupingElements;
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
