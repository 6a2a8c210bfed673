/*
 * Expression node for ROUND(value, digits). The left child is declared numeric and the right child
 * integer, and the result takes the left child's type. compile passes both compiled children to a
 * RoundCalc in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RoundCalc;

public class Round extends BinaryExpr {

    public Round(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, NumericType.instance, DataType.IntegerType);
    }

    @Override
    public String sql() {
        return "ROUND("+ joinChildrenSql(children) + ")";
    }

    @Override
    public DataType getDataType() {
        // The result follows the value, so ROUND over a BigDecimal column stays BigDecimal.
        return getLeft().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new RoundCalc(compileChild(context, 0), compileChild(context, 1));
    }
}
