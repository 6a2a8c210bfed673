package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Slowlog;

/**
 * JedisClient over one pooled Jedis connection (standalone and sentinel deployments); close()
 * gives the connection back to its pool.
 */
public class CommonJedisClient extends AbstractJedisClient<Jedis> implements JedisClient {

    private boolean closed;

    public CommonJedisClient(Jedis jedis) {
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
        jedis.select(db);
    }

    /**
     * The one-key blocking pops wait without a time limit.
     */
    @Override
    public List<String> blpop(String key) {
        return jedis.blpop(0, key);
    }

    @Override
    public List<byte[]> blpop(byte[] key) {
        return jedis.blpop(0, key);
    }

    @Override
    public List<String> brpop(String key) {
        return jedis.brpop(0, key);
    }

    @Override
    public List<byte[]> brpop(byte[] key) {
        return jedis.brpop(0, key);
    }

    @Override
    public Object eval(String script, String key, List<String> args) {
        return jedis.eval(script, Collections.singletonList(key), args);
    }

    /**
     * One map (INFO's "name:value" lines) per server behind this client.
     */
    @Override
    public List<Map> getRedisInfo() {
        List<Map> infos = new ArrayList<>(1);
        infos.add(parseInfo(jedis.info()));
        return infos;
    }

    @Override
    public List<Slowlog> getLogs(long entries) {
        return jedis.slowlogGet(entries);
    }

    @Override
    public Set<String> keys(String key) {
        return jedis.keys(key);
    }

    @Override
    public Long dbSize() {
        return jedis.dbSize();
    }

    @Override
    public Object eval(String script, int keyCount, String... args) {
        return jedis.eval(script, keyCount, args);
    }

}
