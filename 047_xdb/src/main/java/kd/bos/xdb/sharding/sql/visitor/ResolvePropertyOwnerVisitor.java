/*
 * Sets each qualified column's owner to the alias of the table source it resolved to. If there is
 * no such alias, the resolved object's string form is used; unresolved columns are left unchanged.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

public class ResolvePropertyOwnerVisitor extends SQLASTVisitorAdapter {
	@Override
	public boolean visit(SQLPropertyExpr expr) {
		String alias = null;

		SQLObject owner = expr.getResolvedOwnerObject();
		if (owner == null) {
			return true;
		}
		if (owner instanceof SQLTableSource) {
			alias = ((SQLTableSource) owner).getAlias();
		}

		if (alias == null) {
			alias = expr.getResolvedOwnerObject().toString();
		}

		expr.setOwner(alias);
		return true;
	}
}
