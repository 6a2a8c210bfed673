/*
 * Expression node for the searched CASE form, CASE WHEN cond THEN result ... [ELSE e] END.
 * Children are the when clauses in order, followed by the else expression when one is given.
 * hasElse records which constructor was used, and every index calculation depends on it.
 * getDataType infers the result type from the clauses and caches it. compile splits each clause
 * into a condition and a result Calc and picks the runtime Calc by whether an else branch exists.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSearchWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenSearch extends Expr {

    private CaseWhenClause[] whenClauses;

    private boolean hasElse;

    public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses) {
        // Every child is declared AnyType, one entry per clause.
        super(location, whenClauses, repeatDataTypes(AnyType.instance, whenClauses.length));
        this.whenClauses = whenClauses;
    }

    public CaseWhenSearch(Optional<NodeLocation> location, CaseWhenClause[] whenClauses, Expr elseExpr) {
        // The else expression is appended after the clauses, so it is the last child and the type
        // array has one more entry than there are clauses.
        super(location, concatExprs(whenClauses, elseExpr), repeatDataTypes(AnyType.instance, whenClauses.length + 1));
        this.whenClauses = whenClauses;
        hasElse = true;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCaseWhenSearch(this, context);
    }

    /**
     * Cached result type, filled on the first getDataType call.
     */
    private DataType dataType;

    @Override
    public DataType getDataType() {
        if (dataType == null) {
            dataType = CaseWhenTypes.guessDataType(this, whenClauses, hasElse);
        }
        return dataType;
    }

    @Override
    public String sql() {
        StringBuilder sql = new StringBuilder("CASE ");
        // With an else, the last child is left out of the clause loop; 3 clauses plus else give 4
        // children and length 3.
        int length = hasElse ? children.length - 1 : children.length;
        for (int i = 0; i < length; i++) {
            sql.append(" ").append(children[i].sql());
        }
        if (hasElse) {
            sql.append(" ELSE ").append(children[children.length - 1].sql());
        }
        sql.append(" END");
        return sql.toString();
    }

    public boolean hasElse() {
        return hasElse;
    }

    @Override
    public Calc compile(CompileContext context) {
        // Same split as in sql(): the first length children are cast to CaseWhenClause, and
        // conditionCalcs[i] stays paired with resultCalcs[i].
        int length = hasElse ? children.length - 1 : children.length;
        Calc[] conditionCalcs = new Calc[length];
        Calc[] resultCalcs = new Calc[length];

        for (int i = 0; i < length; i++) {
            CaseWhenClause clause = (CaseWhenClause) children[i];
            conditionCalcs[i] = clause.getConditionExpr().compile(context);
            resultCalcs[i] = clause.getResultExpr().compile(context);
        }
        if (hasElse) {
            Calc elseCalc = children[children.length - 1].compile(context);
            return new CaseWhenSearchWithElseCalc(conditionCalcs, resultCalcs, elseCalc);
        } else {
            return new CaseWhenSearchCalc(conditionCalcs, resultCalcs);
        }
    }

}
