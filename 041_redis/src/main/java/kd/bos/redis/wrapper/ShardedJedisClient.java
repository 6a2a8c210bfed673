package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.util.Slowlog;

/**
 * JedisClient over a pooled ShardedJedis: a key's command goes to the shard the key hashes to;
 * keys, dbSize, the info and the slow log take in every shard. close() gives it back to its pool.
 */
public class ShardedJedisClient extends AbstractJedisClient<ShardedJedis> implements JedisClient {

    private boolean closed;

    public ShardedJedisClient(ShardedJedis jedis) {
        super(jedis);
    }

    /**
     * Only the first close gives the connection back; a second would close it under its next user.
     */
    @Override
    public void close() {
        CloseableJedisClientManager.remove(this);
        if (!closed) {
            closed = true;
            jedis.close();
        }
    }

    @Override
    public void select(int db) {
        for (Jedis shard : jedis.getAllShards()) {
            shard.select(db);
        }
    }

    @Override
    public List<String> blpop(String key) {
        return jedis.getShard(key).blpop(0, key);
    }

    @Override
    public List<byte[]> blpop(byte[] key) {
        return jedis.getShard(key).blpop(0, key);
    }

    @Override
    public List<String> brpop(String key) {
        return jedis.getShard(key).brpop(0, key);
    }

    @Override
    public List<byte[]> brpop(byte[] key) {
        return jedis.getShard(key).brpop(0, key);
    }

    @Override
    public Object eval(String script, String key, List<String> args) {
        return jedis.getShard(key).eval(script, Collections.singletonList(key), args);
    }

    /**
     * Runs on the shard of the first key; a script with no key runs on the first shard.
     */
    @Override
    public Object eval(String script, int keyCount, String... args) {
        Jedis shard = keyCount > 0 ? jedis.getShard(args[0]) : jedis.getAllShards().iterator().next();
        return shard.eval(script, keyCount, args);
    }

    @Override
    public Set<String> keys(String pattern) {
        Set<String> keys = new HashSet<>();
        for (Jedis shard : jedis.getAllShards()) {
            keys.addAll(shard.keys(pattern));
        }
        return keys;
    }

    @Override
    public Long dbSize() {
        long size = 0;
        for (Jedis shard : jedis.getAllShards()) {
            size += shard.dbSize();
        }
        return size;
    }

    @Override
    public List<Map> getRedisInfo() {
        List<Map> infos = new ArrayList<>();
        for (Jedis shard : jedis.getAllShards()) {
            infos.add(parseInfo(shard.info()));
        }
        return infos;
    }

    @Override
    public List<Slowlog> getLogs(long entries) {
        List<Slowlog> logs = new ArrayList<>();
        for (Jedis shard : jedis.getAllShards()) {
            logs.addAll(shard.slowlogGet(entries));
        }
        return logs;
    }

}
