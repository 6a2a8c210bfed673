package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A name as parsed, not yet bound to a field (or parameter) of a row meta.
 */
public class UnresolvedAttribute extends LeafExpr {

	private final String name;

	public UnresolvedAttribute(Optional<NodeLocation> location, String name) {
		super(location);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public DataType getDataType() {
		return AnyType.instance;
	}

	@Override
	public String sql() {
		return name;
	}

	@Override
	public Calc compile(CompileContext context) {
		throw AlgoException.create("Unresolved field: %s", name);
	}
}
