/*
 * Reads columns and indexes of a table from MySQL's information_schema and builds or runs the DDL
 * that recreates them on another table. queryIndexInfos is the single index reader: queryPkInfo
 * keeps the entry named PRIMARY, and createIndexSql keeps the others under new names. Column
 * definitions from queryColumns go through getColumnDesc, for both createTableSql and addColumn.
 * The class has no instance state, so the one shared instance serves all routes.
 */
package kd.bos.archive.tablemanager.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * MySQL (and MariaDB) implementation of the table metadata operations, over information_schema of
 * the route's current database. The data type is the full column type (varchar(100),
 * decimal(19,6)), so it goes into DDL as it is.
 */
public final class MySQLMetaImpl extends MetaAbs {

    public static final MySQLMetaImpl instance = new MySQLMetaImpl();

    private static final String PRIMARY = "PRIMARY";

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // database() limits the lookup to the route's current schema. Ordering by ordinal_position
        // keeps the source column order, which createTableSql reproduces.
        String sql = "select column_name,column_type,is_nullable,column_default,ordinal_position from information_schema.columns"
                + " where table_schema = database() and table_name = ? order by ordinal_position";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{table}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            while (rs.next()) {
                Column column = new Column();
                column.setColumnName(rs.getString(1));
                column.setDataType(rs.getString(2));
                // is_nullable holds YES or NO, so any other text is treated as NOT NULL.
                column.setNullable("YES".equals(rs.getString(3)));
                String dataDefault = rs.getString(4);
                // MariaDB gives the literal NULL for a column without default.
                column.setDataDefault("NULL".equals(dataDefault) ? null : dataDefault);
                column.setColumnId(rs.getInt(5));
                columnList.add(column);
            }
            return columnList;
        });
    }

    @Override
    public void addColumn(DBRoute dbRoute, String table, Column column) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " add " + getColumnDesc(column), true, true));
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        // The statement contains only column definitions, with no key or index. Those come from
        // createPkIndexSql and createIndexSql. Example: columns fid bigint not null and fname
        // varchar(50) nullable with default a give "CREATE TABLE t(fid bigint NOT NULL,fname
        // varchar(50) NULL DEFAULT 'a')".
        StringBuilder sql = new StringBuilder(1024).append("CREATE TABLE ").append(table).append("(");
        for (int i = 0; i < columnList.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(getColumnDesc(columnList.get(i)));
        }
        return sql.append(")").toString();
    }

    private String getColumnDesc(Column column) {
        StringBuilder desc = new StringBuilder(64).append(column.getColumnName()).append(' ').append(column.getDataType());
        desc.append(column.isNullable() ? " NULL" : " NOT NULL");
        Object dataDefault = column.getDataDefault();
        // A null or empty default adds no DEFAULT clause, so the new column has MySQL's implicit
        // default.
        if (dataDefault != null && dataDefault.toString().length() > 0) {
            desc.append(" DEFAULT ").append(defaultLiteral(String.valueOf(column.getDataType()), dataDefault.toString()));
        }
        return desc.toString();
    }

    /**
     * Quotes a default only for character, text, enum, set, date and time types. Numeric defaults,
     * values that already start with a quote, and CURRENT_TIMESTAMP or NOW( expressions pass
     * through unchanged. Example: varchar with O'Neil becomes 'O''Neil', and datetime
     * CURRENT_TIMESTAMP stays bare. Embedded quotes are doubled so the literal remains one string.
     */
    private static String defaultLiteral(String dataType, String value) {
        String type = dataType.toLowerCase(Locale.ROOT);
        String upper = value.toUpperCase(Locale.ROOT);
        boolean quotable = type.contains("char") || type.contains("text") || type.startsWith("enum") || type.startsWith("set")
                || type.startsWith("date") || type.startsWith("time");
        if (!quotable || value.startsWith("'") || upper.startsWith("CURRENT_TIMESTAMP") || upper.startsWith("NOW(")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    @Override
    public PkInfo queryPkInfo(DBRoute dbRoute, String table) {
        PkInfo pkInfo = new PkInfo();
        // If the table has no primary key, the result keeps a null name and an empty column list.
        for (IndexInfo info : queryIndexInfos(dbRoute, table)) {
            if (PRIMARY.equals(info.getIndexName())) {
                pkInfo.setIndexName(PRIMARY);
                pkInfo.getColumnNameList().addAll(info.getColumnNameList());
            }
        }
        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        // No key name is written because MySQL names every primary key PRIMARY. Key columns are
        // listed without DESC.
        StringBuilder sql = new StringBuilder(128).append("ALTER TABLE ").append(table).append(" ADD PRIMARY KEY(");
        appendColumns(sql, pkInfo.getColumnNameList(), false);
        return sql.append(")").toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(DBRoute dbRoute, String table, String likeTable, PkInfo pkInfo, String strSuffix, String logicSuffix) {
        List<CreateIndexSqlInfo> ret = new ArrayList<>();
        for (IndexInfo info : queryIndexInfos(dbRoute, likeTable)) {
            // The primary key is built by createPkIndexSql, so it is skipped here.
            if (PRIMARY.equals(info.getIndexName())) {
                continue;
            }
            CreateIndexSqlInfo sqlInfo = new CreateIndexSqlInfo();
            // Each copied index gets a name derived from the source index name and both suffixes.
            // This keeps it distinct from the source table's index of the same name.
            String indexName = ArchiveName.of(info.getIndexName()).getArchiveIndex(strSuffix, logicSuffix);
            sqlInfo.setIndexName(indexName);
            sqlInfo.setCreateIndexSql(createIndexSql(table, indexName, info));
            ret.add(sqlInfo);
        }
        return ret;
    }

    private static String createIndexSql(String table, String indexName, IndexInfo info) {
        // Example: a unique index on fa ascending and fb descending gives "CREATE UNIQUE INDEX idx
        // ON t(fa,fb DESC)".
        StringBuilder sql = new StringBuilder(128).append("CREATE ").append(info.isUnique() ? "UNIQUE " : "")
                .append("INDEX ").append(indexName).append(" ON ").append(table).append("(");
        appendColumns(sql, info.getColumnNameList(), true);
        return sql.append(")").toString();
    }

    /**
     * When withOrder is true, the IndexColumnString form carries DESC where needed. When it is
     * false, only bare names are written, as the primary key statement needs.
     */
    private static void appendColumns(StringBuilder sql, List<IndexColumnString> columns, boolean withOrder) {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(withOrder ? columns.get(i).toString() : columns.get(i).getColumn());
        }
    }

    /**
     * All indexes of the table, the primary key (named PRIMARY) included.
     */
    @Override
    public List<IndexInfo> queryIndexInfos(DBRoute dbRoute, String likeTable) {
        // statistics holds one row per index column. Ordering by index_name and then seq_in_index
        // delivers each index's columns together and in key order, so appending them one by one
        // rebuilds each key correctly.
        String sql = "select index_name,non_unique,column_name,collation from information_schema.statistics"
                + " where table_schema = database() and table_name = ? order by index_name,seq_in_index";
        return DB.query(dbRoute, ArchiveUtil.wrapSQL(sql, true, true), new Object[]{likeTable}, rs -> {
            // A LinkedHashMap groups the rows by index name and keeps the first-seen order, which
            // is alphabetical by name.
            Map<String, IndexInfo> map = new LinkedHashMap<>();
            while (rs.next()) {
                String name = rs.getString(1);
                IndexInfo info = map.get(name);
                if (info == null) {
                    info = new IndexInfo();
                    info.setIndexName(name);
                    // non_unique is 0 for unique indexes. The value is read only from an index's
                    // first row, since it is the same on every row of that index.
                    info.setUnique(rs.getInt(2) == 0);
                    map.put(name, info);
                }
                // Only collation D marks a descending column. A or null is treated as ascending.
                info.addIndexColumn(new IndexColumnString(rs.getString(3), !"D".equals(rs.getString(4))));
            }
            for (IndexInfo info : map.values()) {
                // The stored DDL names the source table and the index's own name.
                info.setCreateIndexSql(createIndexSql(likeTable, info.getIndexName(), info));
            }
            return new ArrayList<>(map.values());
        });
    }

    @Override
    public void dropIndex(DBRoute dbRoute, String table, String index) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("drop index " + index + " on " + table, true, true));
    }

    @Override
    public void dropPkIndex(DBRoute dbRoute, String table, String index) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("alter table " + table + " drop primary key", true, true));
    }

    @Override
    public void addIndex(DBRoute dbRoute, String table, IndexInfo index) {
        // Recreates the index on the given table under the IndexInfo's own name, using the same
        // statement builder as createIndexSql.
        DB.execute(dbRoute, ArchiveUtil.wrapSQL(createIndexSql(table, index.getIndexName(), index), true, true));
    }

    @Override
    public void rnameTable(DBRoute dbRoute, String tableName, String backName) {
        DB.execute(dbRoute, ArchiveUtil.wrapSQL("rename table " + tableName + " to " + backName, true, true));
    }
}
