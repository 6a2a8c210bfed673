/*
 * Reads and writes plain values, counters, hashes and lists in Redis, taking a fresh JedisClient
 * from getJedis() for each call and closing it through try-with-resources. Keys and hash fields go
 * through encodeKey, and values go through encode and decode from the base class. Many writes
 * reset the key's time-to-live to the instance timeout afterwards, so such entries expire timeout
 * seconds after their last write; reads never refresh it. Counters are kept as decimal text so
 * that Redis INCRBY and HINCRBY can work on them and the get methods can parse them back.
 */
package kd.bos.xdb.eventbus.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.redis.JedisClient;
import kd.bos.xdb.XDBLogable;

public class RedisStore extends RedisFunctionBase implements XDBLogable {
    /**
     * Byte threshold (1 MiB) for the summed encoded key and value lengths at which mapMSet flushes
     * a batch.
     */
    private static final int msetSplitMinSize = 1024 * 1024;
    /**
     * Time-to-live in seconds, passed to setex and expire.
     */
    private final int timeout;

    public RedisStore(String keyPrefix) {
        // The default is 10*60*60 = 36000 seconds, i.e. ten hours.
        this(keyPrefix, 10 * 60 * 60);
    }

    public RedisStore(String keyPrefix, int timeoutSeconds) {
        super(keyPrefix);
        timeout = timeoutSeconds;
    }

    public <T> T get(String key) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = jedis.get(encodeKey(key));
            return decode(bs);
        }
    }

    public <T> void set(String key, T value) {
        try (JedisClient jedis = getJedis()) {
            jedis.setex(encodeKey(key), timeout, encode(value));
        }
    }

    /**
     * The expire value is in milliseconds. A whole number of seconds uses SETEX, e.g. 5000 becomes
     * 5 s. Otherwise SET and PEXPIRE run as two commands, e.g. 1500 ms. Zero or below stores with
     * a plain SET, which in Redis also drops any earlier expiry.
     */
    public <T> void set(String key, T value, int expire) {
        try (JedisClient jedis = getJedis()) {
            if (expire > 0) {
                byte[] bs = encodeKey(key);
                if (expire % 1000 == 0) {// second
                    jedis.setex(bs, expire / 1000, encode(value));
                } else {
                    jedis.set(bs, encode(value));
                    jedis.pexpire(bs, expire);// milliseconds
                }
            } else {
                jedis.set(encodeKey(key), encode(value));
            }
        }
    }

    /**
     * Writes the number as decimal text so that inc's INCRBY can add to it, then sets the expiry
     * separately.
     */
    public void setInc(String key, long value) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(key);
            jedis.set(bs, String.valueOf(value).getBytes());
            jedis.expire(bs, timeout);
        }
    }

    public long inc(String key, long inc) {
        return inc(key, inc, timeout);
    }

    /**
     * INCRBY treats a missing key as 0 and returns the new total. The timeout parameter shadows
     * the field and is re-applied after every increment.
     */
    public long inc(String key, long inc, int timeout) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(key);
            long c = jedis.incrBy(bs, inc);
            jedis.expire(bs, timeout);
            return c;
        }
    }

    /**
     * A missing or empty value counts as 0. Text that is not a number throws
     * NumberFormatException.
     */
    public long getInc(String key) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = jedis.get(encodeKey(key));
            if (bs == null || bs.length == 0) {
                return 0;
            }
            return Long.parseLong(new String(bs));
        }
    }

    public void remove(String key) {
        try (JedisClient jedis = getJedis()) {
            jedis.del(encodeKey(key));
        }
    }

    public <T> void mapSet(String type, String field, T value) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(type);
            jedis.hset(bs, encodeKey(field), encode(value));
            jedis.expire(bs, timeout);
        }
    }

    /**
     * Sends HMSET in batches. Entries accumulate until their summed byte size reaches
     * msetSplitMinSize; for example, four entries of 300 KiB reach 1200 KiB and are sent together.
     * Any remainder is sent after the loop, and the expiry is set once at the end.
     */
    public <T> void mapMSet(String type, Map<String, T> valueMap) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(type);
            Map<byte[], byte[]> map = new HashMap<>(256);
            int size = 0;
            Iterator<Map.Entry<String, T>> iter = valueMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, T> entry = iter.next();
                byte[] key = encodeKey(entry.getKey());
                byte[] value = encode(entry.getValue());
                map.put(key, value);
                // cacl size
                size += key.length + value.length;
                if (size >= msetSplitMinSize) {
                    jedis.hmset(bs, map);
                    map.clear();
                    size = 0;
                }
            }
            if (!map.isEmpty()) {
                jedis.hmset(bs, map);
            }
            jedis.expire(bs, timeout);
        }
    }

    public <T> T mapGet(String type, String field) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = jedis.hget(encodeKey(type), encodeKey(field));
            return decode(bs);
        }
    }

    public <T> Map<String, T> mapMGet(String type, String... fields) {
        try (JedisClient jedis = getJedis()) {
            Map<String, T> ret = new HashMap<>(fields.length);
            List<byte[]> bfields = new ArrayList<>(fields.length);
            for (String field : fields) {
                bfields.add(encodeKey(field));
            }
            // HMGET returns values in the same order as the requested fields, which the running
            // index i relies on. Absent fields come back as null entries, and duplicate field
            // names collapse into one map key.
            List<byte[]> values = jedis.hmget(encodeKey(type), bfields.toArray(new byte[bfields.size()][]));
            int i = 0;
            for (String field : fields) {
                ret.put(field, this.<T> decode(values.get(i++)));
            }
            return ret;
        }
    }

    /**
     * Unlike mapSet, this increment does not refresh the hash's expiry.
     */
    public long mapInc(String type, String field, long v) {
        try (JedisClient jedis = getJedis()) {
            return jedis.hincrBy(encodeKey(type), encodeKey(field), v);
        }
    }

    public long mapGetInc(String type, String field) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = jedis.hget(encodeKey(type), encodeKey(field));
            if (bs == null || bs.length == 0) {
                return 0;
            }
            return Long.parseLong(new String(bs));
        }
    }

    public <T> Map<String, T> mapGetAll(String type) {
        try (JedisClient jedis = getJedis()) {
            Map<byte[], byte[]> map = jedis.hgetAll(encodeKey(type));
            if (map.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, T> ret = new HashMap<>(map.size());
            for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
                String key = decodeKey(entry.getKey());
                T value = decode(entry.getValue());
                ret.put(key, value);
            }
            return ret;
        }
    }

    public Map<String, Long> mapGetAllInc(String type) {
        try (JedisClient jedis = getJedis()) {
            Map<byte[], byte[]> map = jedis.hgetAll(encodeKey(type));
            if (map.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, Long> ret = new HashMap<>(map.size());
            for (Map.Entry<byte[], byte[]> entry : map.entrySet()) {
                String key = decodeKey(entry.getKey());
                // Every field must hold decimal text, such as values written by mapInc, or
                // Long.valueOf throws NumberFormatException.
                Long value = Long.valueOf(new String(entry.getValue()));
                ret.put(key, value);
            }
            return ret;
        }
    }

    public int mapSize(String type) {
        try (JedisClient jedis = getJedis()) {
            // HLEN's Long result is narrowed to int.
            return jedis.hlen(encodeKey(type)).intValue();
        }
    }

    public void mapRemove(String type, String field) {
        try (JedisClient jedis = getJedis()) {
            jedis.hdel(encodeKey(type), encodeKey(field));
        }
    }

    /**
     * LPUSH puts the value at the head (left) of the Redis list, so listGetFirst, which reads
     * index 0, returns the value most recently added here.
     */
    public <T> void listAddLast(String key, T value) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(key);
            jedis.lpush(bs, encode(value));
            jedis.expire(bs, timeout);
        }
    }

    /**
     * RPUSH appends at the tail (right) of the Redis list.
     */
    public <T> void listAddFirst(String key, T value) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(key);
            jedis.rpush(bs, encode(value));
            jedis.expire(bs, timeout);
        }
    }

    public <T> List<T> listGetAll(String key) {
        // Integer.MAX_VALUE as the stop index covers the whole list, because LRANGE clamps it to
        // the last element.
        return listGetRange(key, 0, 0x7fffffff);
    }

    /**
     * Both indices are inclusive and, as in LRANGE, negative values count back from the end.
     */
    public <T> List<T> listGetRange(String key, int fromIndex, int toIndex) {
        try (JedisClient jedis = getJedis()) {
            List<byte[]> bsList = jedis.lrange(encodeKey(key), fromIndex, toIndex);
            if (bsList.isEmpty()) {
                return Collections.emptyList();
            }
            List<T> ret = new ArrayList<>(bsList.size());
            for (byte[] bs : bsList) {
                ret.add(decode(bs));
            }
            return ret;
        }
    }

    public int listSize(String key) {
        try (JedisClient jedis = getJedis()) {
            return jedis.llen(encodeKey(key)).intValue();
        }
    }

    public <T> void listRemove(String key, T value) {
        try (JedisClient jedis = getJedis()) {
            byte[] bs = encodeKey(key);
            // A count of 0 removes every element whose encoded bytes equal the encoded value.
            jedis.lrem(bs, 0, encode(value));
            jedis.expire(bs, timeout);
        }
    }

    public <T> boolean listContains(String key, T value) {
        // Fetches and decodes the whole list, then matches with equals, so the cost grows with the
        // list's length.
        return listGetAll(key).contains(value);
    }

    public <T> T listGetFirst(String key) {
        try (JedisClient jedis = getJedis()) {
            // LINDEX 0 reads the head of the list; a missing key yields a null reply that is
            // passed to decode.
            return decode(jedis.lindex(encodeKey(key), 0));
        }
    }
}
