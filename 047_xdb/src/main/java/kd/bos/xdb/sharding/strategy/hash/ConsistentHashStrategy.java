/*
 * Routes rows by hashing the sharding values and finding the hash in an ascending list of segment
 * upper bounds. The nested builder collects bound-to-index pairs in a TreeMap, and build() only
 * wraps it. onInitConfig calls init to flatten the map into parallel sorted arrays and to derive
 * one table name per segment. shardingIndex scans those arrays for the first bound above the hash,
 * so config initialization must run before any routing.
 */
package kd.bos.xdb.sharding.strategy.hash;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.HashCodeUtil;

/**
 * 
 * <h3> Consistent Hash strategy </h3>
 * hash值按段上界升序匹配，落入第一个上界大于hash值的段对应的分表；
 * 超出最后一个上界时使用最后一段的分表。
 *
 */
public class ConsistentHashStrategy extends AbstractShardingStrategy {
    /**
     * One name per segment, in the same order as the builder's indexes; segments sharing an index
     * produce repeated names.
     */
    private String[] shardingTables;
    
    /**
     * hash值分段后按照区间连接的hash数组
     *
     */
    public static class ConsistentHashStrategyBuilder {
        public static ConsistentHashStrategyBuilder create() {
            return new ConsistentHashStrategyBuilder();
        }
        
        /**
         * <hash段上界, 分表索引>
         */
        private Map<Integer, Long> shardingIndexMap = new TreeMap<Integer, Long>();
        /**
         * Ascending upper bounds taken from the TreeMap key order; indexes holds the table index
         * of the segment at the same position.
         */
        private int[] segs;
        private long[] indexes;
        private long lastIndex;
        
        private ConsistentHashStrategyBuilder() {
        }
        
        /**
         * 片段，前一段上界 <= hash < hashCode 时落到 shardingIndex
         * 
         * @param hashCode 段上界
         * @param shardingIndex 分表索引
         * @return
         */
        public ConsistentHashStrategyBuilder seg(int hashCode, long shardingIndex) {
            // Calling again with the same bound replaces the earlier index, so each bound keeps
            // only its last mapping.
            shardingIndexMap.put(hashCode, shardingIndex);
            return this;
        }
        
        /**
         * 一般做法，最大范围拆分为 N 片
         */
        public ConsistentHashStrategyBuilder batchSplitMaxSeg(int segCount, long fromShardingIndex) {
            // With segCount 4, interval = 2147483647/4 = 536870911, so the bounds are 536870911,
            // 1073741822, 1610612733 and 2147483644, with indexes fromShardingIndex to
            // fromShardingIndex+3. Negative hashes land in the first segment. segCount 0 throws
            // ArithmeticException.
            int interval = Integer.MAX_VALUE / segCount;
            for (int i=0; i<segCount; i++) {
                shardingIndexMap.put(interval*(i+1), fromShardingIndex+i);
            }
            return this;
        }
        
        public ConsistentHashStrategy build() {
            return new ConsistentHashStrategy(this);
        }
        
        private void init() {
            Set<Integer> keySet = shardingIndexMap.keySet();
            // Counts distinct bounds, so repeated seg calls with one hashCode still fail this
            // check.
            if (keySet.size() < 2) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "ConsistentHashStrategy_0", "一致性哈希段须设置2或以上。"));
            }
            segs = new int[keySet.size()];
            indexes = new long[keySet.size()];
            int i = 0;
            // Iterating the TreeMap key set yields ascending bounds, which the linear search in
            // shardingIndex relies on.
            for (Iterator<Integer> iter = keySet.iterator(); iter.hasNext();) {
                segs[i] = iter.next().intValue();
                indexes[i] = shardingIndexMap.get(segs[i]);
                i++;
            }
            // Hashes at or above the largest bound fall into the last segment's table instead of
            // wrapping around to the first.
            lastIndex = indexes[indexes.length-1];
        }
        
        private long shardingIndex(int hashCode) {
            // With bounds [100, 200], hash 150 gives indexes[1], -5 gives indexes[0], and 250
            // matches no bound and gets lastIndex.
            for (int i=0; i<segs.length; i++) {
                if (hashCode < segs[i]) {
                    return indexes[i];
                }
            }
            return lastIndex;
        }
    }
    
    private ConsistentHashStrategyBuilder cs;
    private ConsistentHashStrategy(ConsistentHashStrategyBuilder cs) {
        this.cs = cs;
    }

    @Override
    protected void onInitConfig() {
        // Builds the lookup arrays on the builder itself, so the strategy cannot route until its
        // config has been initialized.
        cs.init();
        
        // 初始化分表结构
        String originalTable = config.getTable();
        this.shardingTables = new String[cs.indexes.length];
        TableName tn = TableName.of(originalTable);
        for (int i=0; i<shardingTables.length; i++) {
            shardingTables[i] = tn.getShardingTable(cs.indexes[i]);
        }
    }

    @Override
    public String[] getAllShardingTables(boolean onlyExists) {
        // When true, returns the sharding tables that actually exist in the database rather than
        // every configured segment.
        if (onlyExists) {
            // 查询数据库中已存在的分表
            try {
                return XDBConfig.getTableManager().getShardingTable(config.getTable());
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        // Returns the field array itself, not a copy.
        return shardingTables;
    }
    
    @Override
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        // filterTypes is not consulted; every call yields exactly one index from the combined hash
        // of all values.
        int hashCode = HashCodeUtil.getHashCode(values);
        return new long[] {cs.shardingIndex(hashCode)};
    }

    @Override
    protected boolean isExplicitFilter(FilterType filterType) {
        return FilterTypeUtil.isExplicit(filterType);
    }
}
