/*
 * Collects every plain table reference met while walking a MySQL statement, in visiting order. The
 * getter returns the live list, so reusing one instance across statements accumulates entries.
 */
package kd.bos.xdb.sharding.sql.visitor.mysql;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

public class MySqlTableVisitor extends MySqlASTVisitorAdapter implements TableVisitor {
	private List<SQLExprTableSource> list = new ArrayList<>();

	@Override
	public List<SQLExprTableSource> getTableSources() {
		return list;
	}

	@Override
	public boolean visit(SQLExprTableSource x) {
		list.add(x);
		return true;
	}
}
