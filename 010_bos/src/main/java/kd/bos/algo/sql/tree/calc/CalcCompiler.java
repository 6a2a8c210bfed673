package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.Expr;

/**
 * Compiles resolved expressions into Calcs that interpret the tree over each row.
 */
public class CalcCompiler {

	private CalcCompiler() {
	}

	public static Calc compile(RowMeta rowMeta, Expr expr) {
		return expr.compile(new CompileContext(rowMeta));
	}

	public static Calc[] compile(RowMeta rowMeta, Expr[] exprs) {
		CompileContext context = new CompileContext(rowMeta);
		Calc[] calcs = new Calc[exprs.length];
		for (int i = 0; i < calcs.length; i++) {
			calcs[i] = exprs[i].compile(context);
		}
		return calcs;
	}
}
