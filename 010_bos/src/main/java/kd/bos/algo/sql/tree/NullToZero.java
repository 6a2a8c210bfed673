/*
 * Expression node rendered as NullToZero(expr). It compiles into a NullToZeroCalc that gets the
 * type recorded from the child and the compiled child. The input slot is declared numeric.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NullToZeroCalc;

public class NullToZero extends UnaryExpr {

    private DataType dataType;

    public NullToZero(Optional<NodeLocation> location, Expr child) {
        super(location, child, NumericType.instance);
        // Captured from the child at construction; replacing the child later does not update it.
        this.dataType = child.getDataType();
    }

    @Override
    public String sql() {
        return "NullToZero(" + getChild().sql() + ")";
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NullToZeroCalc(dataType, compileChild(context, 0));
    }
}
