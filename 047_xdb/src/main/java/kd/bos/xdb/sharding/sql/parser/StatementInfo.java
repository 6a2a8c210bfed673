/*
 * Wraps one parsed Druid statement and classifies its kind by statement class. In a single visitor
 * pass, the constructor collects every table source, join and EXISTS expression the statement
 * contains. Sharding code reads these lists through the getters, and TableInfo lowercases each
 * table name and alias as it is built.
 */
package kd.bos.xdb.sharding.sql.parser;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitor;

import kd.bos.xdb.sharding.sql.StatementType;

/**
 * A parsed statement with what sharding looks at: its kind, its tables, its joins and its EXISTS
 * subqueries.
 */
public final class StatementInfo {
	/**
	 * The lists point into this same AST, so a rewrite of the tree shows through the collected
	 * nodes.
	 */
	private final SQLStatement stmt;
	private final StatementType type;
	private final List<TableInfo> tableInfos = new ArrayList<>(4);
	private final List<SQLJoinTableSource> joinTableInfos = new ArrayList<>(2);
	private final List<SQLExistsExpr> existsExprs = new ArrayList<>(1);

	public StatementInfo(SQLStatement stmt) {
		this.stmt = stmt;
		// The classes are checked in order; a statement of any other class, such as DDL, is other.
		if (stmt instanceof SQLSelectStatement) {
			type = StatementType.select;
		} else if (stmt instanceof SQLInsertStatement) {
			type = StatementType.insert;
		} else if (stmt instanceof SQLUpdateStatement) {
			type = StatementType.update;
		} else if (stmt instanceof SQLDeleteStatement) {
			type = StatementType.delete;
		} else {
			type = StatementType.other;
		}
		// Each visit returns true so the visitor goes on into the node's children. Tables, joins
		// and EXISTS inside subqueries and nested joins are therefore collected too, in visiting
		// order.
		stmt.accept(new AnyDialectVisitor() {
			@Override
			public boolean visit(SQLExprTableSource x) {
				tableInfos.add(new TableInfo(x));
				return true;
			}

			@Override
			public boolean visit(SQLJoinTableSource x) {
				joinTableInfos.add(x);
				return true;
			}

			@Override
			public boolean visit(SQLExistsExpr x) {
				existsExprs.add(x);
				return true;
			}
		});
	}

	/**
	 * A visitor that visits the statements of MySQL and PostgreSQL alike: their own statements take
	 * a visitor of their dialect only.
	 */
	public static class AnyDialectVisitor extends MySqlASTVisitorAdapter implements PGASTVisitor {
	}

	public StatementType getStatementType() {
		return type;
	}

	public SQLStatement getSQLStatement() {
		return stmt;
	}

	/**
	 * The getters return the lists themselves, filled once in the constructor; a caller that
	 * changes one changes what later callers see.
	 */
	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}

	public List<SQLJoinTableSource> getJoinTableInfos() {
		return joinTableInfos;
	}

	public List<SQLExistsExpr> getExistsExprs() {
		return existsExprs;
	}

	@Override
	public String toString() {
		return stmt.toString();
	}
}
