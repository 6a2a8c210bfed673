/*
 * Carries sharding hint conditions for one table on the current thread and turns them into the
 * shard indexes a query should hit. Conditions are grouped by field at construction. set()
 * installs a context and remembers the previous thread context as its parent, and close() puts the
 * parent back, so nested contexts in try-with-resources unwind correctly. tryShardingIndex builds
 * a "select 1 from <hintTable> where ..." SQL from the conditions, routes it through the sharding
 * engine and reads the shard numbers out of the routed SQL. toShardingHintString and
 * fromShardingHintString carry a context inside a SQL comment, while a barrier context has no
 * conditions and always skips hinting.
 */
package kd.bos.xdb.hint;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.SQLUtil;

public final class ShardingHintContext implements AutoCloseable {

    /**
     * A serialized hint is prefix + table, then an optional ":batch_sharding", then ":" and a JSON
     * array of HintCondition.toJson strings, then suffix; a barrier has no JSON part.
     */
    private static final String prefix = "/*XDB:SHARDING:";
    private static final String table_barrier = "table_barrier";
    private static final String batch_sharding = "batch_sharding";
    private static final String suffix = "*/";
    final static char encode_delim = ':';

    /**
     * One current context per thread; earlier contexts are reached through the parent field, not
     * through a stack.
     */
    private static final ThreadLocal<ShardingHintContext> th = ThreadLocals.create();

    /**
     * 屏障上下文：不带提示条件，始终跳过提示。
     */
    private final boolean barrier;
    /**
     * Lowercased table the hint targets; the reserved name table_barrier marks a barrier.
     */
    private final String hintTable;
    private boolean batchSharding;
    /**
     * Conditions keyed by lowercased field; a repeated field keeps every condition, and all of
     * them are ANDed in the exercise SQL. Null for a barrier.
     */
    private final Map<String, List<HintCondition>> cmap;
    /**
     * Exercise SQL per queried table config; conditions never change after construction, so each
     * entry is built once per context.
     */
    private final transient Map<ShardingConfig, SQLInfo> exerciseShardingSQLCache;
    private transient boolean prepareShardingIndex;

    @Deprecated
    public static ShardingHintContext create(String hintTable, ShardingHintCondition... hintConditions) {
        // Deprecated path: the subclass array is copied into a plain HintCondition array, and null
        // or empty input gives a context with no conditions.
        if (hintConditions == null || hintConditions.length == 0) return create(hintTable, (HintCondition[]) null);
        HintCondition[] hs = new HintCondition[hintConditions.length];
        System.arraycopy(hintConditions, 0, hs, 0, hs.length);
        return create(hintTable, hs);
    }

    @Deprecated
    public static ShardingHintContext createAndSet(String hintTable, ShardingHintCondition... hintConditions) {
        ShardingHintContext ctx = create(hintTable, hintConditions);
        ctx.set();
        return ctx;
    }

    public static ShardingHintContext create(String hintTable, HintCondition... hintConditions) {
        return new ShardingHintContext(hintTable, hintConditions);
    }

    public static ShardingHintContext createAndSet(String hintTable, HintCondition... hintConditions) {
        ShardingHintContext ctx = new ShardingHintContext(hintTable, hintConditions);
        ctx.set();
        return ctx;
    }

    /**
     * 创建屏障上下文。
     */
    public static ShardingHintContext createBarrier() {
        // An ordinary context under the reserved table name, which the constructor detects.
        return create(table_barrier, (HintCondition[]) null);
    }

    /**
     * 创建屏障上下文并设置为当前线程上下文。
     */
    public static ShardingHintContext createBarrierAndSet() {
        return createAndSet(table_barrier, (HintCondition[]) null);
    }

    public static ShardingHintContext get() {
        return th.get();
    }

    /**
     * Decides whether a hint for groupHintTable may open inside the current one. With no current
     * context anything is allowed. Otherwise an unconfigured table is refused, a main table or the
     * same table is allowed, a table in the current main table's group is refused, and when the
     * current hint is on a child table any table whose parent chain reaches it is refused.
     */
    public static boolean canHintNestedIfExistsGroupHintTable(String groupHintTable) {
        ShardingHintContext ctx = th.get();
        if (ctx != null) {
            // 说明已经有分库分表提示上下文，是否能在内部再加提示需要具体分析
            groupHintTable = groupHintTable.toLowerCase();
            ShardingConfig shardingConfig = XDBConfig.getShardingConfigProvider().getConfig(groupHintTable);
            if (shardingConfig == null) return false; // 没有配置
            if (shardingConfig instanceof MainTableConfig) return true; // 主表可以嵌套提示
            if (ctx.hintTable.equals(groupHintTable)) return true; // 相同分组表提示可以嵌套
            ShardingConfig ctxShardingConfig = XDBConfig.getShardingConfigProvider().getConfig(ctx.hintTable);
            if (ctxShardingConfig instanceof MainTableConfig) {
                // 上下文提示为主表时，属于该主表分组的表不能再嵌套提示
                if (((MainTableConfig) ctxShardingConfig).getGroupTables().contains(groupHintTable)) return false;
                return true;
            }
            // 下面都是上下文提示为子表情况，那么只有哪些与上下文提示有父子关系的分组提示之外的组可以提示
            while (shardingConfig instanceof ChildrenTableConfig) {
                shardingConfig = ((ChildrenTableConfig) shardingConfig).getParent();
                if (shardingConfig == ctxShardingConfig || shardingConfig.getTable().equals(ctx.hintTable)) return false;
            }
        }
        return true;
    }

    @Deprecated
    public final static class ShardingHintCondition extends HintCondition {
        public ShardingHintCondition(String field, FilterType filterType, Object value) {
            super(field, filterType, value);
        }
    }

    /**
     * Barrier detection uses the lowercased name, so "TABLE_BARRIER" also gives a barrier; a
     * barrier has no condition map or cache, so code that uses cmap checks barrier first.
     */
    private ShardingHintContext(String hintTable, HintCondition... cs) {
        this.hintTable = hintTable.toLowerCase();
        this.barrier = table_barrier.equals(this.hintTable);
        if (barrier) {
            this.cmap = null;
            this.exerciseShardingSQLCache = null;
        } else {
            this.cmap = new HashMap<>();
            this.exerciseShardingSQLCache = new HashMap<>();
            // Null conditions leave the map empty, and an empty map makes tryShardingIndex return
            // null.
            if (cs != null) {
                for (HintCondition c : cs) {
                    List<HintCondition> list = cmap.get(c.field);
                    if (list == null) {
                        list = new ArrayList<>();
                        cmap.put(c.field, list);
                    }
                    list.add(c);
                }
            }
        }
    }

    /**
     * Pair with close() on the same thread: the previous context becomes parent here, and close
     * puts it back.
     */
    public void set() {
        this.parent = th.get();
        th.set(this);
    }

    public ShardingHintContext prepareShardingIndex() {
        prepareShardingIndex = true;
        return this;
    }

    public boolean isPrepareShardingIndex() {
        return prepareShardingIndex;
    }

    public boolean isBarrier() {
        return barrier;
    }

    private transient boolean skipHint;

    public boolean isSkipHint() {
        // A barrier always reports skipping, whatever was passed to setSkipHint.
        return skipHint || barrier;
    }

    public void setSkipHint(boolean skipHint) {
        this.skipHint = skipHint;
    }

    public boolean isBatchShardingEnabled() {
        return batchSharding;
    }

    public void setBatchShardingEnabled(boolean batchSharding) {
        this.batchSharding = batchSharding;
    }

    /**
     * When true (the default), the first non-null index array is reused for every later
     * tryShardingIndex call on this context, whatever config that call passes.
     */
    private transient boolean cacheHintShardingIndex = true;

    public ShardingHintContext cacheHintShardingIndex(boolean cacheHintShardingIndex) {
        this.cacheHintShardingIndex = cacheHintShardingIndex;
        return this;
    }

    /**
     * True when table is the hint table itself or any ancestor in its chain of child table configs
     * is; a child of a child of the hint table matches.
     */
    public boolean isHintForTable(String table) {
        table = table.toLowerCase();
        if (hintTable.equals(table)) return true;
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
        while (config instanceof ChildrenTableConfig) {
            config = ((ChildrenTableConfig) config).getParent();
            if (config.getTable().equals(hintTable)) return true;
        }
        return false;
    }

    private transient long[] cacheRet;
    private transient String shardingHint;
    private transient boolean usingHint;
    private transient ShardingHintContext parent;

    /**
     * Returns null when hinting does not apply: barrier, skip set, a computation already running,
     * no conditions, or a main table group that lacks the hint table. A child config is first
     * walked up to its main table config.
     */
    public long[] tryShardingIndex(ShardingConfig config) {
        if (!barrier && !skipHint && !usingHint && !cmap.isEmpty()) {
            while (config instanceof ChildrenTableConfig) config = ((ChildrenTableConfig) config).getParent();
            if (!((MainTableConfig) config).getGroupTables().contains(hintTable)) return null;
            if (cacheHintShardingIndex) {
                // A null result is not cached, so it is computed again on the next call.
                if (cacheRet == null) {
                    // usingHint stays raised during doShardingIndex, so a call back into this
                    // method while the exercise SQL is being sharded returns null instead of
                    // recursing; finally clears it even when sharding throws.
                    usingHint = true;
                    try {
                        cacheRet = doShardingIndex(config);
                    } finally {
                        usingHint = false;
                    }
                }
                return cacheRet;
            } else {
                usingHint = true;
                try {
                    return doShardingIndex(config);
                } finally {
                    usingHint = false;
                }
            }
        }
        return null;
    }

    /**
     * Picks a sharding config whose fields all have conditions, builds and caches the exercise SQL
     * for it, shards that SQL and returns the shard indexes found, or null if no config fits.
     */
    private long[] doShardingIndex(ShardingConfig config) {
        // 根据分库分表提示条件提取索引
        ShardingConfig hintConfig;
        {
            hintConfig = XDBConfig.getShardingConfigProvider().getConfig(hintTable);
            if (!isMatchFields(hintConfig)) {
                // 尝试使用水平分表创建条件集进行提示
                boolean fit = false;
                // Falls back to the spare creation strategies' configs in order and takes the
                // first one whose sharding fields are all covered by the conditions.
                for (ShardingStrategy ss : ((AbstractShardingStrategy) hintConfig.getShardingStrategy()).getCreateSpareStrategies()) {
                    if (isMatchFields(ss.getConfig())) {
                        hintConfig = ss.getConfig();
                        // 匹配备用水平分表表达式，所以使用备用水平分表的提示配置就能进行计算命中的索引
                        fit = true;
                        break;
                    }
                }
                if (!fit) return null;
            }
        }
        // The cache key is the queried config, not hintConfig, so the SQL for a given query table
        // is built once.
        SQLInfo exerciseSI = exerciseShardingSQLCache.get(config);
        if (exerciseSI == null) {
            StringBuilder exerciseShardingSQL = new StringBuilder(128);
            exerciseShardingSQL.append("select 1 from ").append(hintTable).append(" where ");
            String[] shardingFields = hintConfig.getShardingFields();
            int n = shardingFields.length;
            List<Object> params = new ArrayList<>(n);
            boolean firstCondition = true;
            for (int i = 0; i < n; i++) {
                String field = shardingFields[i];
                // cmap.get cannot return null here, because isMatchFields checked every sharding
                // field of hintConfig.
                for (HintCondition c : cmap.get(field)) {
                    FilterType ft = c.filterType;
                    Object value = c.value;
                    if (value == null)
                        throw new UnsupportedOperationException("Sharding hint field value can not be null: " + field);
                    // Collections and other iterables become Object arrays so the range cases
                    // below can read them through java.lang.reflect.Array.
                    if (value instanceof Collection) {
                        value = ((Collection<?>) value).toArray();
                    } else if (value instanceof Iterable) {
                        List<Object> list = new ArrayList<>();
                        Iterator<?> iter = ((Iterable<?>) value).iterator();
                        while(iter.hasNext()) list.add(iter.next());
                        value = (list.toArray());
                    }
                    // A scalar given to in or not in is treated as a single value, so "in 5"
                    // becomes "= 5".
                    if ((ft == FilterType.in_range || ft == FilterType.not_in_range) && !value.getClass().isArray()) {
                        if (ft == FilterType.in_range) ft = FilterType.eq;
                        else ft = FilterType.not_eq;
                    }
                    // Conditions are joined with and, both across fields and within a repeated
                    // field.
                    if (!firstCondition) exerciseShardingSQL.append(" and ");
                    firstCondition = false;
                    switch (ft) {
                        case eq:
                        case ge:
                        case gt:
                        case le:
                        case like:
                        case lt:
                        case not_eq:
                        case not_like:
                            exerciseShardingSQL.append(field).append(ft.getCP()).append('?');
                            params.add(value);
                            break;
                        // between expects an array whose first two elements are the bounds; [1,
                        // 10] gives "field between ? and ?" with params 1 and 10.
                        case between_and:
                            exerciseShardingSQL.append(field).append(" between ? and ?");
                            params.add(Array.get(value, 0));
                            params.add(Array.get(value, 1));
                            break;
                        case not_between_and:
                            exerciseShardingSQL.append(field).append(" not between ? and ?");
                            params.add(Array.get(value, 0));
                            params.add(Array.get(value, 1));
                            break;
                        case in_range: {
                            int len = Array.getLength(value);
                            // An empty in list matches nothing and is written as 1!=1 so the where
                            // clause stays valid.
                            if (len == 0) exerciseShardingSQL.append("1!=1");
                            else {
                                // A single value uses "=?" rather than an in list of one.
                                if (len == 1) {
                                    exerciseShardingSQL.append(field).append("=?");
                                    params.add(Array.get(value, 0));
                                } else {
                                    exerciseShardingSQL.append(SQLUtil.inSQL(field, len));
                                    for (int j = 0; j < len; j++) params.add(Array.get(value, j));
                                }
                            }
                            break;
                        }
                        case not_in_range: {
                            int len = Array.getLength(value);
                            // An empty not in list excludes nothing, so it is written as 1=1.
                            if (len == 0) exerciseShardingSQL.append("1=1");
                            else {
                                if (len == 1) {
                                    exerciseShardingSQL.append(field).append("!=?");
                                    params.add(Array.get(value, 0));
                                } else {
                                    exerciseShardingSQL.append(SQLUtil.notInSQL(field, len));
                                    for (int j = 0; j < len; j++) params.add(Array.get(value, j));
                                }
                            }
                            break;
                        }
                        default:
                            throw new UnsupportedOperationException("Not support sharding hint comparator: " + ft);
                    }
                }
            }
            exerciseSI = new SQLInfo(exerciseShardingSQL.toString(), params.toArray(), false);
            exerciseShardingSQLCache.put(config, exerciseSI);
        }
        // 对提示构造的虚拟SQL进行计算命中索引
        ShardingEngine engine = ShardingEngineFactory.get();
        // The engine routes the exercise SQL like a real query, and each routed SQLInfo names one
        // shard.
        ShardingResult sr = engine.sharding(exerciseSI.getSql(), exerciseSI.getParams());
        List<Long> indexies = new ArrayList<>(sr.getSQLInfos().length);
        StringBuilder sb = new StringBuilder(8);
        // The index is the run of digits right after the first '$' in each routed SQL, so a SQL
        // containing "t_x$12 where" yields 12; a SQL with no '$' is scanned from its start, and a
        // leading letter adds nothing.
        for (SQLInfo si : sr.getSQLInfos()) {
            String s = si.getSql();
            s = s.substring(s.indexOf('$') + 1);
            for (char ch : s.toCharArray()) {
                if (Character.isDigit(ch)) sb.append(ch);
                else break;
            }
            if (sb.length() > 0) {
                indexies.add(Long.parseLong(sb.toString()));
                // The buffer is shared across routed SQLs, so it is cleared after each number.
                sb.setLength(0);
            }
        }
        return ArrayUtil.toArray(indexies);
    }

    /**
     * True only when every sharding field of config has at least one condition; condition fields
     * beyond those are ignored.
     */
    private boolean isMatchFields(ShardingConfig config) {
        String[] shardingFields = config.getShardingFields();
        for (String f : shardingFields) {
            if (!cmap.containsKey(f)) return false;
        }
        return true;
    }

    @Override
    public void close() {
        // Restores the context that was current when set() ran, or clears the thread slot when
        // there was none.
        if (this.parent != null) {
            th.set(parent);
        } else {
            th.remove();
        }
    }

    @Override
    public String toString() {
        String s = toShardingHintString();
        // Display text is cut to 512 characters plus "..."; toShardingHintString gives the full
        // text.
        if (s.length() > 512) s = s.substring(0, 512) + "...";
        return s;
    }

    public String toShardingHintString() {
        // Built once and cached, so a batchSharding change after the first call does not show up
        // here.
        if (shardingHint == null) {
            String batchMark = batchSharding ? (':' + batch_sharding) : "";
            if (barrier) shardingHint = prefix + hintTable + batchMark + suffix;
            else {
                List<String> fields = new ArrayList<>(cmap.size());
                for (List<HintCondition> cs : cmap.values()) {
                    for (HintCondition c : cs) fields.add(c.toJson());
                }
                shardingHint = prefix + hintTable + batchMark + encode_delim + JSON.toJSONString(fields) + suffix;
            }
        }
        return shardingHint;
    }

    public static ShardingHintContext fromShardingHintString(String shardingHint) {
        // Returns null for text that is not a hint comment; malformed content inside a hint
        // comment is wrapped in an exception that quotes the hint.
        if (!shardingHint.startsWith(prefix) || !shardingHint.endsWith(suffix)) return null;
        try {
            String content = shardingHint.substring(prefix.length(), shardingHint.length() - suffix.length());
            int p = content.indexOf(encode_delim);
            // The table is everything before the first colon; with no colon the whole content is
            // the table, as in a plain barrier.
            String hintTable = p == -1 ? content : content.substring(0, p);
            content = content.substring(p + 1);
            boolean batchSharding = false;
            // Strips an optional batch_sharding marker together with the colon after it; Math.min
            // keeps a barrier that ends with the marker from reading past the end.
            if (content.startsWith(batch_sharding)) {
                batchSharding = true;
                content = content.substring(Math.min(batch_sharding.length() + 1, content.length()));
            }
            // A barrier ignores any JSON part and keeps only the batch flag.
            if (table_barrier.equals(hintTable)) {
                ShardingHintContext ctx = createBarrier();
                ctx.setBatchShardingEnabled(batchSharding);
                return ctx;
            }
            // Each array element is one HintCondition.toJson string, and the conditions are
            // restored in array order.
            JSONArray array = JSON.parseArray(content);
            int n = array.size();
            HintCondition[] cs = new HintCondition[n];
            for (int i = 0; i < n; i++) {
                cs[i] = HintCondition.fromJson(array.getString(i));
            }
            ShardingHintContext ctx = create(hintTable, cs);
            ctx.setBatchShardingEnabled(batchSharding);
            return ctx;
        } catch (Exception e) {
            throw ExceptionUtil.wrap("Incorrect sharding hint: " + shardingHint, e);
        }
    }
}
