/*
 * Maps a date sharding value to a numeric table index by formatting the date with a pattern and
 * parsing the digits as a long. Subclasses may convert the raw value through getDateObj and may
 * replace calcIndex. onInitConfig rejects any setup with more than one sharding field.
 * shardingIndex turns KSQL time strings into dates and widens strict lt/gt bounds into le/ge on an
 * edge date. It then returns one index for eq/in_range, or filters the tables already in the
 * database by comparing their indexes.
 */
package kd.bos.xdb.sharding.strategy.date;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.sharding.strategy.map.DateTimeEdge;
import kd.bos.xdb.util.DateUtil;

public abstract class BaseDateStrategy extends AbstractShardingStrategy {
    
    /**
     * Must format to digits only, because calcIndex parses the result with Long.parseLong and any
     * other character throws NumberFormatException; yyyyMM yields a six-digit year-and-month
     * number.
     */
    protected final String dateFormatPattern;

    /**
     * 日期分表策略.
     *
     * @param dateFormatPattern
     *            example: yyyyMM, 格式化结果须为纯数字
     */
    public BaseDateStrategy(String dateFormatPattern) {
        Objects.requireNonNull(dateFormatPattern);
        this.dateFormatPattern = dateFormatPattern;
    }
    
    @Override
    protected void onInitConfig() {
        String[] shardingFields = config.getShardingFields();
        // singleShardingField is an inherited flag; the message lists every configured field so
        // the rejected setup can be identified.
        if (!singleShardingField) {
            throw new IllegalArgumentException("XDB only support one sharding field on Date or IDSequence type: "
                + Arrays.asList(shardingFields));
        }
    }
    
    @Override
    public boolean notValueExcludeSharding() {
        return true;
    }

    protected long calcIndex(Object value) {
        // A null date maps to index 0, which shardingIndex then uses like any other index.
        if (value == null) {
            return 0;
        }
        // The cast requires the value to already be a Date, so subclasses that accept other types
        // must convert them in getDateObj first.
        return Long.parseLong(DateUtil.getDateFormat(dateFormatPattern).format((Date)value));
    }

    protected Object getDateObj(Object value) {
        return value;
    }

    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        FilterType ft = filterTypes[0];
        // Overwrites values[0] in the caller's array. A string that is not a KSQL time pattern
        // stays a String, and the cast below throws ClassCastException unless an overriding
        // getDateObj converts it.
        if (values[0] instanceof String) {
            // ksql时间表达式匹配
            KSQLTimePatternFormatter ksqlTimePatternFormatter = new KSQLTimePatternFormatter((String) values[0]);
            values[0] = ksqlTimePatternFormatter.isKSQLTimePattern() ? ksqlTimePatternFormatter.getKSQLTimePatternToDate() : values[0];
        }
        Date dt = (Date)getDateObj(values[0]);
        
        if (dt != null) {
            // Strict bounds become inclusive ones on the date from DateTimeEdge.before/after, so
            // the table filter below only has to handle le/ge comparisons.
            if (ft == FilterType.lt || ft == FilterType.gt) {
                if (ft == FilterType.lt) {
                    ft = FilterType.le;
                    dt = DateTimeEdge.before(dt);
                } else {
                    ft = FilterType.ge;
                    dt = DateTimeEdge.after(dt);
                }
            }
        }
        long index = calcIndex(dt);
        // eq and in_range hit exactly one table; every other filter compares index against the
        // existing tables through FilterTypeUtil.
        if (ft == FilterType.eq || ft == FilterType.in_range) {
            return new long[] {index};
        }
        return FilterTypeUtil.filterShardingTable(getAllShardingTablesUseHintContext(true), ft, index, true);
    }
    
    @Override
    protected boolean isExplicitFilter(FilterType filterType) {
        // in and not-equal are absent, so they are not treated as explicit filters here.
        return filterType == FilterType.eq
            || filterType == FilterType.gt
            || filterType == FilterType.ge
            || filterType == FilterType.lt
            || filterType == FilterType.le
            || filterType == FilterType.between_and
            || filterType == FilterType.like;
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        // 动态分表都需要使用数据库查询已存在的表
        try {
            // onlyExists is ignored: the table list always comes from the table manager, because
            // date tables are created on demand.
            return XDBConfig.getTableManager().getShardingTable(config.getTable());
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
