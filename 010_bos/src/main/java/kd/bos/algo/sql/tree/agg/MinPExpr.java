package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * MINP(x, p): p of the row with the least x.
 */
public class MinPExpr extends AggWithPropertyExpr {

	public MinPExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr) {
		super(location, expr, propertyExpr, "MINP");
	}
}
