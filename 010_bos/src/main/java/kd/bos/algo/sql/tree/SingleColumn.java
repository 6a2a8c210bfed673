/*
 * A select-list entry pairing one expression with an optional alias; the expression is its one
 * child, but replaceChild throws, so a rewritten expression cannot be set in place.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * An expression in a select list, with its alias if one is given.
 */
public class SingleColumn extends SelectItem {

	private final Expr expression;
	private final Optional<String> alias;

	public SingleColumn(Optional<NodeLocation> location, Expr expression, Optional<String> alias) {
		super(location);
		this.expression = expression;
		this.alias = alias;
	}

	public Expr getExpression() {
		return expression;
	}

	public Optional<String> getAlias() {
		return alias;
	}

	@Override
	public String sql() {
		// With alias x the text reads e.g. (a + b) AS x; without an alias it is the expression's
		// text alone.
		return alias.isPresent() ? expression.sql() + " AS " + alias.get() : expression.sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return Collections.singletonList(expression);
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
