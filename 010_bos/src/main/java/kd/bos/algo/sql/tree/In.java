/*
 * Expression node for value IN (list). Child 0 is the tested value and the list items follow it.
 * The node is always boolean, and compile hands all compiled children, value first, to an InCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.InCalc;

public class In extends Expr {

    public In(Optional<NodeLocation> location, Expr value, Expr[] list) {
        // One AnyType slot per child: the value plus each list item.
        super(location, concatExprs(value, list), repeatDataTypes(AnyType.instance, list.length + 1));
    }


    @Override
    public String sql() {
        StringBuilder listSql = new StringBuilder();
        // Starts at 1 to skip the value; a comma goes before every item after the first, giving a
        // IN (1,2,3).
        for (int i = 1; i < children.length; i++) {
            if (i > 1) listSql.append(',');
            listSql.append(children[i].sql());
        }
        return children[0].sql() + " IN (" + listSql + ")";
    }

    @Override
    public DataType getDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitIn(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new InCalc(compileChildren(context));
    }
}
