/*
 * Declares the Redis commands the fake store offers, in the shapes of the Jedis client, so callers
 * can run against in-memory data. Most operations come in both String and byte[] forms.
 */
package kd.bos.fake.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ListPosition;

public interface JedisFake {

    Long del(String key);

    Boolean exists(String key);

    Long expire(String key, int timeout);

    String get(String key);

    /**
     * Fields are taken as an array rather than varargs, so callers must build a String[].
     */
    Long hdel(String key, String[] keys);

    Boolean hexists(String key, String field);

    String hget(String key, String field);

    Map<String, String> hgetAll(String key);

    /**
     * Java arrays compare by identity, so looking up this map with a different byte[] instance
     * holding equal bytes finds nothing.
     */
    Map<byte[], byte[]> hgetAll(byte[] key);

    Set<String> hkeys(String key);

    Long hlen(String key);

    List<String> hmget(String key, String[] keys);

    String hmset(String key, Map<String, String> hash);

    Long hset(String key, String field, String value);

    Long hset(byte[] key, byte[] field, byte[] value);

    Long incr(String key);

    Long incrBy(String key, long integer);

    Long decr(String key);

    String lindex(String key, long index);

    /**
     * ListPosition is the Jedis enum that chooses insertion before or after pivot.
     */
    Long linsert(String key, ListPosition where, String pivot, String value);

    Long llen(String key);

    List<String> lrange(String key, long start, long end);

    Long lrem(String key, long count, String value);

    String lset(String key, long index, String value);

    Long rpush(String key, String[] string);

    Long sadd(String key, String[] member);

    Long scard(String key);

    String set(String key, String value);

    String set(byte[] key, byte[] value);

    String setex(String key, int seconds, String value);

    String setex(byte[] key, int seconds, byte[] value);

    Set<String> smembers(String key);

    Long srem(String key, String[] member);

    Set<String> keys(String pattern);

    Long setnx(String key, String value);

    Long setnx(byte[] key, byte[] value);

    byte[] get(byte[] key);

    Long del(byte[] key);

    Long expire(byte[] key, int seconds);

    String hmset(byte[] key, Map<byte[], byte[]> hash);

    Boolean exists(byte[] key);

    byte[] hget(byte[] key, byte[] field);

    /**
     * Unlike the String form, fields here are varargs.
     */
    List<byte[]> hmget(byte[] key, byte[]... fields);

    /**
     * 清除库内数据
     */
    void $$clear();
}
