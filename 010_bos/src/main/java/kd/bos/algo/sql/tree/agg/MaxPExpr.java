package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * MAXP(x, p): p of the row with the greatest x.
 */
public class MaxPExpr extends AggWithPropertyExpr {

	public MaxPExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr) {
		super(location, expr, propertyExpr, "MAXP");
	}
}
