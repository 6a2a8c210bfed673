/*
 * Wraps a select-list expression in an Alias node so each output column has a name. An expression
 * that is already an Alias passes through, a column reference uses its own alias, and a formula
 * uses its name. An aggregate borrows the alias of the column it aggregates. Any other expression,
 * or an aggregate whose relevant child is not a plain column reference, throws AlgoException with
 * the expression's SQL text.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.AggExpr;
import kd.bos.algo.sql.tree.agg.AggWithIfExpr;
import kd.bos.algo.sql.tree.agg.AggWithPropertyExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.func.FormulaExpr;

/**
 * 列的别名解析。<br>
 * <ul>
 *     <li>聚合的没有alias，就使用本身的字段名作alias。</li>
 *     <li>没有列的，不处理</li>
 * </ul>
 */
public class ColumnAliasTransformer implements Resolver {

    public static final ColumnAliasTransformer instance = new ColumnAliasTransformer();

    /**
     * Format string; %s receives the SQL text of the expression that could not be named.
     */
    private String execeptionMessage = "Alias espected for:%s";

    @Override
    public Expr resolve(Expr expr) {
        // Checked first so an already named expression is never wrapped a second time.
        if (expr instanceof Alias){
            return expr;//不需要改变
        }
        if (expr instanceof ColumnRef){
            return resolveColumnRef((ColumnRef) expr);
        }
        if (expr instanceof AggExpr){
            return  resolveAggExpr((AggExpr) expr);
        }
        if (expr instanceof AggWithPropertyExpr){
            return resolveAggWithPropertyExpr((AggWithPropertyExpr) expr);
        }
        if (expr instanceof AggWithIfExpr) {
            return resolveAggWithIfExpr((AggWithIfExpr) expr);
        }
        if (expr instanceof FormulaExpr) {
            return new Alias(expr.getLocation(), expr, ((FormulaExpr) expr).getName());
        }
        throw AlgoException.create(execeptionMessage, expr.sql());
    }

    public Expr resolveColumnRef(ColumnRef exp){
        return new Alias(exp.getLocation(), exp, exp.getAlias());
    }

    /**
     * Only a direct column child works: SUM(a) is named after a, but SUM(a+b) throws.
     */
    public Expr resolveAggExpr(AggExpr exp) {
        Expr child = exp.getChild();
        if (child instanceof ColumnRef) {
            return new Alias(exp.getLocation(), exp, ((ColumnRef) child).getAlias());
        }
        throw AlgoException.create(execeptionMessage, exp.sql());
    }

    public Expr resolveAggWithPropertyExpr(AggWithPropertyExpr exp) {
        // For this aggregate kind the name comes from the child at index 1, not index 0.
        Expr child = exp.getChild(1);
        if (child instanceof ColumnRef) {
            return new Alias(exp.getLocation(), exp, ((ColumnRef) child).getAlias());
        }
        throw AlgoException.create(execeptionMessage, exp.sql());
    }

    public Expr resolveAggWithIfExpr(AggWithIfExpr exp) {
        // For the conditional aggregate the name comes from the first child.
        Expr child = exp.getChild(0);
        if (child instanceof ColumnRef) {
            return new Alias(exp.getLocation(), exp, ((ColumnRef)child).getAlias());
        }
        throw AlgoException.create(execeptionMessage, exp.sql());
    }
}
