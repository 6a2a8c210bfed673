/*
 * Expression node for the simple CASE form, CASE value WHEN x THEN result ... [ELSE e] END. Child
 * 0 is the value expression, children 1 to n are the when clauses, and the else expression, when
 * present, is the last child. hasElse records whether the else exists and drives all index math.
 * compile builds a Calc for the value, one condition and result pair per clause, and the else
 * branch when there is one.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class CaseWhenSimple extends Expr {

    private CaseWhenClause[] whenClauses;

    private boolean hasElse;

    public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr, CaseWhenClause[] whenClauses) {
        // One AnyType entry for the value plus one per clause.
        super(location, concatExprs(valueExpr, whenClauses), repeatDataTypes(AnyType.instance, whenClauses.length + 1));
        this.whenClauses = whenClauses;
    }

    public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr, CaseWhenClause[] whenClauses, Expr elseExpr) {
        // Two extra entries: the value at the front and the else at the end.
        super(location, concatExprs(valueExpr, whenClauses, elseExpr), repeatDataTypes(AnyType.instance, whenClauses.length + 2));
        this.whenClauses = whenClauses;
        hasElse = true;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitCaseWhenSimple(this, context);
    }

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
        sql.append(children[0].sql());
        // Subtracts the value child, and the else child when present; a value, 2 clauses and an
        // else give 4 children, length 2, and clauses at indexes 1 and 2.
        int length = hasElse ? children.length - 2 : children.length - 1;
        for (int i = 0; i < length; i++) {
            sql.append(" ").append(children[i + 1].sql());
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
        int length = hasElse ? children.length - 2 : children.length - 1;
        Calc[] conditionCalcs = new Calc[length];
        Calc[] resultCalcs = new Calc[length];

        // The value is compiled once, apart from the clauses, and handed to the runtime Calc
        // alongside them.
        Calc valueCalc = children[0].compile(context);
        for (int i = 0; i < length; i++) {
            // Offset by one to skip the value child at index 0.
            CaseWhenClause clause = (CaseWhenClause) children[i + 1];
            conditionCalcs[i] = clause.getConditionExpr().compile(context);
            resultCalcs[i] = clause.getResultExpr().compile(context);
        }
        if (hasElse) {
            Calc elseCalc = children[children.length - 1].compile(context);
            return new CaseWhenSimpleWithElseCalc(valueCalc, conditionCalcs, resultCalcs, elseCalc);
        } else {
            return new CaseWhenSimpleCalc(valueCalc, conditionCalcs, resultCalcs);
        }
    }

}
