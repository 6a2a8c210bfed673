package kd.bos.xdb.sharding.strategy;

/**
 * A strategy that takes all values of a LIKE or IN condition in one shardingIndex call.
 */
public interface SupportBatchLikeSharding {
}
