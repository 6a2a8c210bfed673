/*
 * Placeholder for a parsed call that still needs binding: it prints back as name(args) but throws
 * if compiled, so it must be replaced before compilation.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A function call as parsed, not yet bound to the function of its name.
 */
public class UnresolvedFuncall extends Expr {

	private final String name;

	public UnresolvedFuncall(Optional<NodeLocation> location, String name, Expr[] args) {
		// Each argument is expected as AnyType, one entry per argument, since no function
		// signature is known yet.
		super(location, args, repeatDataTypes(DataType.AnyType, args.length));
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public DataType getDataType() {
		return DataType.AnyType;
	}

	@Override
	public String sql() {
		return name + "(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		throw AlgoException.create("Unresolved function: %s", name);
	}
}
