/*
 * Holds the select list and its DISTINCT flag; the items are its children in list order, so
 * traversals visit them, while replaceChild throws.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

/**
 * The select list, and whether it is DISTINCT.
 */
public class Select extends Node {

	/**
	 * True when the query asked for duplicate result rows to be removed.
	 */
	private final boolean distinct;
	private final List<SelectItem> selectItems;

	public Select(Optional<NodeLocation> location, boolean distinct, List<SelectItem> selectItems) {
		super(location);
		this.distinct = distinct;
		this.selectItems = selectItems;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<SelectItem> getSelectItems() {
		return selectItems;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNode(this, context);
	}

	@Override
	public List<? extends Node> getChildren() {
		return selectItems;
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		throw new UnsupportedOperationException();
	}
}
