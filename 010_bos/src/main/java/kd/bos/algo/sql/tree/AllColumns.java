/*
 * Represents the star of a select list as a childless node; it prints as * and visitors reach it
 * only through the generic visitNode fallback.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * * in a select list.
 */
public class AllColumns extends SelectItem {

	public AllColumns(Optional<NodeLocation> location) {
		super(location);
	}

	@Override
	public String sql() {
		return "*";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * Having no children, it rejects every replacement.
	 */
	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
