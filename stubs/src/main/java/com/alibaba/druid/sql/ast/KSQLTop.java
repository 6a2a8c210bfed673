/*
 * Stand-in for com.alibaba.druid.sql.ast.KSQLTop, the maker's addition to Druid (the TOP n [OFFSET m]
 * of its KSQL dialect), which no published Druid has. Kept to what XDB's merge visitor calls: the row
 * count and the offset. Visitors that know it (MySqlASTVisitorAdapter in stubs/) get visit/endVisit.
 */
package com.alibaba.druid.sql.ast;

import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/**
 * A KSQL TOP clause: a row count and an optional offset.
 */
public class KSQLTop extends SQLObjectImpl {
	private SQLExpr rowCount;
	private SQLExpr offset;

	public KSQLTop() {
	}

	public KSQLTop(SQLExpr rowCount, SQLExpr offset) {
		setRowCount(rowCount);
		setOffset(offset);
	}

	public SQLExpr getRowCount() {
		return rowCount;
	}

	public void setRowCount(SQLExpr rowCount) {
		if (rowCount != null) {
			rowCount.setParent(this);
		}
		this.rowCount = rowCount;
	}

	public SQLExpr getOffset() {
		return offset;
	}

	public void setOffset(SQLExpr offset) {
		if (offset != null) {
			offset.setParent(this);
		}
		this.offset = offset;
	}

	@Override
	protected void accept0(SQLASTVisitor visitor) {
		if (visitor instanceof MySqlASTVisitorAdapter) {
			MySqlASTVisitorAdapter v = (MySqlASTVisitorAdapter) visitor;
			if (v.visit(this)) {
				acceptChild(visitor, rowCount);
				acceptChild(visitor, offset);
			}
			v.endVisit(this);
		}
	}
}
