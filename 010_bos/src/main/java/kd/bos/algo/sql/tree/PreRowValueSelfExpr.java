/*
 * Leaf expression rendered as PreRowValue() that compiles into a RightColumnCalc at a field index
 * set from outside. Its type is always AnyType.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

/**
 * 获得前一行值。
 */
public class PreRowValueSelfExpr extends LeafExpr {
    public static final String KEY = "$PreRowValue$";

    /**
     * Defaults to 0; setFieldIndex must be called before compile to read any other column.
     */
    private int fieldIndex;

    public PreRowValueSelfExpr() {
        super(Optional.empty());
    }

    @Override
    public DataType getDataType() {
        return AnyType.instance;
    }

    @Override
    public String sql() {
        return "PreRowValue()";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    public void setFieldName(String field) {

    }

    @Override
    public Calc compile(CompileContext context) {
        return new RightColumnCalc(fieldIndex);
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }
}
