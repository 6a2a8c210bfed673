package kd.bos.archive.framework.plugin;

import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Archives a table that has no entity: the table, its key, its database and the condition
 * (a SQL condition with its parameters) its rows to archive meet.
 */
public interface TableArchivePlugin extends ArchivePlugin {
    String getTableName();

    String getPKFieldName();

    DBRoute fromDBRoute();

    SqlBuilder getCondition();
}
