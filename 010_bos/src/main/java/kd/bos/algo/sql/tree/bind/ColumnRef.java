package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.LeafExpr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A field bound to its index in a row meta; reads null from a missing row (the unmatched side of
 * an outer join).
 */
public class ColumnRef extends LeafExpr {

	private final int index;
	private final String name;
	private final String alias;
	private final DataType dataType;

	public ColumnRef(Optional<NodeLocation> location, int index, String name, String alias, DataType dataType) {
		super(location);
		this.index = index;
		this.name = name;
		this.alias = alias;
		this.dataType = dataType;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String sql() {
		return alias;
	}

	@Override
	public Calc compile(CompileContext context) {
		return (row, row2) -> row == null ? null : row.get(index);
	}
}
