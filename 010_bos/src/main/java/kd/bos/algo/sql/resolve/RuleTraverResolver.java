/*
 * Second-pass rewrite applied node by node through the TraverResolver traversal. An Add whose left
 * or right operand has a string data type becomes a StringAdd with the same operands and location,
 * and every other node is returned unchanged.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.StringAdd;

/**
 * 规则解析器,用来二次解析 1. String加法的表达式会改成StringAdd算子
 *
 */
public class RuleTraverResolver extends TraverResolver {

    public static final RuleTraverResolver instance = new RuleTraverResolver();

    @Override
    public Expr resolveSelf(Expr expr) {
        if (expr instanceof Add) {
            DataType datatype1 = expr.getChild(0).getDataType();
            DataType datatype2 = expr.getChild(1).getDataType();
            // One string side is enough, so 'a' + 1 turns into string concatenation rather than
            // numeric addition.
            if (datatype1 instanceof StringType || datatype2 instanceof StringType) {
                return new StringAdd(expr.getLocation(), expr.getChild(0), expr.getChild(1));
            }
        }

        return expr;
    }
}
