package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Table operations used by archiving. Every method may throw SQLException from the database behind
 * the given route.
 */
public interface TableManager {

    /**
     * Always returns the single shared TableManagerImpl instance.
     */
    static TableManager get() {
        return TableManagerImpl.instance;
    }

    boolean existTable(DBRoute route, String table) throws SQLException;

    /**
     * 创建Tran表或Moving表
     *
     * @param route  数据库路由
     * @param table  表名
     * @param tran   true: 创建tran表，false: 创建moving表
     * @param suffix 表后缀 $a1 或 $am1
     * @return 创建的表名
     */
    String createTranMvTable(DBRoute route, String table, boolean tran, long suffix, PkTypeEnum pkTypeEnum) throws SQLException;

    /**
     * 创建Tran表
     *
     * @param route  数据库路由
     * @param table  表名
     * @param suffix 表后缀
     * @return 创建的表名
     */
    String createTranTable(DBRoute route, String table, long suffix, String logicSuffix) throws SQLException;

    /**
     * 创建跨库关联表
     *
     * @param srcRoute 左表所在库
     * @param dstRoute 右表所在库
     * @param leftTable 左表表名
     * @param rightTable 右表表名
     * @param suffix 右表的表名后缀
     */
    void createCrossTable(DBRoute srcRoute, DBRoute dstRoute, String leftTable, String rightTable, String suffix) throws SQLException;

    List<Column> getColumns(DBRoute route, String table) throws SQLException;

    PkInfo getPkInfo(DBRoute route, String table) throws SQLException;

    List<IndexInfo> getIndexInfos(DBRoute route, String table) throws SQLException;

    void createPkIndex(DBRoute route, String tran, PkInfo pkInfo, long suffix, String logicSuffix) throws SQLException;

    void dropPkIndex(DBRoute route, String tran, String pkName) throws SQLException;

    void dropColumn(DBRoute route, String table, String columnName) throws SQLException;

    void addColumn(DBRoute route, String table, Column column) throws SQLException;

    void dropIndex(DBRoute route, String table, String indexName) throws SQLException;

    void addIndex(DBRoute route, String table, IndexInfo indexInfo) throws SQLException;

    void dropTable(DBRoute route, String table) throws SQLException;

    void createTableNameMapTable(DBRoute route, String table) throws SQLException;

    /**
     * 备份表
     * @param route 路由
     * @param sourceTable 源表名
     * @param targetTable 目标表名
     */
    void backTable(DBRoute route, String sourceTable, String targetTable) throws SQLException;

    /**
     * Same as the five-argument form with an empty partType.
     */
    default void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String partColumn) throws SQLException {
        copyStructureTable(route, newTableName, likeTableName, partColumn, "");
    }

    void copyStructureTable(DBRoute route, String newTableName, String likeTableName, String partColumn, String partType) throws SQLException;

    /**
     * 得到一个所有归档操作都使用的表名
     */
    String interceptOriTable(String table);
}
