package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * Where a node stands in the parsed text (line and column from 1), with the node's own text when
 * the parser kept it.
 */
public final class NodeLocation {

	public static final Optional<NodeLocation> FIRST_OPTIONAL = Optional.of(new NodeLocation(1, 1));

	private final int line;
	private final int column;
	private final String text;

	public NodeLocation(int line, int column) {
		this(line, column, null);
	}

	public NodeLocation(int line, int column, String text) {
		this.line = line;
		this.column = column;
		this.text = text;
	}

	public int getColumn() {
		return column;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return line + ":" + column;
	}
}
