package kd.bos.redis.pool;

import kd.bos.redis.pool.builder.ClusterBuilder;
import kd.bos.redis.pool.builder.SentinelBuilder;
import kd.bos.redis.pool.builder.ShardBuilder;
import kd.bos.redis.pool.builder.StandaloneBuilder;

/**
 * Picks the builder by the url's mode prefix: "cluster:h:p,h:p[/secret]",
 * "sentinel:h:p,h:p[/...]", "shard:h:p,h:p[/secret]"; without a prefix several hosts are shards
 * and one host is a standalone server. The system property redis.serversForCache.ssl=true asks
 * for ssl.
 */
public class Pool0BuilderImpl {

	private static final String CLUSTER = "cluster:";
	private static final String SENTINEL = "sentinel:";
	private static final String SHARD = "shard:";

	private Pool0BuilderImpl() {
	}

	public static Pool0<?> getPool(String url) {
		boolean ssl = Boolean.getBoolean("redis.serversForCache.ssl");
		if (url.startsWith(CLUSTER)) {
			return new ClusterBuilder().build(url.substring(CLUSTER.length()), ssl);
		}
		if (url.startsWith(SENTINEL)) {
			return new SentinelBuilder().build(url.substring(SENTINEL.length()), ssl);
		}
		if (url.startsWith(SHARD)) {
			return new ShardBuilder().build(url.substring(SHARD.length()), ssl);
		}
		int slash = url.indexOf('/');
		String hosts = slash == -1 ? url : url.substring(0, slash);
		if (hosts.contains(",") || hosts.contains(";")) {
			return new ShardBuilder().build(url, ssl);
		}
		return new StandaloneBuilder().build(url, ssl);
	}

}
