/*
 * Expression node for PreRowValue(column), which reads a column's value from the previous row. At
 * compile time the child must be a column reference or an unresolved attribute. Its name is looked
 * up in the context's rowMeta2, and the resulting index becomes a RightColumnCalc. Before
 * resolution the type is reported as AnyType.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

/**
 * 获得前一行值。
 */
public class PreRowValueExpr extends UnaryExpr {
    public static final String KEY = "$PreRowValue$";

    public PreRowValueExpr(Expr child, DataType inputType) {
        this(Optional.empty(), child, inputType);
    }

    public PreRowValueExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
        super(location, child, inputType);
    }

    @Override
    public DataType getDataType() {
        // An unresolved child has no usable type yet, so AnyType is reported until resolution
        // replaces it.
        if (getChild() instanceof UnresolvedAttribute) {
            return AnyType.instance;
        } else {

            return getChild().getDataType();
        }
    }

    @Override
    public String sql() {
        return "PreRowValue(" + getChild().sql() + ")";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        Expr child = this.getChild();
        String name;
        if (child instanceof ColumnRef) {
            name = ((ColumnRef) child).getName();
        } else if (child instanceof UnresolvedAttribute) {
            // For an unresolved attribute its SQL text serves as the field name.
            name = ((UnresolvedAttribute) child).sql();
        } else {
            // Any other child, such as an arithmetic expression, cannot be mapped to a single
            // field.
            throw new AlgoException("Not support PreRowValue(" + child + ")");
        }
        // The index comes from rowMeta2, not from the current row's metadata, and RightColumnCalc
        // reads that position.
        int index = context.rowMeta2.getFieldIndex(name);
        return new RightColumnCalc(index);
    }

}
