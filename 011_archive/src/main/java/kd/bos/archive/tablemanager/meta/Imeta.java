package kd.bos.archive.tablemanager.meta;

import java.sql.SQLException;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * Reads a table's structure and writes the DDL that copies it, for one database type.
 */
public interface Imeta {
    List<Column> queryColumns(DBRoute dbRoute, String table);

    void addColumn(DBRoute dbRoute, String table, Column column);

    String createTableSql(String table, List<Column> columnList);

    PkInfo queryPkInfo(DBRoute dbRoute, String table);

    /**
     * The primary key's name is the source key's name with logicSuffix and strSuffix appended.
     */
    String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix);

    /**
     * The DDL of likeTable's indexes (not its primary key) for table.
     */
    List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String strSuffix, String logicSuffix);

    List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable);

    void dropIndex(DBRoute dbRoute, String table, String index);

    void dropPkIndex(DBRoute dbRoute, String table, String index);

    void addIndex(DBRoute dbRoute, String table, IndexInfo index) throws SQLException;

    void rnameTable(DBRoute dbRoute, String tableName, String backName) throws SQLException;
}
