/*
 * Rewrites table references in a parsed SQL statement. For each table source, it appends the
 * configured suffix to the table's simple name and looks up an archive config under that name.
 * When a config is found, the reference is replaced with that config's logic table. Returning true
 * lets the visitor go on into child nodes.
 */
package kd.bos.db.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * 模板逻辑表替换成实际逻辑表
 */
public class LogicArchiveTableVisitor extends SQLASTVisitorAdapter {
    private final String tableSuffix;

    public LogicArchiveTableVisitor(String tableSuffix) {
        this.tableSuffix = tableSuffix;
    }


    @Override
    public boolean visit(SQLExprTableSource x) {
        String tableName = x.getName().getSimpleName() + this.tableSuffix;
        ArchiveConfig config = DBArchiveManager.get().getArchiveConfigProvider().getConfig(tableName);
        if (config != null) {
            x.setExpr(config.getLogicTable());
        }
        return true;
    }
}
