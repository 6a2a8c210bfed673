/*
 * Picks one of mod tables, named by TableName for indexes 0 to mod-1, from the HashCodeUtil hash
 * of the sharding values modulo mod. When a date pattern is set, each Date is first truncated to
 * the pattern's precision by formatting and reparsing it, then replaced by its epoch milliseconds.
 * Dates inside one pattern period therefore share a table, and non-Date values pass through
 * unchanged. Construction requires mod > 1, and onInitConfig precomputes the table names.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.text.ParseException;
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
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 
 * <h3> 哈希取模策略 </h3>
 *
 */
public class HashModStrategy extends AbstractShardingStrategy {
    private final int mod;
    private final String dateFormatPattern;
    private String[] shardingTables;
    
    /**
     * Hash分表策略.
     *
     * @param mod table count. (hash哈希散列数)
     */
    public HashModStrategy(int mod) {
        // Without a pattern, values are hashed as given and dates keep their full millisecond
        // precision.
        this(mod, null);
    }
    
    public HashModStrategy(int mod, String dateFormatPattern) {
        if (mod <= 1) {
            throw new IllegalArgumentException(
                BosRes.get("bos-xdb", "ModHashStrategy_0", "Hash mod必须>1."));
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
        if (dateFormatPattern != null) {
            // 如果是Date，转为数字用于 hash
            Object[] newValues = new Object[values.length];
            SimpleDateFormat sdf = DateUtil.getDateFormat(dateFormatPattern);
            // Declared outside the loop so the catch block can report the value that failed to
            // parse.
            int i=0;
            try {
                for (; i<values.length; i++) {
                    if (values[i] instanceof java.util.Date) {
                        String s = sdf.format((Date) values[i]);
                        // With yyyyMM, any instant in a month becomes the millis of that month's
                        // start in the formatter's time zone, so all rows of one month share a
                        // hash.
                        newValues[i] = sdf.parse(s).getTime();
                    } else {
                        newValues[i] = values[i];
                    }
                }
            } catch (ParseException e) {
                // Only reachable when the pattern's own output cannot be parsed back by the same
                // formatter.
                throw ExceptionUtil.wrap("Date format error: " + values[i], e);
            }
            return new long[] {HashCodeUtil.getHashCode(newValues)%mod};
        }
        
        // The same modulo applied to the raw values.
        return new long[] {HashCodeUtil.getHashCode(values)%mod};
    }

    @Override
    protected boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }
}
