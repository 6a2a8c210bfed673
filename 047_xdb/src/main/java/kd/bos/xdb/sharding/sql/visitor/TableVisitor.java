/*
 * Interface of a visitor that gathers the table sources of an AST; create returns the
 * MySQL-dialect implementation whatever the statement's dialect.
 */
package kd.bos.xdb.sharding.sql.visitor;

import java.util.List;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;

/**
 * Collects the tables an AST names.
 */
public interface TableVisitor extends SQLASTVisitor {

	static TableVisitor create() {
		return new MySqlTableVisitor();
	}

	List<SQLExprTableSource> getTableSources();
}
