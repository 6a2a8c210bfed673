/*
 * Holds the offset and row count of a LIMIT clause as plain ints, stored as given; being
 * childless, it offers traversals no children and rejects replaceChild.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * LIMIT [start,] length: the rows from start (0 first) on, at most length of them.
 */
public class Limit extends Node {

	private final int start;
	private final int length;

	public Limit(Optional<NodeLocation> location, int start, int length) {
		super(location);
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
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
