/*
 * Expression node for CAST(expr as type). The target type is fixed at construction and becomes the
 * node's data type; a Double target is replaced by BigDecimal. compile wraps the compiled child in
 * a CastCalc. It skips the wrapper only when the child already has that type and is not a compiled
 * CASE expression.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchWithElseCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleWithElseCalc;
import kd.bos.algo.sql.tree.calc.CastCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Cast extends UnaryExpr {

    private DataType dataType;

    public Cast(Optional<NodeLocation> location, Expr child, DataType dataType) {
        super(location, child, AnyType.instance);
        // A cast to Double becomes a cast to BigDecimal, so CAST(x as double) reports BigDecimal.
        if (dataType.equals(DataType.DoubleType)){
            dataType = DataType.BigDecimalType;
        }
        this.dataType = dataType;
    }

    @Override
    public String sql() {
        // The source text held by the location is preferred; the rebuilt CAST text is used only
        // when there is none.
        if (location.isPresent() && location.get().getText() != null){
            return location.get().getText();
        }
        return "CAST(" + getChild().sql() + " as " + dataType.getName() + ")";
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCast(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        Calc child = compileChild(context, 0);
        // A compiled CASE expression always gets a CastCalc, even when its inferred type already
        // equals the target.
        if (child instanceof CaseWhenSearchCalc
                || child instanceof CaseWhenSearchWithElseCalc
                || child instanceof CaseWhenSimpleCalc
                || child instanceof CaseWhenSimpleWithElseCalc){
            return new CastCalc(child, dataType);
        }
        // Identity comparison: when the child already has the target type, the child Calc is
        // returned without a wrapper.
        if (getChild(0).getDataType() == dataType){
            return child;
        }
        return new CastCalc(child, dataType);
    }
}
