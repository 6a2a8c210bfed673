/*
 * Stand-in for Druid's com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter as the
 * maker patched it: the stock class (an empty adapter) plus visit/endVisit of the maker's KSQLTop
 * node (stubs/), which XDB's merge visitor overrides.
 */
package com.alibaba.druid.sql.dialect.mysql.visitor;

import com.alibaba.druid.sql.ast.KSQLTop;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

public class MySqlASTVisitorAdapter extends SQLASTVisitorAdapter implements MySqlASTVisitor {

	public boolean visit(KSQLTop x) {
		return true;
	}

	public void endVisit(KSQLTop x) {
	}
}
