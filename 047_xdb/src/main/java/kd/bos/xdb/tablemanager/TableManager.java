package kd.bos.xdb.tablemanager;

import java.sql.SQLException;

import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;

/**
 * 表管理器
 *
 */
public interface TableManager {
    /**
     * 是否存在指定的表
     *
     * @param tableName 表名称
     * @return true-存在表
     */
    boolean existTable(String tableName) throws SQLException;

    /**
     * Used by LongValueStrategy to list the sharding tables of a configured table.
     */
    String[] getShardingTable(String tableName) throws SQLException;

    /**
     * 获取指定表的所有变更中的表。
     *
     * @param tableName 指定表名
     * @return 变更中的表的集合。如果不存在变更，返回长度为0的数组
     */
    String[] getMovingTable(String tableName) throws SQLException;

    /**
     * 根据原表表名创建分表
     * @param tableName --原始表名
     * @param shardingIndex --分表序号
     * @return 返回创建后新建的分表名称
     */
    String createShardingTable(String tableName, long shardingIndex) throws SQLException;

    String createMapTable(String tableName) throws SQLException;

    String createPKTable(String tableName, PkTypeEnum pkType, DataRowsRange dataRowsRange, IndexDefine[] indexDefines) throws SQLException;

    /**
     * 创建迁移表
     * @param tableName --原始表名
     * @param shardingIndex --分表序号
     * @param pkType --主键类型
     */
    String createMovingTable(String tableName, long shardingIndex, PkTypeEnum pkType) throws SQLException;

    /**
     * Copies the original table into a snapshot and a prototype, and returns the prototype name.
     */
    String createPrototypeTable(String tableName) throws SQLException;
    
    /**
     * isOriSnap chooses the snapshot as the source, otherwise the prototype. Returns the original
     * table name.
     */
    String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException;

    /**
     * The notifier may be left unset, and AbstractTableManager then skips creation notices.
     */
    void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier);
    
    /**
     * 设置每个表的当前递增版本对象
     */
    void setTableVersionUpdator(TableVersionUpdator tableVersionUpdator);
    
    /**
     * 获得每个表的当前递增版本对象
     */
    TableVersionUpdator getTableVersionUpdator();
    
    /**
     * 清除表缓存
     * @param tableName 表名称
     */
    void clearCahce(String tableName);

    /**
     * 添加指定表到缓存中。
     * 
     * @param specificTableName 要添加到缓存的表
     */
    void add2Cahce(String specificTableName);

    /**
     * 从缓存中删除指定表。
     * 
     * @param specificTableName 要从缓存删除的表
     */
    void removeCahce(String specificTableName);
}
