/*
 * Base for select-list entries, each of which supplies its SQL text, also used as toString; by
 * default an entry has no children and refuses replacement, and subclasses may override both.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * One item of a select list.
 */
public abstract class SelectItem extends Node {

	protected SelectItem(Optional<NodeLocation> location) {
		super(location);
	}

	public abstract String sql();

	@Override
	public String toString() {
		return sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
