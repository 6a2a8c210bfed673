/*
 * Routes rows by formatting each date value with a pattern, summing the String hash codes of the
 * results, and taking the absolute value modulo mod. That result picks one of mod tables, whose
 * names TableName derives for indexes 0 to mod-1. The constructor requires mod > 1, and
 * onInitConfig precomputes the table names. getAllShardingTables returns either the tables
 * existing in the database or that fixed list.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;

/**
 * 
 * <h3> 时间哈希取模策略 </h3>
 *
 */
public class DateHashModStrategy extends AbstractShardingStrategy {
    private final int mod;
    private final String dateFormatPattern;
    /**
     * Filled by onInitConfig and returned directly when onlyExists is false.
     */
    private String[] shardingTables;
    
    /**
     * Hash分表策略.
     *
     * @param dateFormatPattern 格式化时间字段的结构
     * @param mod table count. (hash哈希散列数)
     */
    public DateHashModStrategy(String dateFormatPattern, int mod) {
        if (mod <= 1) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb", "DateHashStrategy_0", "Hash mod必须>1."));
        }
        this.mod = mod;
        this.dateFormatPattern = dateFormatPattern;
    }
    
    @Override
    protected void onInitConfig() {
        // 初始化分表结构
        String originalTable = config.getTable();
        this.shardingTables = new String[mod];
        TableName tn = TableName.of(originalTable);
        for (int i=0; i<mod; i++) {
            shardingTables[i] = tn.getShardingTable(i);
        }
    }
    
    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        if (onlyExists) {
            // 查询数据库中已存在的分表
            try {
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return shardingTables;
    }
    
    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        long hashCode = 0;
        SimpleDateFormat sdf = DateUtil.getDateFormat(dateFormatPattern);
        for (int i=0; i<values.length; i++) {
            // Every value is cast to Date, so a value of another type throws ClassCastException.
            // Dates that format to the same string, such as two times in one month with yyyyMM,
            // hash identically.
            String s = sdf.format((Date) values[i]);
            // Summing in a long keeps the total from overflowing int for a few values.
            hashCode += s.hashCode();
        }
        // The result lies in 0 to mod-1; a sum of -7 with mod 4 gives 7 % 4 = 3.
        return new long[] {Math.abs(hashCode)%mod};
    }

    @Override
    protected boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }
}
