/*
 * Emulates a subset of Redis commands in memory on top of an Ehcache cache, so code written
 * against JedisFake can run without a Redis server. Each key holds a String, a Map of String
 * fields, a List or a Set. The byte-array variants turn keys, fields and values into hex strings
 * with ByteUtils, then use the same cache and the same type checks as the String variants.
 * Containers are created on first write under a lock on this object, and each later read or write
 * of a container locks that container instance. Deadlines from expire, setex and setnx go into a
 * separate map that is registered with JedisFakeEhcacheTimeExpirer along with the cache, and the
 * cache itself drops entries left idle for 36000 seconds.
 */
package kd.bos.fake.redis.ehcache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import kd.bos.cache.ehcache.EhcacheFactory;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.redis.JedisFake;
import kd.bos.util.DisCardUtil;
import kd.bos.util.resource.Resources;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

import redis.clients.jedis.ListPosition;

/**
 * Redis-like operations kept in an Ehcache cache named by region. Each key holds one of String,
 * Map, List or Set, and every operation checks that type first and throws
 * redisTypeNotMatch when it does not match.
 */
public class JedisFakeEhcache implements JedisFake {

    /**
     * Holds every key of this region, whether it came from a String or a byte-array call, so a
     * hex-encoded byte key and a String key with the same text are the same entry.
     */
    private Cache<String, Object> cache;
    /**
     * Maps a key to its absolute expiry time in epoch milliseconds; expire, setex and setnx only
     * write it here and never remove a cache entry themselves.
     */
    private Map<String, Long> expireKeyMap;
    /**
     * Used as the Ehcache alias when the cache is created.
     */
    private String region;

    /**
     * System property read by getDefaultTimeout on each call, so changing it affects later set and
     * setnx calls without rebuilding the instance.
     */
    private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";
    /**
     * Fallback expiry in seconds, one hour, used when the property is absent or not an integer.
     */
    private static final int DEFAULT_TIMEOUT = 3600;

    /**
     * Creates the region's cache with a 36000-second time-to-idle and registers the cache and the
     * deadline map with the expirer. Ehcache's createCache rejects an alias that already exists in
     * the manager, so a given region can be constructed only once per cache manager.
     */
    public JedisFakeEhcache(String region) {
        super();
        this.region = region;
        this.cache = newCache(this.region, 36000, 0, 0);
        this.expireKeyMap = new ConcurrentHashMap<>();
        JedisFakeEhcacheTimeExpirer.registerEntry(cache, expireKeyMap);
    }

    /**
     * Returns 1 whether or not the key was present, because the removal result is not checked; any
     * deadline recorded for the key stays in expireKeyMap.
     */
    @Override
    public Long del(String key) {
        cache.remove(key);
        return 1L;
    }

    @Override
    public Boolean exists(String key) {
        return cache.containsKey(key);
    }

    /**
     * The deadline is computed as now plus seconds times 1000 as a long, so a large second count
     * does not overflow int; for example 60 seconds at time T gives T + 60000. It is recorded even
     * when the key does not exist.
     */
    @Override
    public Long expire(String key, int second) {
        this.expireKeyMap.put(key, System.currentTimeMillis() + 1000L * second);
        return 1L;
    }

    @Override
    public String get(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return null;
        }
        if (cached instanceof String) {
            return (String) cached;
        }

        throw new KDException(FakeErrorCode.redisTypeNotMatch, "String");
    }

    /**
     * Applies the default timeout on every plain set, so a value written this way also gets a
     * deadline, one hour unless the system property says otherwise.
     */
    @Override
    public String set(String key, String value) {
        return setex(key, getDefaultTimeout(), value);
    }

    /**
     * Unlike the String overload, this records no deadline and returns null rather than the
     * previous value; only the cache's idle expiry applies.
     */
    @Override
    public String set(byte[] key, byte[] value) {
        String hexKey = ByteUtils.toHexString(key);
        Object cached = cache.get(hexKey);
        if (null != cached && !(cached instanceof String)) {
            throw new KDException(FakeErrorCode.redisTypeNotMatch, "String");
        }
        cache.put(hexKey, ByteUtils.toHexString(value));
        return null;
    }

    /**
     * Returns the previous String value, or null for a new key, and refuses to overwrite a Map,
     * List or Set. The value is stored before the deadline, so the key briefly exists without one.
     */
    @Override
    public String setex(String key, int timeoutSeconds, String value) {
        Object cached = cache.get(key);
        if (null != cached && !(cached instanceof String)) {
            throw new KDException(FakeErrorCode.redisTypeNotMatch, "String");
        }
        cache.put(key, value);
        expire(key, timeoutSeconds);
        return (String) cached;
    }

    /**
     * The type error here carries the hex key rather than the type name, and the method always
     * returns null.
     */
    @Override
    public String setex(byte[] key, int seconds, byte[] value) {
        String hexKey = ByteUtils.toHexString(key);
        Object cached = cache.get(hexKey);
        if (null != cached && !(cached instanceof String)) {
            throw new KDException(FakeErrorCode.redisTypeNotMatch, hexKey);
        }
        cache.put(hexKey, ByteUtils.toHexString(value));
        expire(hexKey, seconds);
        return null;
    }

    /**
     * Counts only fields whose removal returned a value, so duplicate or absent field names in
     * keys add nothing; for example fields {a,a,z} on a map holding a give 1. The map stays in the
     * cache even when it becomes empty.
     */
    @Override
    public Long hdel(String key, String[] keys) {
        Object cached = cache.get(key);
        if (cached == null) {
            return 0L;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                long count = 0;
                for (String hkey : keys) {
                    if (null != map.remove(hkey)) {
                        count++;
                    }
                }
                return count;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    @Override
    public Boolean hexists(String key, String hkey) {
        Object cached = cache.get(key);
        if (cached == null) {
            return false;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            return map.containsKey(hkey);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    @Override
    public String hget(String key, String hkey) {
        Object cached = cache.get(key);
        if (cached == null) {
            return null;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            return map.get(hkey);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Returns a fresh HashMap filled under the map's lock, so the caller can change it without
     * touching the stored hash; a missing key gives an empty map.
     */
    @Override
    public Map<String, String> hgetAll(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return new HashMap<>(0);
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                Map<String, String> copy = new HashMap<>();
                copy.putAll(map);
                return copy;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Decodes each stored hex field and value back to bytes. Because byte arrays use identity
     * hashing, the caller must iterate the result rather than look entries up by a new array.
     */
    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        String hexKey = ByteUtils.toHexString(key);
        Object cached = cache.get(hexKey);
        if (cached == null) {
            return new HashMap<>(0);
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                Map<byte[], byte[]> copy = new HashMap<>(8);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    copy.put(ByteUtils.hexStringToByte(entry.getKey()), ByteUtils.hexStringToByte(entry.getValue()));
                }
                return copy;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map<byte[], byte[]>");
    }

    /**
     * Copies the field names under the map's lock so the returned set is independent of later hset
     * or hdel calls.
     */
    @Override
    public Set<String> hkeys(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return new HashSet<>(0);
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                Set<String> set = new HashSet<>();
                set.addAll(map.keySet());
                return set;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    @Override
    public Long hlen(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return 0L;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;

            synchronized (map) {
                return (long) map.size();
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Result positions follow the order of keys, with null for each absent field. A missing hash
     * gives a list with one null per requested field, for example three nulls for three fields, so
     * callers can always index by field position.
     */
    @Override
    public List<String> hmget(String key, String[] keys) {
        Object cached = cache.get(key);
        if (cached == null) {
            int len = keys.length;
            List<String> list = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                list.add(null);
            }
            return list;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                List<String> values = new ArrayList<>(2);
                for (String hkey : keys) {
                    values.add(map.get(hkey));
                }
                return values;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Creates the hash with a double check under a lock on this object, so two threads writing a
     * new key cannot each put a fresh map and have one replace the other along with its fields.
     * The stored map is a ConcurrentHashMap, which rejects null field names and null values with a
     * NullPointerException.
     */
    @Override
    public String hmset(String key, Map<String, String> keyValues) {
        if (!exists(key)) {
            synchronized (this) {
                if (!exists(key)) {
                    cache.put(key, new ConcurrentHashMap<String, String>());
                }
            }
        }

        Object cached = cache.get(key);
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                map.putAll(keyValues);
            }
            return "ok";
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Returns 1 when the field is new and 0 when an existing value was replaced, decided by
     * whether put returned a previous value.
     */
    @Override
    public Long hset(String key, String hkey, String value) {
        if (!exists(key)) {
            synchronized (this) {
                if (!exists(key)) {
                    cache.put(key, new ConcurrentHashMap<String, String>());
                }
            }
        }

        Object cached = cache.get(key);
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                String oldValue = map.put(hkey, value);
                if (oldValue == null) {
                    return 1L;
                }
                return 0L;
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map_String");
    }

    /**
     * Both the key and the field are hex-encoded, so only hget, hmget or hgetAll on byte arrays
     * decode the stored value back to bytes; String readers see the hex text.
     */
    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        String hexKey = ByteUtils.toHexString(key);
        String hexField = ByteUtils.toHexString(field);
        if (!exists(hexKey)) {
            synchronized (this) {
                if (!exists(hexKey)) {
                    cache.put(hexKey, new ConcurrentHashMap<String, String>());
                }
            }
        }

        Object cached = cache.get(hexKey);
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                String oldValue = map.put(hexField, ByteUtils.toHexString(value));
                if (oldValue == null) {
                    return 1L;
                }
                return 0L;
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map_Byte[]");
    }

    /**
     * Numbers are stored as decimal strings, so get returns the counter as text. A missing key
     * starts at 1 rather than at 0 + 1 through the parse path; "41" becomes "42". Increments
     * record no deadline, and Long.MAX_VALUE plus 1 wraps to Long.MIN_VALUE under Java long
     * arithmetic.
     */
    @Override
    public synchronized Long incr(String key) {
        if (!exists(key)) {
            synchronized (this) {
                if (!exists(key)) {
                    cache.put(key, "1");
                    return 1L;
                }
            }
        }

        Object cached = cache.get(key);
        if (cached instanceof String) {
            try {
                // Any String that is not a decimal long, such as "abc" or "1.5", fails here and is
                // reported as a type mismatch that includes the stored text.
                Long value = Long.parseLong((String) cached);
                cached = String.valueOf(value + 1);
            } catch (NumberFormatException e) {
                throw new KDException(FakeErrorCode.redisTypeNotMatch, cached
                        + " " + Resources.getString("不是整数", "FakeErrorCode_0", "bos-fake", new Object[0]));
            }

            cache.put(key, cached);
            return Long.valueOf((String) cached);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "int or long");
    }

    /**
     * A missing key is set to integer itself, so incrBy of 5 on an absent key returns 5; an
     * existing "10" with -3 becomes "7". The whole method is synchronized on this object, so the
     * read, parse and write cannot interleave with another counter call on the same instance.
     */
    @Override
    public synchronized Long incrBy(String key, long integer) {
        if (!exists(key)) {
            cache.put(key, String.valueOf(integer));
            return integer;
        }

        Object cached = cache.get(key);
        if (cached instanceof String) {
            try {
                Long value = Long.parseLong((String) cached);
                cached = String.valueOf(value + integer);
            } catch (NumberFormatException e) {
                throw new KDException(FakeErrorCode.redisTypeNotMatch, cached
                        + " " + Resources.getString("不是整数", "FakeErrorCode_0", "bos-fake", new Object[0]));
            }
            cache.put(key, cached);

            return Long.valueOf((String) cached);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "int or long");
    }

    /**
     * A missing key starts at -1; an existing "0" becomes "-1". Like incr, no deadline is
     * recorded.
     */
    @Override
    public synchronized Long decr(String key) {
        if (!exists(key)) {
            cache.put(key, "-1");
            return - 1L;
        }

        Object cached = cache.get(key);
        if (cached instanceof String) {
            try {
                Long value = Long.parseLong((String) cached);
                cached = String.valueOf(value - 1);
            } catch (NumberFormatException e) {
                throw new KDException(FakeErrorCode.redisTypeNotMatch, cached
                        + " " + Resources.getString("不是整数", "FakeErrorCode_0", "bos-fake", new Object[0]));
            }
            cache.put(key, cached);

            return Long.valueOf((String) cached);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "int or long");
    }

    /**
     * A negative index counts from the tail: with 5 elements, -1 becomes 4 and -6 becomes -1,
     * which is outside the range and gives null, as does any index of 5 or more.
     */
    @Override
    public String lindex(String key, long index) {
        Object cached = cache.get(key);
        if (null == cached) {
            return null;
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                int lsize = list.size();
                if (index < 0) {
                    index = lsize + index;
                }
                if ((lsize <= index) || (index < 0)) {
                    return null;
                }
                return list.get((int) index);
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * A missing key returns 0 and an existing but empty list returns -1. The pivot is matched by
     * equals against the first equal element, and a null pivot matches the first null element. The
     * result is the list size after the insert, or -1 when no element matches.
     */
    @Override
    public Long linsert(String key, ListPosition position, String pivot, String value) {
        Object cached = cache.get(key);
        if (null == cached) {
            return 0L;
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                int pivotindex = -1;
                int lszie = list.size();
                if (lszie == 0) {
                    return -1L;
                }
                for (int i = 0; i < lszie; i++) {
                    String lv = list.get(i);
                    if (null == pivot) {
                        if (null == lv) {
                            pivotindex = i;
                            break;
                        }
                    } else if (pivot.equals(lv)) {
                        pivotindex = i;
                        break;
                    }
                }
                // BEFORE inserts at the pivot's index and shifts it right; any other position,
                // AFTER included, inserts just after it. With [a,b] and pivot b, AFTER gives
                // [a,b,v] and a result of 3.
                if (pivotindex >= 0) {
                    if (ListPosition.BEFORE.equals(position)) {
                        list.add(pivotindex, value);
                    } else {
                        list.add(pivotindex + 1, value);
                    }
                    return (long) list.size();
                }
                return -1L;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    @Override
    public Long llen(String key) {
        Object cached = cache.get(key);
        if (null == cached) {
            return 0L;
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            return (long) list.size();
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * Follows Redis inclusive ranges on a copy made under the list's lock. With 5 elements, start
     * -2 and stop -1 become 3 and 4, giving subList(3,5). Start -10 is clamped to 0, stop 100 is
     * cut to the size, and start 3 with stop 1 gives an empty list.
     */
    @Override
    public List<String> lrange(String key, long start, long stop) {
        Object cached = cache.get(key);
        if (null == cached) {
            return new ArrayList<>(0);
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                int lszie = list.size();
                if (start < 0) {
                    start = Math.max(0, lszie + start);
                }
                if (stop < 0) {
                    stop = lszie + stop;
                }
                int endExclusive = (int) stop + 1;

                // Returns an empty list when start lies past the end or after stop, which also
                // covers a negative stop that is still below zero after adding the size, such as
                // -10 on 5 elements.
                if ((start >= lszie) || (start > stop)) {
                    return new ArrayList<>(0);
                }
                if (endExclusive > lszie) {
                    endExclusive = lszie;
                }
                return new ArrayList<>(list.subList((int) start, endExclusive));
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * A null payload returns 0 without checking the stored type. Count 0 removes every match, a
     * negative count removes up to that many matches from the tail, and a positive count removes
     * up to that many from the head.
     */
    @Override
    public Long lrem(String key, long count, String payload) {
        Object cached = cache.get(key);
        if ((null == cached) || (null == payload)) {
            return 0L;
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                int remcount = 0;

                // Walking from the tail means a removal only shifts elements that were already
                // checked, so no index needs correcting.
                if (0 == count) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (payload.equals(list.get(i))) {
                            list.remove(i);
                            remcount++;
                        }
                    }
                } else if (count < 0) {
                    count = -1 * count;
                    for (int i = list.size() - 1; i >= 0; i--) {
                        if (payload.equals(list.get(i))) {
                            list.remove(i);
                            remcount++;
                            if (remcount == count) {
                                break;
                            }
                        }
                    }
                } else {
                    // After removing at i, i-- and the shrinking size make the next pass examine
                    // the element that moved into i. For [a,b,a,a] with count 2 and payload a,
                    // index 0 is removed, then index 1 of [b,a,a], leaving [b,a] and returning 2.
                    int lszie = list.size();
                    for (int i = 0; i < lszie; i++) {
                        if (payload.equals(list.get(i))) {
                            list.remove(i--);
                            remcount++;
                            lszie--;
                            if (remcount == count) {
                                break;
                            }
                        }
                    }
                }
                return (long) remcount;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * A missing key is reported as an index error, not a type error. A negative index counts from
     * the tail, and any index still outside 0 to size-1 throws with the adjusted index and the
     * list size.
     */
    @Override
    public String lset(String key, long index, String value) {
        Object cached = cache.get(key);
        if (null == cached) {
            throw new KDException(FakeErrorCode.redisIndexOutOfArray,
                    " list " + Resources.getString("不存在: ", "JedisFakeEhcache_1", "bos-fake", new Object[0]) + key);
        }
        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                int lsize = list.size();
                if (index < 0) {
                    index = lsize + index;
                }
                if ((index < 0) || (index >= lsize)) {
                    throw new KDException(FakeErrorCode.redisIndexOutOfArray,
                            new StringBuilder().append("index:").append(index).append(",list size:")
                            .append(list.size()).toString());
                }
                list.set((int) index, value);

            }
            return "ok";
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * Appends values in argument order and returns the new length. A new key gets an ArrayList
     * created under the double check on this object, and it is then guarded by locking the list
     * itself.
     */
    @Override
    public Long rpush(String key, String[] values) {
        if (!exists(key)) {
            synchronized (this) {
                if (!exists(key)) {
                    cache.put(key, new ArrayList<String>());
                }
            }
        }
        Object cached = cache.get(key);

        if (cached instanceof List) {
            List<String> list = (List<String>) cached;
            synchronized (list) {
                for (String v : values) {
                    list.add(v);
                }
                return (long) list.size();
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    }

    /**
     * Returns how many values were not already present; duplicates within values count once. For
     * example adding {x,x,y} to {y} returns 1.
     */
    @Override
    public Long sadd(String key, String[] values) {
        if (!exists(key)) {
            synchronized (this) {
                if (!exists(key)) {
                    cache.put(key, new HashSet<String>());
                }
            }
        }
        Object cached = cache.get(key);
        if (cached instanceof Set) {
            Set<String> set = (Set<String>) cached;
            synchronized (set) {
                long added = 0;
                for (String v : values) {
                    if (set.add(v)) {
                        added++;
                    }
                }
                return added;
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    }

    @Override
    public Long scard(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return 0L;
        }
        if (cached instanceof Set) {
            Set<String> set = (Set<String>) cached;
            synchronized (set) {

                return (long) set.size();
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    }

    /**
     * Returns a copy made under the set's lock, so iterating the result cannot clash with
     * concurrent sadd or srem.
     */
    @Override
    public Set<String> smembers(String key) {
        Object cached = cache.get(key);
        if (cached == null) {
            return new HashSet<String>(0);
        }
        if (cached instanceof Set) {
            Set<String> source = (Set<String>) cached;
            synchronized (source) {
                Set<String> set = new HashSet<String>();
                set.addAll(source);
                return set;
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    }

    /**
     * Counts only values that were present, so removing {x,x} from {x} returns 1. The set stays in
     * the cache even when emptied.
     */
    @Override
    public Long srem(String key, String[] values) {
        Object cached = cache.get(key);
        if (cached == null) {
            return 0L;
        }
        if (cached instanceof Set) {
            Set<String> set = (Set<String>) cached;
            synchronized (set) {
                long removed = 0;
                for (String v : values) {
                    if (set.remove(v)) {
                        removed++;
                    }
                }
                return removed;
            }
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    }

    /**
     * Scans every cache entry, so the cost grows with the region's size. matches() requires the
     * whole key to fit, and DOTALL lets * and ? match line breaks too.
     */
    @Override
    public Set<String> keys(String key) {
        Set<String> set = new HashSet<>();
        Pattern pattern = Pattern.compile(globToRegex(key), Pattern.DOTALL);
        cache.forEach(k -> {
            if (pattern.matcher(k.getKey()).matches()) {
                set.add(k.getKey());
            }
        });
        return set;
    }

    /**
     * Translates a Redis-style glob into a Java regex: * becomes .*, ? becomes ., a backslash
     * makes the next character literal, and other characters are quoted. For example "user:*"
     * becomes "user\:.*".
     */
    private static String globToRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        int n = glob.length();
        for (int i = 0; i < n; i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else if (c == '\\' && i + 1 < n) {
                sb.append(quoteChar(glob.charAt(++i)));
            } else if (c == '[' && glob.indexOf(']', i + 1) > i + 1) {
                int end = glob.indexOf(']', i + 1);
                sb.append('[');
                for (int j = i + 1; j < end; j++) {
                    char cc = glob.charAt(j);
                    if ((cc == '^' && j == i + 1) || cc == '-') {
                        sb.append(cc);
                    } else {
                        sb.append(quoteChar(cc));
                    }
                }
                sb.append(']');
                i = end;
            } else {
                sb.append(quoteChar(c));
            }
        }
        return sb.toString();
    }

    /**
     * Leaves letters and digits bare and backslash-escapes everything else. Escaping a letter
     * could turn it into a regex class such as \d, and escaping any other character in Java regex
     * makes it literal.
     */
    private static String quoteChar(char c) {
        return Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c;
    }

    /**
     * maxItemSize below 1 falls back to the redis.ehcache.limit.maxitems system property, or
     * Integer.MAX_VALUE when it is unset. The heap pool is then sized as that many entries. The
     * timeout is a time-to-idle, so each access restarts the countdown.
     */
    private Cache<String, Object> newCache(String region, int timeout, int maxHeapSize, int maxItemSize) {
        CacheManager manager = EhcacheFactory.getCacheManager();
        if (maxItemSize < 1) {
            maxItemSize = Integer.getInteger("redis.ehcache.limit.maxitems", Integer.MAX_VALUE);
        }

        ResourcePoolsBuilder builder = ResourcePoolsBuilder.heap(maxItemSize);

        return manager.createCache(region, CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class, Object.class, builder)
                .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeout))).build());
    }

    /**
     * Trims the property before parsing, so " 600 " gives 600. A value that fails to parse is
     * discarded and the one-hour default is used.
     */
    private int getDefaultTimeout() {
        String s = System.getProperty(DEFAULT_TIMEOUT_KEY);
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
        return DEFAULT_TIMEOUT;
    }

    /**
     * putIfAbsent makes the check and the insert a single cache operation, so only one caller can
     * get 1 for a key. The deadline is recorded only for that caller. An existing key of any type,
     * Map or List included, just returns 0 without a type check.
     */
    @Override
    public Long setnx(String key, String value) {
        int timeoutSeconds = getDefaultTimeout();
        Object cached = cache.putIfAbsent(key, value);
        if (cached == null) {
            expire(key, timeoutSeconds);
            return 1L;
        }
        return 0L;
    }

    @Override
    public Long setnx(byte[] key, byte[] value) {
        String hexKey = ByteUtils.toHexString(key);
        String hexValue = ByteUtils.toHexString(value);
        int timeoutSeconds = getDefaultTimeout();
        Object cached = cache.putIfAbsent(hexKey, hexValue);
        if (cached == null) {
            expire(hexKey, timeoutSeconds);
            return 1L;
        }
        return 0L;
    }

    /**
     * The stored hex text is decoded back to bytes, so the value must have been written by a
     * byte-array setter; a value from set(String, String) is decoded as if it were hex.
     */
    @Override
    public byte[] get(byte[] key) {
        String hexKey = ByteUtils.toHexString(key);
        Object cached = cache.get(hexKey);
        if (cached == null) {
            return null;
        }
        if (cached instanceof String) {
            return ByteUtils.hexStringToByte((String) cached);
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "String");
    }

    @Override
    public Long del(byte[] key) {
        String hexKey = ByteUtils.toHexString(key);
        cache.remove(hexKey);
        return 1L;
    }

    /**
     * Records the deadline under the hex form of the key, which is the same entry the byte-array
     * setters use.
     */
    @Override
    public Long expire(byte[] key, int seconds) {
        String hexKey = ByteUtils.toHexString(key);
        this.expireKeyMap.put(hexKey, System.currentTimeMillis() + 1000L * seconds);
        return 1L;
    }

    /**
     * Encodes each field and value to hex and writes them one by one under the map's lock, so no
     * reader that locks the map sees a partly written batch.
     */
    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> keyValues) {
        String hexKey = ByteUtils.toHexString(key);

        if (!exists(hexKey)) {
            synchronized (this) {
                if (!exists(hexKey)) {
                    cache.put(hexKey, new ConcurrentHashMap<String, String>());
                }
            }
        }

        Object cached = cache.get(hexKey);
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                keyValues.forEach((k, v) -> {
                    map.put(ByteUtils.toHexString(k), ByteUtils.toHexString(v));
                });
            }
            return "ok";
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    @Override
    public Boolean exists(byte[] key) {
        String hexKey = ByteUtils.toHexString(key);
        return cache.containsKey(hexKey);
    }

    /**
     * Looks up the hex-encoded field and decodes the stored hex value; reading the map takes no
     * lock, which the ConcurrentHashMap created by the setters permits.
     */
    @Override
    public byte[] hget(byte[] key, byte[] field) {
        String hexKey = ByteUtils.toHexString(key);
        String hexField = ByteUtils.toHexString(field);
        Object cached = cache.get(hexKey);
        if (cached == null) {
            return null;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            return ByteUtils.hexStringToByte(map.get(hexField));
        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    /**
     * Fields are hex-encoded before the lookup, and the result keeps the order of fields. A
     * missing hash gives one null per field, like the String overload.
     */
    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        String hexKey = ByteUtils.toHexString(key);
        String[] hexFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            hexFields[i] = ByteUtils.toHexString(fields[i]);
        }
        Object cached = cache.get(hexKey);
        if (cached == null) {
            int len = fields.length;
            List<byte[]> list = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                list.add(null);
            }
            return list;
        }
        if (cached instanceof Map) {
            Map<String, String> map = (Map<String, String>) cached;
            synchronized (map) {
                List<byte[]> values = new ArrayList<>(2);
                for (String hkey : hexFields) {
                    values.add(ByteUtils.hexStringToByte(map.get(hkey)));
                }
                return values;
            }

        }
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    }

    @Override
    public void $$clear() {
        cache.clear();
    }
}
