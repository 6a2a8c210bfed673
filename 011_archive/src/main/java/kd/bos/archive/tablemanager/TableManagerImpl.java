/*
 * Creates, alters and drops the tables archiving works with. The DDL text comes from the route's
 * Imeta, obtained through MetaFactory, and the names come from ArchiveName using the source table
 * and a numeric suffix. Each create goes through createIfAbsent. createIfAbsent holds
 * ArchiveLockCreateCall's lock on the table name while it checks and creates, so callers racing
 * for the same name create the table once. A copy makes the columns first, then the primary key,
 * and for a cross-route copy the indexes. The remaining methods pass straight through to Imeta or
 * to plain DDL.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * The tables archiving makes and reads, through the route's Imeta. Tables are created under a
 * distributed lock per table name, and only when still absent.
 */
final class TableManagerImpl implements TableManager {

    /**
     * Singleton; the private constructor keeps it the only instance.
     */
    static final TableManagerImpl instance = new TableManagerImpl();

    private TableManagerImpl() {
    }

    /**
     * Raw DDL written in this class passes through ArchiveUtil.wrapSQL here; DDL run by Imeta
     * methods does not go through this helper.
     */
    private static void execute(DBRoute route, String sql) {
        DB.execute(route, ArchiveUtil.wrapSQL(sql, true, true));
    }

    @Override
    public boolean existTable(DBRoute route, String table) {
        return DB.exitsTable(route, table);
    }

    /**
     * The pk middle table (suffix $am): fid and findex, and for a child table (tran false) the main
     * bill's pk fbillid; fid is its primary key.
     */
    @Override
    public String createTranMvTable(DBRoute route, String table, boolean tran, long suffix, PkTypeEnum pkTypeEnum) {
        String pkmTable = ArchiveName.of(table).getArchivePkmTable(suffix);
        // pk_string gives varchar(100) and every other key type gives bigint; fbillid takes the
        // same type. For example, a string key with tran false gives "(fid varchar(100) NOT NULL,
        // findex bigint, fbillid varchar(100), PRIMARY KEY (fid))".
        String pkType = pkTypeEnum == PkTypeEnum.pk_string ? "varchar(100)" : "bigint";
        StringBuilder sql = new StringBuilder(128).append("CREATE TABLE ").append(pkmTable).append("(fid ").append(pkType)
                .append(" NOT NULL, findex bigint");
        if (!tran) {
            sql.append(", fbillid ").append(pkType);
        }
        sql.append(", PRIMARY KEY (fid))");
        // The name is returned whether the table was made now or existed already; an existing
        // table's columns are not compared.
        createIfAbsent(route, pkmTable, () -> execute(route, sql.toString()));
        return pkmTable;
    }

    /**
     * The transfer table (suffix $a): the table's columns and primary key, taken from the logic table
     * (table plus logicSuffix) where the route holds that one instead (an archive database).
     */
    @Override
    public String createTranTable(DBRoute route, String table, long suffix, String logicSuffix) {
        String tranTable = ArchiveName.of(table).getArchiveTranTable(suffix);
        createIfAbsent(route, tranTable, () -> {
            Imeta meta = MetaFactory.getMeta(route);
            // The real table is used when this route has it; otherwise the logic table name (table
            // plus logicSuffix) is used.
            String like = existTable(route, table) ? table : table + logicSuffix;
            execute(route, meta.createTableSql(tranTable, meta.queryColumns(route, like)));
            PkInfo pkInfo = meta.queryPkInfo(route, like);
            // A primary key is added only when the source has key columns; otherwise the copy has
            // no key.
            if (!pkInfo.getColumnNameList().isEmpty()) {
                execute(route, meta.createPkIndexSql(tranTable, pkInfo, ArchiveName.getArchiveIndexSuffix(suffix), logicSuffix));
            }
        });
        return tranTable;
    }

    /**
     * rightTable in dstRoute gets leftTable's (in srcRoute) columns, primary key and indexes; the key
     * and index names take the logic suffix.
     */
    @Override
    public void createCrossTable(DBRoute srcRoute, DBRoute dstRoute, String leftTable, String rightTable, String suffix) {
        createIfAbsent(dstRoute, rightTable, () -> {
            Imeta srcMeta = MetaFactory.getMeta(srcRoute);
            Imeta dstMeta = MetaFactory.getMeta(dstRoute);
            // The index suffix comes from blank_suffix, while the suffix parameter goes to Imeta
            // as the logic suffix.
            String indexSuffix = ArchiveName.getArchiveIndexSuffix(ArchiveName.blank_suffix);
            execute(dstRoute, dstMeta.createTableSql(rightTable, srcMeta.queryColumns(srcRoute, leftTable)));
            PkInfo pkInfo = srcMeta.queryPkInfo(srcRoute, leftTable);
            if (!pkInfo.getColumnNameList().isEmpty()) {
                execute(dstRoute, dstMeta.createPkIndexSql(rightTable, pkInfo, indexSuffix, suffix));
            }
            // The index SQL is generated from the source route's metadata but run on the
            // destination route; an entry with no SQL is skipped.
            for (CreateIndexSqlInfo info : srcMeta.createIndexSql(srcRoute, rightTable, leftTable, pkInfo, indexSuffix, suffix)) {
                if (info.getCreateIndexSql() != null) {
                    execute(dstRoute, info.getCreateIndexSql());
                }
            }
        });
    }

    /**
     * The existence check runs inside the lock, so two callers with the same name cannot both see
     * the table as absent. The key is only the name, so the same name on different routes shares
     * one lock.
     */
    private void createIfAbsent(DBRoute route, String table, Runnable create) {
        ArchiveLockCreateCall.lockAndCall(table, () -> {
            if (!existTable(route, table)) {
                create.run();
            }
        });
    }

    @Override
    public List<Column> getColumns(DBRoute route, String table) {
        return MetaFactory.getMeta(route).queryColumns(route, table);
    }

    @Override
    public PkInfo getPkInfo(DBRoute route, String table) {
        return MetaFactory.getMeta(route).queryPkInfo(route, table);
    }

    @Override
    public List<IndexInfo> getIndexInfos(DBRoute route, String table) {
        return MetaFactory.getMeta(route).queryIndexInfos(route, table);
    }

    @Override
    public void createPkIndex(DBRoute route, String tran, PkInfo pkInfo, long suffix, String logicSuffix) {
        execute(route, MetaFactory.getMeta(route).createPkIndexSql(tran, pkInfo, ArchiveName.getArchiveIndexSuffix(suffix), logicSuffix));
    }

    @Override
    public void dropPkIndex(DBRoute route, String tran, String pkName) {
        MetaFactory.getMeta(route).dropPkIndex(route, tran, pkName);
    }

    @Override
    public void dropColumn(DBRoute route, String table, String columnName) {
        // The table and column names are put into the SQL text as given.
        execute(route, "alter table " + table + " drop column " + columnName);
    }

    @Override
    public void addColumn(DBRoute route, String table, Column column) {
        MetaFactory.getMeta(route).addColumn(route, table, column);
    }

    @Override
    public void dropIndex(DBRoute route, String table, String indexName) {
        MetaFactory.getMeta(route).dropIndex(route, table, indexName);
    }

    @Override
    public void addIndex(DBRoute route, String table, IndexInfo indexInfo) throws SQLException {
        MetaFactory.getMeta(route).addIndex(route, table, indexInfo);
    }

    @Override
    public void dropTable(DBRoute route, String table) {
        // Dropping a table that does not exist does nothing.
        if (existTable(route, table)) {
            execute(route, "drop table " + table);
        }
    }

    /**
     * The map of kept temporary tables ($amap): task, original name and kept name.
     */
    @Override
    public void createTableNameMapTable(DBRoute route, String table) {
        // The map table's name comes from ArchiveName; its columns are the id, the task, the
        // original name and the kept name.
        String mapTable = ArchiveName.of(table).getArchiveTableNameMapTable();
        createIfAbsent(route, mapTable, () -> execute(route, "CREATE TABLE " + mapTable
                + "(fid bigint NOT NULL, ftaskid bigint, ftable_name varchar(255), fmap_name varchar(255), PRIMARY KEY (fid))"));
    }

    @Override
    public void backTable(DBRoute route, String sourceTable, String targetTable) throws SQLException {
        // Renames sourceTable to targetTable through the route's Imeta.
        MetaFactory.getMeta(route).rnameTable(route, sourceTable, targetTable);
    }

    /**
     * newTableName gets likeTableName's columns and primary key in the same database (no
     * partitioning is applied).
     */
    @Override
    public void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String partColumn, String partType) {
        createIfAbsent(route, newTableName, () -> {
            Imeta meta = MetaFactory.getMeta(route);
            execute(route, meta.createTableSql(newTableName, meta.queryColumns(route, likeTableName)));
            PkInfo pkInfo = meta.queryPkInfo(route, likeTableName);
            if (!pkInfo.getColumnNameList().isEmpty()) {
                // The key index takes the zero_suffix index suffix and an empty logic suffix.
                execute(route, meta.createPkIndexSql(newTableName, pkInfo,
                        ArchiveName.getArchiveIndexSuffix(ArchiveName.zero_suffix), ""));
            }
        });
    }

    @Override
    public String interceptOriTable(String table) {
        // Strips the wrapping that ArchiveUtil adds to table names and lower-cases the result, so
        // the same table compares equal in any case.
        return ArchiveUtil.unWrapSQLTableName(table).toLowerCase();
    }
}
