/*
 * Wraps the expressions one GROUP BY element groups on; they are its children, so traversals reach
 * them, but replaceChild throws, so rewritten expressions cannot be set in place here.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

/**
 * The expressions a GROUP BY groups on.
 */
public class GroupingElement extends Node {

	private final List<Expr> expressions;

	public GroupingElement(Optional<NodeLocation> location, List<Expr> expressions) {
		super(location);
		this.expressions = expressions;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<Expr> getChildren() {
		return expressions;
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
