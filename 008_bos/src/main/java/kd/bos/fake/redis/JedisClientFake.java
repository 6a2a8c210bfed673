/*
 * Implements the JedisClient interface on top of one JedisFake store, which is chosen by region
 * name when the client is built. Each call takes one of a few routes: it is forwarded unchanged to
 * the JedisFake, it throws KDException with FakeErrorCode.redisFakeMethodNotImpl, or it returns a
 * fixed value such as null, 0, an empty array or an empty list without touching the store. The one
 * call with logic of its own is the five-argument set. It maps the NX, XX and PX options onto
 * setnx, exists and setex on the store. The only state is the region and the store reference, both
 * fixed in the constructor, and close and select change neither, so calls may come in any order.
 */
package kd.bos.fake.redis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.redis.JedisClient;

import redis.clients.jedis.BitPosParams;
import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.GeoRadiusResponse;
import redis.clients.jedis.GeoUnit;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.StreamConsumersInfo;
import redis.clients.jedis.StreamEntry;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.StreamGroupInfo;
import redis.clients.jedis.StreamInfo;
import redis.clients.jedis.StreamPendingEntry;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.GeoRadiusParam;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;
import redis.clients.jedis.util.Slowlog;

/**
 * String keys and byte[] keys reach separate overloads on the JedisFake, and this class does no
 * encoding between them. Whether an operation works therefore has to be checked for each overload:
 * for example, hdel forwards for String keys but throws for byte[] keys.
 */
public class JedisClientFake implements JedisClient {

    /**
     * Never null once the constructor has run, because a null argument is replaced with "default".
     * The region is read only to pick the JedisFake and is not consulted again.
     */
    private String region;
    /**
     * Assigned only in the constructor and read only through getJedisFack, so every forwarding
     * call of one client reaches the same store object.
     */
    private JedisFake fake;

    /**
     * A null region is replaced before the factory lookup. As a result, new JedisClientFake(null)
     * and new JedisClientFake("default") both ask JedisFackeFactory.getFake for the name
     * "default".
     */
    public JedisClientFake(String region) {
        this.region = region == null ? "default" : region;
        fake = JedisFackeFactory.getFake(this.region);
    }

    /**
     * The single path from forwarding methods to the store. It returns the field as it is, with no
     * lazy creation and no null check.
     */
    private JedisFake getJedisFack() {
        return fake;
    }
    /**
     * Built eagerly during static initialisation with region "default". If
     * JedisFackeFactory.getFake throws here, the exception surfaces as an
     * ExceptionInInitializerError the first time the class is used.
     */
    private static JedisClientFake instance = new JedisClientFake("default");

    /**
     * Returns the same default-region client on every call. A client for any other region has to
     * be built with the constructor.
     */
    public static JedisClientFake getInstance() {
        return instance;
    }

    /**
     * Hands the key to the store and returns the count it reports. The byte[] del further down
     * forwards as well.
     */
    @Override
    public Long del(String key) {
        return this.getJedisFack().del(key);
    }

    /**
     * Returns null and leaves the store unchanged, so the key is not removed. unlink(byte[])
     * throws instead of returning null.
     */
    @Override
    public Long unlink(String key) {
        return null;
    }

    /**
     * Forwards the store's Boolean unchanged. The XX branch of the five-argument set treats
     * anything other than Boolean.TRUE from this store call as "missing".
     */
    @Override
    public Boolean exists(String key) {
        return this.getJedisFack().exists(key);
    }

    /**
     * Passes the seconds through unchanged. Only this method, expire(byte[], int), setex and the
     * five-argument set carry an expiry to the store; pexpire, expireAt and pexpireAt throw for
     * both key types.
     */
    @Override
    public Long expire(String key, int second) {
        return this.getJedisFack().expire(key, second);
    }

    /**
     * Reads via the String overload of the store; get(byte[]) further down calls a different store
     * method. No conversion between the two key forms happens in this class.
     */
    @Override
    public String get(String key) {
        return this.getJedisFack().get(key);
    }

    /**
     * The varargs field array goes to the store as it is, so an empty array is the store's case to
     * handle. hdel(byte[], byte[]...) throws rather than forwarding.
     */
    @Override
    public Long hdel(String key, String... keys) {
        return this.getJedisFack().hdel(key, keys);
    }

    /**
     * Forwarded for String keys only; hexists(byte[], byte[]) throws.
     */
    @Override
    public Boolean hexists(String key, String field) {
        return this.getJedisFack().hexists(key, field);
    }

    /**
     * Returns whatever the store returns for a missing key or field, since this class adds no
     * default.
     */
    @Override
    public String hget(String key, String field) {
        return this.getJedisFack().hget(key, field);
    }

    /**
     * The store's map is returned directly, and this class makes no copy of its own. The byte[]
     * form of hgetAll throws.
     */
    @Override
    public Map<String, String> hgetAll(String key) {
        return this.getJedisFack().hgetAll(key);
    }

    /**
     * Forwarded; hkeys(byte[]) throws, and hvals throws in both key forms.
     */
    @Override
    public Set<String> hkeys(String key) {
        return this.getJedisFack().hkeys(key);
    }

    /**
     * The count comes straight from the store, boxed as a Long.
     */
    @Override
    public Long hlen(String key) {
        return this.getJedisFack().hlen(key);
    }

    /**
     * The fields array is passed unchanged, so the order of the results and any nulls for absent
     * fields are set by the store.
     */
    @Override
    public List<String> hmget(String key, String... keys) {
        return this.getJedisFack().hmget(key, keys);
    }

    /**
     * The String hmset forwards, and so does hmset(byte[], Map). Either can therefore write
     * several fields at once, in contrast to hset with a map, which returns null.
     */
    @Override
    public String hmset(String key, Map<String, String> keyValues) {
        return this.getJedisFack().hmset(key, keyValues);
    }

    /**
     * The single-field hset is the only String hset overload that reaches the store.
     */
    @Override
    public Long hset(String key, String field, String value) {
        return this.getJedisFack().hset(key, field, value);
    }

    /**
     * Returns null and writes none of the map's entries. A caller that needs several fields
     * written can use hmset, which forwards.
     */
    @Override
    public Long hset(String key, Map<String, String> keyValues) {
        return null;
    }

    /**
     * Forwarded for String keys, while incr(byte[]) throws. Counters therefore work only under
     * String keys on this client.
     */
    @Override
    public Long incr(String key) {
        return this.getJedisFack().incr(key);
    }

    /**
     * The argument is a pattern and is handed to the store as it is; any matching rules are the
     * store's, not this class's.
     */
    @Override
    public Set<String> keys(String key) {
        return this.getJedisFack().keys(key);
    }

    /**
     * The index is passed unchanged, so any handling of negative indexes comes from the store.
     */
    @Override
    public String lindex(String key, long index) {
        return this.getJedisFack().lindex(key, index);
    }

    /**
     * Only this overload of linsert is forwarded to the store.
     */
    @Override
    public Long linsert(String key, ListPosition before, String pivot, String value) {
        return this.getJedisFack().linsert(key, before, pivot, value);
    }

    /**
     * Forwarded; llen(byte[]) throws.
     */
    @Override
    public Long llen(String key) {
        return this.getJedisFack().llen(key);
    }

    /**
     * start and end pass through unchanged. Range rules, such as whether end is inclusive or
     * negative values count from the tail, come from the store.
     */
    @Override
    public List<String> lrange(String key, long start, long end) {
        return this.getJedisFack().lrange(key, start, end);
    }

    /**
     * The second argument is forwarded unchanged as the count of matches to remove. This class
     * does not read its sign.
     */
    @Override
    public Long lrem(String key, long length, String payload) {
        return this.getJedisFack().lrem(key, length, payload);
    }

    /**
     * Forwarded with the index unchanged. lset(byte[], long, byte[]) throws.
     */
    @Override
    public String lset(String key, long index, String value) {
        return this.getJedisFack().lset(key, index, value);
    }

    /**
     * Right push is the only push that reaches the store. lpush, lpushx, rpushx, lpop and rpop
     * throw for String keys, and every byte[] list call throws too.
     */
    @Override
    public Long rpush(String key, String... values) {
        return this.getJedisFack().rpush(key, values);
    }

    /**
     * Forwarded; sadd(byte[], byte[]...) throws, as does every other byte[] set call.
     */
    @Override
    public Long sadd(String key, String... values) {
        return this.getJedisFack().sadd(key, values);
    }

    /**
     * Forwarded for String keys; scard(byte[]) throws.
     */
    @Override
    public Long scard(String key) {
        return this.getJedisFack().scard(key);
    }

    /**
     * A plain write with no options and no expiry. Expiry goes through setex or the five-argument
     * set.
     */
    @Override
    public String set(String key, String value) {
        return this.getJedisFack().set(key, value);
    }

    /**
     * Returns null and stores nothing, whatever the SetParams hold. Options such as NX, XX or an
     * expiry are applied only by the five-argument set, which forwards.
     */
    @Override
    public String set(String key, String value, SetParams setParams) {
        return null;
    }

    /**
     * The five-argument set ends here on every path that writes. That includes a successful NX, so
     * there the value is written a second time along with the TTL.
     */
    @Override
    public String setex(String key, int timeoutSeconds, String value) {
        return this.getJedisFack().setex(key, timeoutSeconds, value);
    }

    /**
     * Returns the store's set directly; sismember throws, so a membership test can be done on this
     * result instead.
     */
    @Override
    public Set<String> smembers(String key) {
        return this.getJedisFack().smembers(key);
    }

    /**
     * The values array is forwarded as is; srem(byte[], byte[]...) throws.
     */
    @Override
    public Long srem(String key, String... values) {
        return this.getJedisFack().srem(key, values);
    }

    /**
     * Honours NX and XX, then forwards to setex. A PX time is turned into whole seconds, rounded
     * up. The seconds are narrowed to int, so an EX time of 3000000000L arrives as -1294967296.
     */
    @Override
    public String set(String key, String value, String nxxx, String expx, long time) {
        // Worked values: PX with 1500 gives (1500+999)/1000 = 2, PX with 1 gives 1, and PX with 0
        // gives 0. Any expx other than PX, including EX or null, is taken as seconds, so EX with
        // 30 stays 30. The comparison is made on the literal, so a null expx takes the seconds
        // branch without a NullPointerException.
        int seconds = (int) ("PX".equalsIgnoreCase(expx) ? (time + 999) / 1000 : time);
        // setnx both tests for the key and writes it, so once this branch passes, the value is
        // already in the store. A null nxxx, or any word other than NX or XX, skips both checks
        // and goes straight to setex.
        if ("NX".equalsIgnoreCase(nxxx)) {
            Long added = this.getJedisFack().setnx(key, value);
            // If setnx reports null or 0, the call returns null without reaching setex. No TTL is
            // applied to the key by this call in that case.
            if (added == null || added == 0L) {
                return null;
            }
        } else if ("XX".equalsIgnoreCase(nxxx) && !Boolean.TRUE.equals(this.getJedisFack().exists(key))) {
            return null;
        }
        // Reached after a successful NX, a passing XX, or with no condition at all. A seconds
        // value of 0, or a negative one from the int cast, is passed to setex unchanged.
        return setex(key, seconds, value);
    }

    /**
     * Throws KDException with redisFakeMethodNotImpl; persist(byte[]) does the same. No call here
     * removes an expiry once it is set.
     */
    @Override
    public Long persist(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for String keys, as does type(byte[]), so callers cannot ask this client which kind
     * of value a key holds.
     */
    @Override
    public String type(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns a new empty array, not null, and reads nothing from the store, whatever the key
     * holds.
     */
    @Override
    public byte[] dump(String key) {
        return new byte[0];
    }

    /**
     * Returns null and writes nothing. A dump followed by restore therefore leaves the store as it
     * was.
     */
    @Override
    public String restore(String key, int ttl, byte[] serializedValue) {
        return null;
    }

    /**
     * Same as restore: returns null and stores nothing, so there is nothing to replace.
     */
    @Override
    public String restoreReplace(String key, int ttl, byte[] serializedValue) {
        return null;
    }

    /**
     * Millisecond expiry throws for both key forms. Only whole seconds can be set, through expire,
     * setex or the five-argument set with PX rounded up.
     */
    @Override
    public Long pexpire(String key, long milliseconds) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Absolute expiry times throw in both key forms, and so does pexpireAt.
     */
    @Override
    public Long expireAt(String key, long unixTime) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long pexpireAt(String key, long millisecondsTimestamp) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, so a TTL cannot be read back for String keys. The byte[] pttl returns null instead
     * of throwing.
     */
    @Override
    public Long ttl(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every bit operation (setbit, getbit, bitcount, bitpos, bitfield) throws, in each key form it
     * has here.
     */
    @Override
    public Boolean setbit(String key, long offset, boolean value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Boolean setbit(String key, long offset, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Boolean getbit(String key, long offset) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Range writes and reads on string values throw, as do getSet, append, substr and strlen.
     */
    @Override
    public Long setrange(String key, long offset, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String getrange(String key, long startOffset, long endOffset) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String getSet(String key, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Forwarded as is. The same store call is also the first step of the five-argument set when
     * nxxx is NX.
     */
    @Override
    public Long setnx(String key, String value) {
        return this.getJedisFack().setnx(key, value);
    }

    /**
     * decrBy throws, but decr and incrBy forward. A decrement of 5 can therefore be sent as
     * incrBy(key, -5).
     */
    @Override
    public Long decrBy(String key, long integer) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Forwarded for String keys, while decr(byte[]) throws.
     */
    @Override
    public Long decr(String key) {
        return getJedisFack().decr(key);
    }

    /**
     * The amount is passed unchanged, sign included, so the store decides what happens on
     * overflow.
     */
    @Override
    public Long incrBy(String key, long integer) {
        return getJedisFack().incrBy(key, integer);
    }

    /**
     * Float increments throw, both here and for hash fields through hincrByFloat.
     */
    @Override
    public Double incrByFloat(String key, double value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long append(String key, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String substr(String key, int start, int end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * hsetnx throws in both key forms; a conditional write is available only at key level, through
     * setnx or set with NX.
     */
    @Override
    public Long hsetnx(String key, String field, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Field counters throw, so a numeric hash field has to be read with hget and written back with
     * hset.
     */
    @Override
    public Long hincrBy(String key, String field, long value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> hvals(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Left-side pushes and pops throw, so a list can only grow from the right, through rpush.
     */
    @Override
    public Long lpush(String key, String... values) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String ltrim(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String lpop(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String rpop(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Both spop overloads throw, and so do the byte[] ones; the set can only be read in full
     * through smembers.
     */
    @Override
    public String spop(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> spop(String key, long count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws. A membership test can be done on the Set returned by smembers, which forwards.
     */
    @Override
    public Boolean sismember(String key, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Random picks throw in both the single and the count form.
     */
    @Override
    public String srandmember(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> srandmember(String key, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long strlen(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every String-keyed sorted-set method in this class throws, apart from the four zpopmax and
     * zpopmin overloads, which return null.
     */
    @Override
    public Long zadd(String key, double score, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrange(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrem(String key, String... member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double zincrby(String key, double score, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrank(String key, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrevrank(String key, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrange(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeWithScores(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zcard(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double zscore(String key, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns null for any key without asking the store. zpopmax(byte[]) throws instead.
     */
    @Override
    public Tuple zpopmax(String key) {
        return null;
    }

    /**
     * Returns null rather than an empty set, whatever the count, so a caller iterating over the
     * result would get a NullPointerException.
     */
    @Override
    public Set<Tuple> zpopmax(String key, int count) {
        return null;
    }

    /**
     * Returns null for any key, the same as zpopmax, and has no link to the store.
     */
    @Override
    public Tuple zpopmin(String key) {
        return null;
    }

    /**
     * Returns null, not an empty set, for any key and count.
     */
    @Override
    public Set<Tuple> zpopmin(String key, int count) {
        return null;
    }

    /**
     * Sorting throws in every form, with or without SortingParams and for either key type.
     */
    @Override
    public List<String> sort(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> sort(String key, SortingParams sortingParameters) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Score and lex range queries below all throw, in both double and String bound forms.
     */
    @Override
    public Long zcount(String key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zcount(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByScore(String key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, double max, double min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByScore(String key, double min, double max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Range removals by rank, score or lex throw as well.
     */
    @Override
    public Long zremrangeByRank(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByScore(String key, double start, double end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByScore(String key, String start, String end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zlexcount(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByLex(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrangeByLex(String key, String min, String max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByLex(String key, String max, String min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByLex(String key, String min, String max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * The pushx variants throw for String keys, and also for byte[] keys further down.
     */
    @Override
    public Long lpushx(String key, String... values) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long rpushx(String key, String... values) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Blocking pops throw at once instead of waiting, whatever timeout or key is given.
     */
    @Override
    public List<String> blpop(String arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> blpop(int timeout, String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> brpop(String arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> brpop(int timeout, String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws rather than echoing the message back; echo(byte[]) does the same.
     */
    @Override
    public String echo(String message) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws. Since select ignores its index, each client only ever sees the one JedisFake picked
     * in its constructor.
     */
    @Override
    public Long move(String key, int dbIndex) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long bitcount(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long bitcount(String key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every hscan, sscan and zscan overload throws, so cursor-based iteration is not available.
     * hgetAll, hkeys and smembers forward for String keys.
     */
    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<String> sscan(String key, int cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Tuple> zscan(String key, int cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<String> sscan(String key, String cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Tuple> zscan(String key, String cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, so no element can be added to a count kept here.
     */
    @Override
    public Long pfadd(String key, String... elements) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns 0 for any key without reading the store; this matches pfadd throwing, so no count
     * ever builds up.
     */
    @Override
    public long pfcount(String key) {
        return 0;
    }

    /**
     * Forwarded to the store's byte[] overload. The arrays are not converted to String here.
     */
    @Override
    public String set(byte[] key, byte[] value) {
        return this.getJedisFack().set(key, value);
    }

    /**
     * Returns null and stores nothing, the same as the String version with SetParams.
     */
    @Override
    public String set(byte[] key, byte[] value, SetParams setParams) {
        return null;
    }

    /**
     * Throws, unlike the String version of this signature, which applies NX, XX and PX itself.
     */
    @Override
    public String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx, long time) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Reads via the byte[] overload of the store; the result array is returned as the store gives
     * it.
     */
    @Override
    public byte[] get(byte[] key) {
        return this.getJedisFack().get(key);
    }

    /**
     * Forwarded. The five-argument set calls only the String exists, not this one.
     */
    @Override
    public Boolean exists(byte[] key) {
        return this.getJedisFack().exists(key);
    }

    /**
     * Throws, as does persist(String).
     */
    @Override
    public Long persist(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String type(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns a new empty array for any key without reading the store.
     */
    @Override
    public byte[] dump(byte[] key) {
        return new byte[0];
    }

    /**
     * Returns null and writes nothing for byte[] keys too.
     */
    @Override
    public String restore(byte[] key, int ttl, byte[] serializedValue) {
        return null;
    }

    @Override
    public String restoreReplace(byte[] key, int ttl, byte[] serializedValue) {
        return null;
    }

    /**
     * Forwarded with the seconds unchanged. It is one of the byte[] calls that reach the store.
     */
    @Override
    public Long expire(byte[] key, int seconds) {
        return this.getJedisFack().expire(key, seconds);
    }

    @Override
    public Long pexpire(byte[] key, long milliseconds) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long expireAt(byte[] key, long unixTime) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws; pttl(byte[]) right below returns null instead, so the two TTL reads behave
     * differently for the same key.
     */
    @Override
    public Long ttl(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns null without asking the store, whereas pttl(String) throws.
     */
    @Override
    public Long pttl(byte[] key) {
        return null;
    }

    /**
     * Returns null for byte[] keys, while touch(String) throws.
     */
    @Override
    public Long touch(byte[] key) {
        return null;
    }

    @Override
    public Boolean setbit(byte[] key, long offset, boolean value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Boolean setbit(byte[] key, long offset, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Boolean getbit(byte[] key, long offset) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long setrange(byte[] key, long offset, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] getrange(byte[] key, long startOffset, long endOffset) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] getSet(byte[] key, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Forwarded to the store's byte[] setnx, which is separate from the String one used by the
     * five-argument set.
     */
    @Override
    public Long setnx(byte[] key, byte[] value) {
        return this.getJedisFack().setnx(key, value);
    }

    /**
     * Forwarded with the seconds unchanged. No byte[] path here rounds milliseconds, because
     * psetex(byte[]) returns null.
     */
    @Override
    public String setex(byte[] key, int seconds, byte[] value) {
        return this.getJedisFack().setex(key, seconds, value);
    }

    /**
     * Returns null and stores nothing, whatever the milliseconds. psetex(String) throws instead.
     */
    @Override
    public String psetex(byte[] key, long milliseconds, byte[] value) {
        return null;
    }

    @Override
    public Long decrBy(byte[] key, long integer) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * decr, incr, incrBy and decrBy all throw for byte[] keys, so counters work only through the
     * String overloads.
     */
    @Override
    public Long decr(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long incrBy(byte[] key, long integer) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double incrByFloat(byte[] key, double value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long incr(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long append(byte[] key, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] substr(byte[] key, int start, int end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Byte-array hash support here is hset, hget, hmset and hmget. Every other byte[] hash call
     * throws, except hset with a map, which returns null.
     */
    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return this.getJedisFack().hset(key,field,value);
    }

    /**
     * Returns null and writes none of the map's entries; hmset(byte[], Map) forwards instead.
     */
    @Override
    public Long hset(byte[] key, Map<byte[], byte[]> hash) {
        return null;
    }

    /**
     * Forwarded to the store's byte[] hget; the array is returned as received.
     */
    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return this.getJedisFack().hget(key,field);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Forwarded with the map as it is. byte[] keys in a Java map compare by identity, so duplicate
     * field contents may appear as separate entries.
     */
    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return this.getJedisFack().hmset(key,hash);
    }

    /**
     * The fields array is passed unchanged, so the order of the results comes from the store.
     */
    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        return this.getJedisFack().hmget(key,fields);
    }

    @Override
    public Long hincrBy(byte[] key, byte[] field, long value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double hincrByFloat(byte[] key, byte[] field, double value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for byte[] keys, unlike hexists(String, String), which forwards.
     */
    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, while the String hdel forwards, so byte[] hash fields can be overwritten but not
     * removed here.
     */
    @Override
    public Long hdel(byte[] key, byte[]... field) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long hlen(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> hvals(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every byte[] list and set call throws, unlike many of their String twins, so list and set
     * data is reachable only through String keys.
     */
    @Override
    public Long rpush(byte[] key, byte[]... args) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long lpush(byte[] key, byte[]... args) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long llen(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> lrange(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String ltrim(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String lset(byte[] key, long index, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] lpop(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] rpop(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, as do all the other byte[] set methods through srandmember.
     */
    @Override
    public Long sadd(byte[] key, byte[]... member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long srem(byte[] key, byte[]... member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] spop(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> spop(byte[] key, long count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long scard(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] srandmember(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> srandmember(byte[] key, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long strlen(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every byte[] sorted-set call throws, including zpopmax and zpopmin, which return null for
     * String keys.
     */
    @Override
    public Long zadd(byte[] key, double score, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrange(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrem(byte[] key, byte[]... member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrank(byte[] key, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zrevrank(byte[] key, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrange(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zcard(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double zscore(byte[] key, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, whereas zpopmax(String) returns null; the same holds for the other byte[] pop
     * overloads below.
     */
    @Override
    public Tuple zpopmax(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zpopmax(byte[] key, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Tuple zpopmin(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zpopmin(byte[] key, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> sort(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zcount(byte[] key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zcount(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByRank(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByScore(byte[] key, double start, double end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByScore(byte[] key, byte[] start, byte[] end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zlexcount(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zremrangeByLex(byte[] key, byte[] min, byte[] max) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for byte[] keys in any position; the String linsert forwards.
     */
    @Override
    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long lpushx(byte[] key, byte[]... arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long rpushx(byte[] key, byte[]... arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Both byte[] blocking pops throw immediately; there is no timeout argument to wait on.
     */
    @Override
    public List<byte[]> blpop(byte[] arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> brpop(byte[] arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * One of the byte[] calls that reach the store, alongside set, get, exists, expire, setnx,
     * setex, hset, hget, hmset and hmget.
     */
    @Override
    public Long del(byte[] key) {
        return this.getJedisFack().del(key);
    }

    /**
     * Throws, whereas unlink(String) returns null; neither removes anything.
     */
    @Override
    public Long unlink(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public byte[] echo(byte[] arg) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for byte[] keys too; each client has just one store.
     */
    @Override
    public Long move(byte[] key, int dbIndex) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long bitcount(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long bitcount(byte[] key, long start, long end) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, and pfcount(byte[]) below always returns 0.
     */
    @Override
    public Long pfadd(byte[] key, byte[]... elements) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns 0 for any byte[] key without reading the store.
     */
    @Override
    public long pfcount(byte[] key) {
        return 0;
    }

    /**
     * Does nothing, so the JedisFake is neither released nor cleared. A closed client, including
     * the shared instance, keeps working afterwards.
     */
    @Override
    public void close() {

    }

    /**
     * Ignores the database index; every later call still goes to this client's single JedisFake.
     */
    @Override
    public void select(int db) {

    }

    /**
     * bitfield and bitfieldReadonly throw for both key forms.
     */
    @Override
    public List<Long> bitfield(String key, String... arguments) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<Long> bitfieldReadonly(String key, String... arguments) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for String keys and for byte[] keys.
     */
    @Override
    public Long hstrlen(String key, String field) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every stream method (xadd, xlen, xrange, xack, the xgroup calls, xpending, xclaim, the xinfo
     * calls) throws, for both key forms.
     */
    @Override
    public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen, boolean approximateLength) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xlen(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public long xack(String key, String group, StreamEntryID... ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String xgroupSetID(String key, String groupname, StreamEntryID id) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public long xgroupDestroy(String key, String groupname) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xgroupDelConsumer(String key, String groupname, String consumerName) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws whatever the range, count or consumer name.
     */
    @Override
    public List<StreamPendingEntry> xpending(String key, String groupname, StreamEntryID start,
                                                    StreamEntryID end, int count, String consumerName) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public long xdel(String key, StreamEntryID... ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public long xtrim(String key, long maxLen, boolean approximateLength) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws before looking at any of the idle-time, retry or force arguments.
     */
    @Override
    public List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, StreamEntryID... ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public StreamInfo xinfoStream(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamGroupInfo> xinfoGroup(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamConsumersInfo> xinfoConsumers(String key, String group) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Both bitpos overloads throw, with or without BitPosParams.
     */
    @Override
    public Long bitpos(String key, boolean value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long bitpos(String key, boolean value, BitPosParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Every geo method throws, for String and byte[] keys, with or without GeoRadiusParam.
     */
    @Override
    public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long geoadd(String key, double longitude, double latitude, String member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double geodist(String key, String member1, String member2) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double geodist(String key, String member1, String member2, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<String> geohash(String key, String... members) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoCoordinate> geopos(String key, String... members) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, matching hincrByFloat(byte[], byte[], double).
     */
    @Override
    public Double hincrByFloat(String key, String field, double value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * The ScanParams forms of the scans throw as well, so MATCH or COUNT options are never read.
     */
    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for String keys, while psetex(byte[]) returns null.
     */
    @Override
    public String psetex(String key, long milliseconds, String value) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws; pttl(byte[]) returns null instead.
     */
    @Override
    public Long pttl(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws for String keys, while touch(byte[]) returns null.
     */
    @Override
    public Long touch(String key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * This options-string form of set throws. The five-argument set is the String overload that
     * understands NX, XX and PX.
     */
    @Override
    public String set(String key, String value, String options) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * zadd with ZAddParams throws, the same as the other String zadd overloads.
     */
    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zadd(String key, double score, String member, ZAddParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws whatever the ZIncrByParams hold.
     */
    @Override
    public Double zincrby(String key, double score, String member, ZIncrByParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<Long> bitfield(byte[] key, byte[]... arguments) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<Long> bitfieldReadonly(byte[] key, byte[]... arguments) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long hstrlen(byte[] key, byte[] field) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * The byte[] stream calls below throw, the same as their String counterparts above.
     */
    @Override
    public byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xlen(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xack(byte[] key, byte[] group, byte[]... ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public String xgroupSetID(byte[] key, byte[] groupname, byte[] id) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xgroupDestroy(byte[] key, byte[] groupname) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumerName) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xdel(byte[] key, byte[]... ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long xtrim(byte[] key, long maxLen, boolean approximateLength) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> xpending(byte[] key, byte[] groupname, byte[] start, byte[] end, int count, byte[] consumerName) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws before any of the ids are read.
     */
    @Override
    public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime, int retries, boolean force, byte[][] ids) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public StreamInfo xinfoStream(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamGroupInfo> xinfoGroup(byte[] key) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * The byte[] geo calls throw like the String ones.
     */
    @Override
    public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double geodist(byte[] key, byte[] member1, byte[] member2) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<byte[]> geohash(byte[] key, byte[]... members) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoCoordinate> geopos(byte[] key, byte[]... members) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * byte[] hash scans throw, with or without ScanParams.
     */
    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws, as do both other byte[] set overloads with options except the SetParams one, which
     * returns null.
     */
    @Override
    public String set(byte[] key, byte[] value, byte[] options) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * byte[] set scans throw in both forms.
     */
    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * byte[] zadd with ZAddParams throws, the same as the other byte[] zadd calls.
     */
    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * byte[] zscan throws with or without ScanParams.
     */
    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Returns the shared immutable list from Collections.emptyList, so a caller that tries to add
     * to it gets UnsupportedOperationException.
     */
    @Override
    public List<Map> getRedisInfo() {
        return Collections.emptyList();
    }

    /**
     * Ignores entries, even a negative one, and returns an empty immutable list.
     */
    @Override
    public List<Slowlog> getLogs(long entries) {
        return Collections.emptyList();
    }

    /**
     * Always 0L, even after keys have been written through this client, because the store is not
     * asked.
     */
    @Override
    public Long dbSize() {
        return 0L;
    }

    /**
     * Throws without running the script; the varargs eval below does the same.
     */
    @Override
    public Object eval(String script, String key, List<String> args) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }

    /**
     * Throws whatever keyCount and args are given, so no script runs against the store.
     */
    @Override
    public Object eval(String script, int keyCount, String... args) {
        throw new KDException(FakeErrorCode.redisFakeMethodNotImpl);
    }
}
