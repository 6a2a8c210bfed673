/*
 * Expression node for a conversion function written as name(expr), such as int(x) or string(x).
 * The function name, matched without regard to case, fixes the target type at construction, and an
 * unknown name throws there. compile wraps the compiled child in a CastCalc to that type. accept
 * returns null without calling the visitor.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CastCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class ConstantTypeFun extends UnaryExpr {
    /**
     * 函数名
     */
    private String funcName;

    /**
     * Set by initTargetType in the constructor and never null once construction succeeds.
     */
    private DataType targetType;

    public ConstantTypeFun(String funcName, Optional<NodeLocation> location, Expr child) {
        super(location, child, AnyType.instance);
        this.funcName = funcName;
        initTargetType(funcName);
    }

    @Override
    public String sql() {
        // The name is kept as written, so INT(x) renders as INT(x).
        return funcName + "(" + getChild().sql() + ")";
    }

    @Override
    public DataType getDataType() {
        return targetType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new CastCalc(compileChild(context, 0), targetType);
    }

    private void initTargetType(String funcName) {
        // Lower-cased before matching, so "Integer", "INT" and "int" all give IntegerType.
        switch (funcName.toLowerCase()) {
            case "int":
            case "integer":
                targetType = DataType.IntegerType;
                return;
            case "long":
                targetType = DataType.LongType;
                return;
            case "decimal":
            case "bigdecimal":
                targetType = DataType.BigDecimalType;
                return;
            case "bool":
            case "boolean":
                targetType = DataType.BooleanType;
                return;
            case "string":
                targetType = DataType.StringType;
                return;
        }

        // Reached only when no case returned, for example for "double", which this switch does not
        // accept.
        throw AlgoException.create("This function not support: %s", funcName);
    }
}
