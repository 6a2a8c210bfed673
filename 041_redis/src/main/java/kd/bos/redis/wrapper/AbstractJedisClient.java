/*
 * Every command here is a single call on the one delegate held in jedis, with no retry, reconnect
 * or catch of its own. Replies and exceptions come back exactly as Jedis gives them. Only a few
 * methods reshape their arguments. The old-style SET overloads build a SetParams through
 * setParams, and the byte flags go through text first. The int-cursor scans turn the cursor into
 * its decimal text, and the byte xpending casts the raw reply list. parseInfo turns INFO text into
 * a map.
 */
package kd.bos.redis.wrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import redis.clients.jedis.commands.BinaryJedisCommands;
import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.params.GeoRadiusParam;
import redis.clients.jedis.params.SetParams;
import redis.clients.jedis.params.ZAddParams;
import redis.clients.jedis.params.ZIncrByParams;
import redis.clients.jedis.util.SafeEncoder;

/**
 * The JedisClient commands that go the same way over one Jedis connection and over a ShardedJedis
 * (both are JedisCommands and BinaryJedisCommands): each goes to the delegate's command of the same
 * name. The subclasses keep what differs: the constructor, close, select, the one-key blocking pops,
 * eval, keys, dbSize, the info and the slow log. JedisCluster is neither, so ClusterJedisClient
 * stays on its own. A subclass names JedisClient again in its own implements clause, since
 * RedisTracker's proxy takes only the interfaces a class declares itself.
 */
public abstract class AbstractJedisClient<T extends JedisCommands & BinaryJedisCommands> implements JedisClient {

    /**
     * The one delegate, fixed at construction. Its two-part type bound lets both the String and
     * the byte[] command sets be called on this single field without casts.
     */
    protected final T jedis;

    /**
     * Stores the delegate as given, without a null check. A null delegate therefore fails with a
     * NullPointerException only at the first command, not here.
     */
    protected AbstractJedisClient(T jedis) {
        this.jedis = jedis;
    }

    /**
     * The older SET form: nxxx is "NX" or "XX" (or null), expx "EX" (seconds) or "PX"
     * (milliseconds) with time, e.g. set(k, v, "NX", "PX", 500).
     */
    static SetParams setParams(String nxxx, String expx, long time) {
        // Starts from an empty SetParams. When neither flag below matches, the command goes out as
        // a plain SET with no condition and no expiry.
        SetParams params = SetParams.setParams();
        // Flags match ignoring case, so "nx" and "NX" both give NX. Any other word, or null, adds
        // no condition: "ZZ" writes unconditionally.
        if ("NX".equalsIgnoreCase(nxxx)) {
            params.nx();
        } else if ("XX".equalsIgnoreCase(nxxx)) {
            params.xx();
        }
        // The time is used only when expx is EX or PX. set(k, v, "NX", "EX", 30) expires after 30
        // seconds and the same call with "PX" after 30 milliseconds. An unknown or null expx drops
        // the time altogether.
        if ("EX".equalsIgnoreCase(expx)) {
            params.ex(time);
        } else if ("PX".equalsIgnoreCase(expx)) {
            params.px(time);
        }
        return params;
    }

    /**
     * Decodes a byte flag to text with Jedis's SafeEncoder, so the byte SET overloads can share
     * setParams. A null array stays null, which setParams reads as no flag.
     */
    static String text(byte[] bytes) {
        return bytes == null ? null : SafeEncoder.encode(bytes);
    }

    @Override
    public String set(String key, String value, String nxxx) {
        // Only the condition is passed: a null expx and a time of 0 add no expiry. So set(k, v,
        // "XX") writes only when k already exists, and set(k, v, "NX") only when it does not.
        return jedis.set(key, value, setParams(nxxx, null, 0));
    }

    @Override
    public String set(String key, String value, String nxxx, String expx, long time) {
        // The reply is the delegate's: "OK" when the value was written, null when an NX or XX
        // condition kept it from being written.
        return jedis.set(key, value, setParams(nxxx, expx, time));
    }

    @Override
    public String set(byte[] key, byte[] value, byte[] nxxx) {
        // The byte flag is decoded before matching, so a flag whose bytes spell nx in any case
        // acts like the String form; a null flag gives an unconditional SET.
        return jedis.set(key, value, setParams(text(nxxx), null, 0));
    }

    @Override
    public String set(byte[] key, byte[] value, byte[] nxxx, byte[] expx, long time) {
        // Both byte flags are decoded, so the expiry unit is chosen the same way as in the String
        // overload; a time with an unknown expx is ignored.
        return jedis.set(key, value, setParams(text(nxxx), text(expx), time));
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
        // The int cursor is sent as its decimal text, e.g. 0 becomes "0", which starts a scan. The
        // cursor for the next call comes back in the ScanResult as a String, so further pages use
        // the String overload.
        return jedis.hscan(key, String.valueOf(cursor));
    }

    @Override
    public ScanResult<String> sscan(String key, int cursor) {
        // Same cursor rule as hscan: the int is sent as text, and the returned String cursor
        // drives the next page.
        return jedis.sscan(key, String.valueOf(cursor));
    }

    @Override
    public ScanResult<Tuple> zscan(String key, int cursor) {
        // Same cursor rule for sorted sets; each page item is a Tuple holding the member and its
        // score.
        return jedis.zscan(key, String.valueOf(cursor));
    }

    static Map<String, String> parseInfo(String info) {
        // Each "name:value" line of INFO text becomes one entry, e.g. "used_memory:1024" maps
        // used_memory to "1024".
        Map<String, String> map = new HashMap<>();
        // Splits on a newline with an optional carriage return before it, so both CRLF and LF text
        // parse. An empty reply gives one empty line and so an empty map; a null reply throws a
        // NullPointerException.
        for (String line : info.split("\r?\n")) {
            int colon = line.indexOf(':');
            // Skips "# Section" headers and any line with no name before its first colon (colon at
            // index 0 or absent). Only the first colon splits, so "a:b:c" maps a to "b:c". A name
            // seen twice keeps its last value.
            if (!line.startsWith("#") && colon > 0) {
                map.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        return map;
    }

    @Override
    public Long del(String key) {
        // A single-key DEL: the reply counts keys removed, so it is 0 or 1 here.
        return jedis.del(key);
    }

    @Override
    public Long unlink(String key) {
        // Removes the key like del but lets Redis free the value's memory in the background; the
        // count is again 0 or 1.
        return jedis.unlink(key);
    }

    @Override
    public Boolean exists(String key) {
        return jedis.exists(key);
    }

    @Override
    public Long expire(String key, int second) {
        // The timeout is in seconds from now. The reply is 1 when it was set and 0 when the key
        // does not exist.
        return jedis.expire(key, second);
    }

    @Override
    public String get(String key) {
        return jedis.get(key);
    }

    @Override
    public Long hdel(String key, String... keys) {
        // The varargs here are field names of the one hash, not Redis keys. The count is of fields
        // actually removed, so absent fields add nothing.
        return jedis.hdel(key, keys);
    }

    @Override
    public Boolean hexists(String key, String field) {
        return jedis.hexists(key, field);
    }

    @Override
    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Set<String> hkeys(String key) {
        return jedis.hkeys(key);
    }

    @Override
    public Long hlen(String key) {
        return jedis.hlen(key);
    }

    @Override
    public List<String> hmget(String key, String... keys) {
        return jedis.hmget(key, keys);
    }

    @Override
    public String hmset(String key, Map<String, String> keyValues) {
        // Writes every field of the map in one command and returns a status; the count of new
        // fields comes only from the map overload of hset.
        return jedis.hmset(key, keyValues);
    }

    @Override
    public Long hset(String key, String field, String value) {
        return jedis.hset(key, field, value);
    }

    @Override
    public Long hset(String key, Map<String, String> keyValues) {
        // Sends all pairs in one HSET and counts only fields that were new. Two fields where one
        // already existed give 1.
        return jedis.hset(key, keyValues);
    }

    @Override
    public Long incr(String key) {
        return jedis.incr(key);
    }

    @Override
    public String lindex(String key, long index) {
        // Negative indexes count from the tail, so -1 is the last element. An index outside the
        // list gives null.
        return jedis.lindex(key, index);
    }

    @Override
    public Long llen(String key) {
        return jedis.llen(key);
    }

    @Override
    public List<String> lrange(String key, long start, long end) {
        // Both ends are inclusive and negatives count from the tail, so 0 and -1 return the whole
        // list and 0 and 0 only the head.
        return jedis.lrange(key, start, end);
    }

    @Override
    public Long lrem(String key, long length, String payload) {
        // length is the Redis count argument. Above 0 it removes that many equal elements from the
        // head, below 0 from the tail, and 0 removes every equal element.
        return jedis.lrem(key, length, payload);
    }

    @Override
    public String lset(String key, long index, String value) {
        return jedis.lset(key, index, value);
    }

    @Override
    public Long rpush(String key, String... values) {
        return jedis.rpush(key, values);
    }

    @Override
    public Long sadd(String key, String... values) {
        return jedis.sadd(key, values);
    }

    @Override
    public Long scard(String key) {
        return jedis.scard(key);
    }

    @Override
    public String set(String key, String value) {
        return jedis.set(key, value);
    }

    @Override
    public String set(String key, String value, SetParams setParams) {
        return jedis.set(key, value, setParams);
    }

    @Override
    public String setex(String key, int timeoutSeconds, String value) {
        // Argument order follows SETEX: seconds come before the value, unlike set with "EX" where
        // the time comes last.
        return jedis.setex(key, timeoutSeconds, value);
    }

    @Override
    public Set<String> smembers(String key) {
        return jedis.smembers(key);
    }

    @Override
    public Long srem(String key, String... values) {
        return jedis.srem(key, values);
    }

    @Override
    public Long persist(String key) {
        return jedis.persist(key);
    }

    @Override
    public String type(String key) {
        return jedis.type(key);
    }

    @Override
    public byte[] dump(String key) {
        return jedis.dump(key);
    }

    @Override
    public String restore(String key, int ttl, byte[] serializedValue) {
        // Restores a DUMP payload under key. ttl is in milliseconds and 0 keeps no expiry. Redis
        // refuses when the key already exists; restoreReplace overwrites it instead.
        return jedis.restore(key, ttl, serializedValue);
    }

    @Override
    public String restoreReplace(String key, int ttl, byte[] serializedValue) {
        return jedis.restoreReplace(key, ttl, serializedValue);
    }

    @Override
    public Long pexpire(String key, long milliseconds) {
        return jedis.pexpire(key, milliseconds);
    }

    @Override
    public Long expireAt(String key, long unixTime) {
        // unixTime is seconds since the epoch, while pexpireAt takes milliseconds. A time already
        // past makes Redis delete the key.
        return jedis.expireAt(key, unixTime);
    }

    @Override
    public Long pexpireAt(String key, long millisecondsTimestamp) {
        return jedis.pexpireAt(key, millisecondsTimestamp);
    }

    @Override
    public Long ttl(String key) {
        // Besides the seconds left, -1 means the key has no expiry and -2 means the key does not
        // exist.
        return jedis.ttl(key);
    }

    @Override
    public Boolean setbit(String key, long offset, boolean value) {
        return jedis.setbit(key, offset, value);
    }

    @Override
    public Boolean setbit(String key, long offset, String value) {
        return jedis.setbit(key, offset, value);
    }

    @Override
    public Boolean getbit(String key, long offset) {
        return jedis.getbit(key, offset);
    }

    @Override
    public Long setrange(String key, long offset, String value) {
        return jedis.setrange(key, offset, value);
    }

    @Override
    public String getrange(String key, long startOffset, long endOffset) {
        return jedis.getrange(key, startOffset, endOffset);
    }

    @Override
    public String getSet(String key, String value) {
        return jedis.getSet(key, value);
    }

    @Override
    public Long setnx(String key, String value) {
        // Returns 1 when the key was written and 0 when it already existed. Unlike set with "NX",
        // it cannot attach an expiry in the same command.
        return jedis.setnx(key, value);
    }

    @Override
    public Long decrBy(String key, long integer) {
        return jedis.decrBy(key, integer);
    }

    @Override
    public Long decr(String key) {
        return jedis.decr(key);
    }

    @Override
    public Long incrBy(String key, long integer) {
        return jedis.incrBy(key, integer);
    }

    @Override
    public Double incrByFloat(String key, double value) {
        return jedis.incrByFloat(key, value);
    }

    @Override
    public Long append(String key, String value) {
        return jedis.append(key, value);
    }

    /**
     * Both offsets are inclusive and negatives count from the end; "hello" with 1 and 3 gives
     * "ell".
     */
    @Override
    public String substr(String key, int start, int end) {
        return jedis.substr(key, start, end);
    }

    @Override
    public Long hsetnx(String key, String field, String value) {
        return jedis.hsetnx(key, field, value);
    }

    @Override
    public Long hincrBy(String key, String field, long value) {
        return jedis.hincrBy(key, field, value);
    }

    @Override
    public List<String> hvals(String key) {
        return jedis.hvals(key);
    }

    @Override
    public Long lpush(String key, String... values) {
        return jedis.lpush(key, values);
    }

    @Override
    public String ltrim(String key, long start, long end) {
        return jedis.ltrim(key, start, end);
    }

    @Override
    public String lpop(String key) {
        return jedis.lpop(key);
    }

    @Override
    public String rpop(String key) {
        return jedis.rpop(key);
    }

    @Override
    public String spop(String key) {
        return jedis.spop(key);
    }

    /**
     * Removes up to count random members and returns them; a set smaller than count is emptied.
     */
    @Override
    public Set<String> spop(String key, long count) {
        return jedis.spop(key, count);
    }

    @Override
    public Boolean sismember(String key, String member) {
        return jedis.sismember(key, member);
    }

    @Override
    public String srandmember(String key) {
        return jedis.srandmember(key);
    }

    @Override
    public List<String> srandmember(String key, int count) {
        // A positive count gives distinct members. A negative one may repeat members and always
        // returns that many, e.g. -3 gives three even from a two-member set.
        return jedis.srandmember(key, count);
    }

    @Override
    public Long strlen(String key) {
        return jedis.strlen(key);
    }

    @Override
    public Long zadd(String key, double score, String member) {
        // Counts members newly added, so updating the score of an existing member returns 0.
        return jedis.zadd(key, score, member);
    }

    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers) {
        return jedis.zadd(key, scoreMembers);
    }

    @Override
    public Set<String> zrange(String key, long start, long end) {
        return jedis.zrange(key, start, end);
    }

    @Override
    public Long zrem(String key, String... member) {
        return jedis.zrem(key, member);
    }

    @Override
    public Double zincrby(String key, double score, String member) {
        return jedis.zincrby(key, score, member);
    }

    @Override
    public Long zrank(String key, String member) {
        return jedis.zrank(key, member);
    }

    @Override
    public Long zrevrank(String key, String member) {
        return jedis.zrevrank(key, member);
    }

    @Override
    public Set<String> zrevrange(String key, long start, long end) {
        // Ranks are counted from the highest score, so 0 and 0 give the top member.
        return jedis.zrevrange(key, start, end);
    }

    @Override
    public Set<Tuple> zrangeWithScores(String key, long start, long end) {
        return jedis.zrangeWithScores(key, start, end);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(String key, long start, long end) {
        return jedis.zrevrangeWithScores(key, start, end);
    }

    @Override
    public Long zcard(String key) {
        return jedis.zcard(key);
    }

    @Override
    public Double zscore(String key, String member) {
        return jedis.zscore(key, member);
    }

    @Override
    public Tuple zpopmax(String key) {
        return jedis.zpopmax(key);
    }

    @Override
    public Set<Tuple> zpopmax(String key, int count) {
        return jedis.zpopmax(key, count);
    }

    @Override
    public Tuple zpopmin(String key) {
        return jedis.zpopmin(key);
    }

    @Override
    public Set<Tuple> zpopmin(String key, int count) {
        return jedis.zpopmin(key, count);
    }

    @Override
    public List<String> sort(String key) {
        return jedis.sort(key);
    }

    @Override
    public List<String> sort(String key, SortingParams sortingParameters) {
        return jedis.sort(key, sortingParameters);
    }

    @Override
    public Long zcount(String key, double min, double max) {
        return jedis.zcount(key, min, max);
    }

    @Override
    public Long zcount(String key, String min, String max) {
        // String bounds take Redis range syntax: "(1" excludes 1, and "-inf" and "+inf" leave an
        // end open.
        return jedis.zcount(key, min, max);
    }

    @Override
    public Set<String> zrangeByScore(String key, double min, double max) {
        return jedis.zrangeByScore(key, min, max);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max) {
        return jedis.zrangeByScore(key, min, max);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, double max, double min) {
        // The bounds come max first, then min, as in ZREVRANGEBYSCORE. Passing them in
        // min-then-max order returns an empty set.
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<String> zrangeByScore(String key, double min, double max, int offset, int count) {
        // offset and count page through the matches, e.g. offset 10 and count 5 give the 11th to
        // 15th member in score order.
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min) {
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByScore(String key, String max, String min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(String key, String max, String min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Long zremrangeByRank(String key, long start, long end) {
        // Ranks are inclusive and negatives count from the top, so 0 and -1 empty the sorted set.
        return jedis.zremrangeByRank(key, start, end);
    }

    @Override
    public Long zremrangeByScore(String key, double start, double end) {
        return jedis.zremrangeByScore(key, start, end);
    }

    @Override
    public Long zremrangeByScore(String key, String start, String end) {
        return jedis.zremrangeByScore(key, start, end);
    }

    @Override
    public Long zlexcount(String key, String min, String max) {
        // Lex bounds need a prefix: "[a" includes a, "(a" excludes it, and "-" and "+" are the
        // open ends. The order is defined for members that all share one score.
        return jedis.zlexcount(key, min, max);
    }

    @Override
    public Set<String> zrangeByLex(String key, String min, String max) {
        return jedis.zrangeByLex(key, min, max);
    }

    @Override
    public Set<String> zrangeByLex(String key, String min, String max, int offset, int count) {
        return jedis.zrangeByLex(key, min, max, offset, count);
    }

    @Override
    public Set<String> zrevrangeByLex(String key, String max, String min) {
        return jedis.zrevrangeByLex(key, max, min);
    }

    @Override
    public Set<String> zrevrangeByLex(String key, String max, String min, int offset, int count) {
        return jedis.zrevrangeByLex(key, max, min, offset, count);
    }

    @Override
    public Long zremrangeByLex(String key, String min, String max) {
        return jedis.zremrangeByLex(key, min, max);
    }

    @Override
    public Long linsert(String key, ListPosition where, String pivot, String value) {
        return jedis.linsert(key, where, pivot, value);
    }

    @Override
    public Long lpushx(String key, String... values) {
        return jedis.lpushx(key, values);
    }

    @Override
    public Long rpushx(String key, String... values) {
        return jedis.rpushx(key, values);
    }

    @Override
    public List<String> blpop(int timeout, String key) {
        // Blocks up to timeout seconds on this one key, and 0 waits without limit. A reply holds
        // the key and then the popped value.
        return jedis.blpop(timeout, key);
    }

    @Override
    public List<String> brpop(int timeout, String key) {
        return jedis.brpop(timeout, key);
    }

    @Override
    public String echo(String message) {
        return jedis.echo(message);
    }

    @Override
    public Long move(String key, int dbIndex) {
        // Moves the key to database dbIndex of the same server. It returns 1 when moved and 0 when
        // the key is absent here or already present there.
        return jedis.move(key, dbIndex);
    }

    @Override
    public Long bitcount(String key) {
        return jedis.bitcount(key);
    }

    @Override
    public Long bitcount(String key, long start, long end) {
        // start and end are byte offsets, inclusive, not bit offsets; 0 and 0 count the set bits
        // of the first byte only.
        return jedis.bitcount(key, start, end);
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
        // The cursor is the text returned by the previous call. "0" starts the scan, and a
        // returned "0" means the iteration is complete.
        return jedis.hscan(key, cursor);
    }

    @Override
    public ScanResult<String> sscan(String key, String cursor) {
        return jedis.sscan(key, cursor);
    }

    @Override
    public ScanResult<Tuple> zscan(String key, String cursor) {
        return jedis.zscan(key, cursor);
    }

    @Override
    public Long pfadd(String key, String... elements) {
        // Returns 1 when the HyperLogLog's registers changed, which happens when at least one
        // element was new to it.
        return jedis.pfadd(key, elements);
    }

    @Override
    public long pfcount(String key) {
        // The return type is a primitive long, so unlike the boxed replies of most methods here it
        // is never null.
        return jedis.pfcount(key);
    }

    @Override
    public String set(byte[] key, byte[] value) {
        // The byte overloads pass keys and values untouched, so binary data reaches Redis without
        // any text encoding step.
        return jedis.set(key, value);
    }

    @Override
    public String set(byte[] key, byte[] value, SetParams setParams) {
        return jedis.set(key, value, setParams);
    }

    @Override
    public byte[] get(byte[] key) {
        return jedis.get(key);
    }

    @Override
    public Boolean exists(byte[] key) {
        return jedis.exists(key);
    }

    @Override
    public Long persist(byte[] key) {
        return jedis.persist(key);
    }

    @Override
    public String type(byte[] key) {
        return jedis.type(key);
    }

    @Override
    public byte[] dump(byte[] key) {
        return jedis.dump(key);
    }

    @Override
    public String restore(byte[] key, int ttl, byte[] serializedValue) {
        // Same rules as the String restore: ttl in milliseconds, with 0 for no expiry, and a
        // refusal when the key exists.
        return jedis.restore(key, ttl, serializedValue);
    }

    @Override
    public String restoreReplace(byte[] key, int ttl, byte[] serializedValue) {
        return jedis.restoreReplace(key, ttl, serializedValue);
    }

    @Override
    public Long expire(byte[] key, int seconds) {
        return jedis.expire(key, seconds);
    }

    @Override
    public Long pexpire(byte[] key, long milliseconds) {
        return jedis.pexpire(key, milliseconds);
    }

    @Override
    public Long expireAt(byte[] key, long unixTime) {
        return jedis.expireAt(key, unixTime);
    }

    @Override
    public Long pexpireAt(byte[] key, long millisecondsTimestamp) {
        return jedis.pexpireAt(key, millisecondsTimestamp);
    }

    @Override
    public Long ttl(byte[] key) {
        return jedis.ttl(key);
    }

    @Override
    public Long pttl(byte[] key) {
        // Like ttl but in milliseconds, with the same -1 and -2 answers.
        return jedis.pttl(key);
    }

    @Override
    public Long touch(byte[] key) {
        // Only updates the key's last access time; the reply counts keys that existed.
        return jedis.touch(key);
    }

    @Override
    public Boolean setbit(byte[] key, long offset, boolean value) {
        return jedis.setbit(key, offset, value);
    }

    @Override
    public Boolean setbit(byte[] key, long offset, byte[] value) {
        return jedis.setbit(key, offset, value);
    }

    @Override
    public Boolean getbit(byte[] key, long offset) {
        return jedis.getbit(key, offset);
    }

    @Override
    public Long setrange(byte[] key, long offset, byte[] value) {
        return jedis.setrange(key, offset, value);
    }

    @Override
    public byte[] getrange(byte[] key, long startOffset, long endOffset) {
        return jedis.getrange(key, startOffset, endOffset);
    }

    @Override
    public byte[] getSet(byte[] key, byte[] value) {
        return jedis.getSet(key, value);
    }

    @Override
    public Long setnx(byte[] key, byte[] value) {
        return jedis.setnx(key, value);
    }

    @Override
    public String setex(byte[] key, int seconds, byte[] value) {
        return jedis.setex(key, seconds, value);
    }

    @Override
    public String psetex(byte[] key, long milliseconds, byte[] value) {
        // Argument order follows PSETEX: milliseconds before the value.
        return jedis.psetex(key, milliseconds, value);
    }

    @Override
    public Long decrBy(byte[] key, long integer) {
        return jedis.decrBy(key, integer);
    }

    @Override
    public Long decr(byte[] key) {
        return jedis.decr(key);
    }

    @Override
    public Long incrBy(byte[] key, long integer) {
        return jedis.incrBy(key, integer);
    }

    @Override
    public Double incrByFloat(byte[] key, double value) {
        return jedis.incrByFloat(key, value);
    }

    @Override
    public Long incr(byte[] key) {
        return jedis.incr(key);
    }

    @Override
    public Long append(byte[] key, byte[] value) {
        return jedis.append(key, value);
    }

    @Override
    public byte[] substr(byte[] key, int start, int end) {
        return jedis.substr(key, start, end);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return jedis.hset(key, field, value);
    }

    @Override
    public Long hset(byte[] key, Map<byte[], byte[]> hash) {
        return jedis.hset(key, hash);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedis.hget(key, field);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedis.hsetnx(key, field, value);
    }

    @Override
    public String hmset(byte[] key, Map<byte[], byte[]> hash) {
        return jedis.hmset(key, hash);
    }

    @Override
    public List<byte[]> hmget(byte[] key, byte[]... fields) {
        // The result lines up with fields by position, and a missing field gives null in its
        // place.
        return jedis.hmget(key, fields);
    }

    @Override
    public Long hincrBy(byte[] key, byte[] field, long value) {
        return jedis.hincrBy(key, field, value);
    }

    @Override
    public Double hincrByFloat(byte[] key, byte[] field, double value) {
        return jedis.hincrByFloat(key, field, value);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedis.hexists(key, field);
    }

    @Override
    public Long hdel(byte[] key, byte[]... field) {
        return jedis.hdel(key, field);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedis.hlen(key);
    }

    @Override
    public Set<byte[]> hkeys(byte[] key) {
        // byte[] compares by identity, so contains on the returned set with a fresh array of the
        // same bytes does not find the member.
        return jedis.hkeys(key);
    }

    @Override
    public List<byte[]> hvals(byte[] key) {
        return jedis.hvals(key);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Long rpush(byte[] key, byte[]... args) {
        return jedis.rpush(key, args);
    }

    @Override
    public Long lpush(byte[] key, byte[]... args) {
        return jedis.lpush(key, args);
    }

    @Override
    public Long llen(byte[] key) {
        return jedis.llen(key);
    }

    @Override
    public List<byte[]> lrange(byte[] key, long start, long end) {
        return jedis.lrange(key, start, end);
    }

    @Override
    public String ltrim(byte[] key, long start, long end) {
        return jedis.ltrim(key, start, end);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        return jedis.lindex(key, index);
    }

    @Override
    public String lset(byte[] key, long index, byte[] value) {
        return jedis.lset(key, index, value);
    }

    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        // count follows the String lrem rule: its sign picks the end to search from, and 0 removes
        // every equal element.
        return jedis.lrem(key, count, value);
    }

    @Override
    public byte[] lpop(byte[] key) {
        return jedis.lpop(key);
    }

    @Override
    public byte[] rpop(byte[] key) {
        return jedis.rpop(key);
    }

    @Override
    public Long sadd(byte[] key, byte[]... member) {
        return jedis.sadd(key, member);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        // As with hkeys, members are byte arrays that compare by identity, so look members up by
        // comparing contents.
        return jedis.smembers(key);
    }

    @Override
    public Long srem(byte[] key, byte[]... member) {
        return jedis.srem(key, member);
    }

    @Override
    public byte[] spop(byte[] key) {
        return jedis.spop(key);
    }

    @Override
    public Set<byte[]> spop(byte[] key, long count) {
        return jedis.spop(key, count);
    }

    @Override
    public Long scard(byte[] key) {
        return jedis.scard(key);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        return jedis.sismember(key, member);
    }

    @Override
    public byte[] srandmember(byte[] key) {
        return jedis.srandmember(key);
    }

    @Override
    public List<byte[]> srandmember(byte[] key, int count) {
        return jedis.srandmember(key, count);
    }

    @Override
    public Long strlen(byte[] key) {
        return jedis.strlen(key);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member) {
        return jedis.zadd(key, score, member);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
        // A map keyed by byte[] is keyed by array identity, so two arrays with equal bytes are two
        // entries, and both are sent.
        return jedis.zadd(key, scoreMembers);
    }

    @Override
    public Set<byte[]> zrange(byte[] key, long start, long end) {
        return jedis.zrange(key, start, end);
    }

    @Override
    public Long zrem(byte[] key, byte[]... member) {
        return jedis.zrem(key, member);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member) {
        return jedis.zincrby(key, score, member);
    }

    @Override
    public Long zrank(byte[] key, byte[] member) {
        return jedis.zrank(key, member);
    }

    @Override
    public Long zrevrank(byte[] key, byte[] member) {
        return jedis.zrevrank(key, member);
    }

    @Override
    public Set<byte[]> zrevrange(byte[] key, long start, long end) {
        return jedis.zrevrange(key, start, end);
    }

    @Override
    public Set<Tuple> zrangeWithScores(byte[] key, long start, long end) {
        return jedis.zrangeWithScores(key, start, end);
    }

    @Override
    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long end) {
        return jedis.zrevrangeWithScores(key, start, end);
    }

    @Override
    public Long zcard(byte[] key) {
        return jedis.zcard(key);
    }

    @Override
    public Double zscore(byte[] key, byte[] member) {
        return jedis.zscore(key, member);
    }

    @Override
    public Tuple zpopmax(byte[] key) {
        return jedis.zpopmax(key);
    }

    @Override
    public Set<Tuple> zpopmax(byte[] key, int count) {
        return jedis.zpopmax(key, count);
    }

    @Override
    public Tuple zpopmin(byte[] key) {
        return jedis.zpopmin(key);
    }

    @Override
    public Set<Tuple> zpopmin(byte[] key, int count) {
        return jedis.zpopmin(key, count);
    }

    @Override
    public List<byte[]> sort(byte[] key) {
        return jedis.sort(key);
    }

    @Override
    public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
        return jedis.sort(key, sortingParameters);
    }

    @Override
    public Long zcount(byte[] key, double min, double max) {
        return jedis.zcount(key, min, max);
    }

    @Override
    public Long zcount(byte[] key, byte[] min, byte[] max) {
        return jedis.zcount(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max) {
        return jedis.zrangeByScore(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max) {
        return jedis.zrangeByScore(key, min, max);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min) {
        // Bytes follow the String form's order: max comes before min.
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min) {
        return jedis.zrevrangeByScore(key, max, min);
    }

    @Override
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedis.zrangeByScore(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedis.zrevrangeByScore(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        return jedis.zrangeByScoreWithScores(key, min, max);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        return jedis.zrevrangeByScoreWithScores(key, max, min);
    }

    @Override
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
    }

    @Override
    public Long zremrangeByRank(byte[] key, long start, long end) {
        // Same inclusive ranks as the String form; negatives count from the highest rank.
        return jedis.zremrangeByRank(key, start, end);
    }

    @Override
    public Long zremrangeByScore(byte[] key, double start, double end) {
        return jedis.zremrangeByScore(key, start, end);
    }

    @Override
    public Long zremrangeByScore(byte[] key, byte[] start, byte[] end) {
        return jedis.zremrangeByScore(key, start, end);
    }

    @Override
    public Long zlexcount(byte[] key, byte[] min, byte[] max) {
        // The byte bounds carry the same prefixes as the text form, "[" or "(", or "-" and "+".
        return jedis.zlexcount(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max) {
        return jedis.zrangeByLex(key, min, max);
    }

    @Override
    public Set<byte[]> zrangeByLex(byte[] key, byte[] min, byte[] max, int offset, int count) {
        return jedis.zrangeByLex(key, min, max, offset, count);
    }

    @Override
    public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min) {
        return jedis.zrevrangeByLex(key, max, min);
    }

    @Override
    public Set<byte[]> zrevrangeByLex(byte[] key, byte[] max, byte[] min, int offset, int count) {
        return jedis.zrevrangeByLex(key, max, min, offset, count);
    }

    @Override
    public Long zremrangeByLex(byte[] key, byte[] min, byte[] max) {
        return jedis.zremrangeByLex(key, min, max);
    }

    @Override
    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value) {
        // Inserts before or after the first element equal to pivot. It returns the new length, -1
        // when pivot is absent and 0 when the key is missing.
        return jedis.linsert(key, where, pivot, value);
    }

    @Override
    public Long lpushx(byte[] key, byte[]... arg) {
        // Pushes only onto an existing list; for a missing key nothing is created and the reply is
        // 0.
        return jedis.lpushx(key, arg);
    }

    @Override
    public Long rpushx(byte[] key, byte[]... arg) {
        return jedis.rpushx(key, arg);
    }

    @Override
    public Long del(byte[] key) {
        return jedis.del(key);
    }

    @Override
    public Long unlink(byte[] key) {
        return jedis.unlink(key);
    }

    @Override
    public byte[] echo(byte[] arg) {
        return jedis.echo(arg);
    }

    @Override
    public Long move(byte[] key, int dbIndex) {
        // Same reply as the String move: 1 when moved, 0 otherwise.
        return jedis.move(key, dbIndex);
    }

    @Override
    public Long bitcount(byte[] key) {
        return jedis.bitcount(key);
    }

    @Override
    public Long bitcount(byte[] key, long start, long end) {
        return jedis.bitcount(key, start, end);
    }

    @Override
    public Long pfadd(byte[] key, byte[]... elements) {
        return jedis.pfadd(key, elements);
    }

    @Override
    public long pfcount(byte[] key) {
        return jedis.pfcount(key);
    }

    @Override
    public List<Long> bitfield(String key, String... arguments) {
        // arguments are BITFIELD sub-commands as separate words, e.g. "INCRBY", "u8", "0", "1".
        // There is one reply per sub-command that returns a value.
        return jedis.bitfield(key, arguments);
    }

    @Override
    public List<Long> bitfieldReadonly(String key, String... arguments) {
        // Accepts only GET sub-commands, so it can also run on a read-only replica.
        return jedis.bitfieldReadonly(key, arguments);
    }

    @Override
    public Long hstrlen(String key, String field) {
        return jedis.hstrlen(key, field);
    }

    @Override
    public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash) {
        // The id picks the entry id, and StreamEntryID.NEW_ENTRY lets Redis assign the next one.
        // The reply is the id actually stored.
        return jedis.xadd(key, id, hash);
    }

    @Override
    public StreamEntryID xadd(String key, StreamEntryID id, Map<String, String> hash, long maxLen, boolean approximateLength) {
        // maxLen trims the stream after the add. With approximateLength Redis trims in whole
        // nodes, so the stream may keep somewhat more than maxLen entries.
        return jedis.xadd(key, id, hash, maxLen, approximateLength);
    }

    @Override
    public Long xlen(String key) {
        return jedis.xlen(key);
    }

    @Override
    public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
        // Both ids are inclusive and count caps the entries returned; a null start or end leaves
        // that side open in Jedis.
        return jedis.xrange(key, start, end, count);
    }

    @Override
    public List<StreamEntry> xrevrange(String key, StreamEntryID end, StreamEntryID start, int count) {
        // Argument order follows XREVRANGE: end comes before start, and entries come newest first.
        return jedis.xrevrange(key, end, start, count);
    }

    @Override
    public long xack(String key, String group, StreamEntryID... ids) {
        // Counts the ids actually acknowledged; ids not pending in the group add nothing.
        return jedis.xack(key, group, ids);
    }

    @Override
    public String xgroupCreate(String key, String groupname, StreamEntryID id, boolean makeStream) {
        // With makeStream true, a missing stream is created empty instead of the command failing.
        return jedis.xgroupCreate(key, groupname, id, makeStream);
    }

    @Override
    public String xgroupSetID(String key, String groupname, StreamEntryID id) {
        return jedis.xgroupSetID(key, groupname, id);
    }

    @Override
    public long xgroupDestroy(String key, String groupname) {
        return jedis.xgroupDestroy(key, groupname);
    }

    @Override
    public Long xgroupDelConsumer(String key, String groupname, String consumerName) {
        return jedis.xgroupDelConsumer(key, groupname, consumerName);
    }

    @Override
    public List<StreamPendingEntry> xpending(String key, String groupname, StreamEntryID start, StreamEntryID end, int count, String consumerName) {
        return jedis.xpending(key, groupname, start, end, count, consumerName);
    }

    @Override
    public long xdel(String key, StreamEntryID... ids) {
        return jedis.xdel(key, ids);
    }

    @Override
    public long xtrim(String key, long maxLen, boolean approximateLength) {
        return jedis.xtrim(key, maxLen, approximateLength);
    }

    @Override
    public List<StreamEntry> xclaim(String key, String group, String consumername, long minIdleTime, long newIdleTime, int retries, boolean force, StreamEntryID... ids) {
        // Takes over entries pending at least minIdleTime milliseconds. newIdleTime, retries and
        // force map to the IDLE, RETRYCOUNT and FORCE options.
        return jedis.xclaim(key, group, consumername, minIdleTime, newIdleTime, retries, force, ids);
    }

    @Override
    public StreamInfo xinfoStream(String key) {
        return jedis.xinfoStream(key);
    }

    @Override
    public List<StreamGroupInfo> xinfoGroup(String key) {
        return jedis.xinfoGroup(key);
    }

    @Override
    public List<StreamConsumersInfo> xinfoConsumers(String key, String group) {
        return jedis.xinfoConsumers(key, group);
    }

    @Override
    public Long bitpos(String key, boolean value) {
        return jedis.bitpos(key, value);
    }

    @Override
    public Long bitpos(String key, boolean value, BitPosParams params) {
        // params limits the search to a byte range, the same unit as bitcount's offsets.
        return jedis.bitpos(key, value, params);
    }

    @Override
    public Long geoadd(String key, Map<String, GeoCoordinate> memberCoordinateMap) {
        return jedis.geoadd(key, memberCoordinateMap);
    }

    @Override
    public Long geoadd(String key, double longitude, double latitude, String member) {
        // Longitude comes before latitude, as in GEOADD; swapping them can put a point out of
        // range and make Redis reject it.
        return jedis.geoadd(key, longitude, latitude, member);
    }

    @Override
    public Double geodist(String key, String member1, String member2) {
        return jedis.geodist(key, member1, member2);
    }

    @Override
    public Double geodist(String key, String member1, String member2, GeoUnit unit) {
        // Without a unit the distance is in meters; the reply is null when either member is
        // missing.
        return jedis.geodist(key, member1, member2, unit);
    }

    @Override
    public List<String> geohash(String key, String... members) {
        return jedis.geohash(key, members);
    }

    @Override
    public List<GeoCoordinate> geopos(String key, String... members) {
        return jedis.geopos(key, members);
    }

    @Override
    public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        return jedis.georadius(key, longitude, latitude, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit) {
        // Sends the read-only variant of GEORADIUS, which stores no result and so can be served by
        // replicas.
        return jedis.georadiusReadonly(key, longitude, latitude, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadius(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
        return jedis.georadius(key, longitude, latitude, radius, unit, param);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(String key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        return jedis.georadiusReadonly(key, longitude, latitude, radius, unit, geoRadiusParam);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit) {
        return jedis.georadiusByMember(key, member, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit) {
        return jedis.georadiusByMemberReadonly(key, member, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(String key, String member, double radius, GeoUnit unit, GeoRadiusParam param) {
        return jedis.georadiusByMember(key, member, radius, unit, param);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(String key, String member, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        return jedis.georadiusByMemberReadonly(key, member, radius, unit, geoRadiusParam);
    }

    @Override
    public Double hincrByFloat(String key, String field, double value) {
        return jedis.hincrByFloat(key, field, value);
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
        // params adds MATCH and COUNT. COUNT is a hint for the page size, so a page may hold more
        // or fewer entries.
        return jedis.hscan(key, cursor, params);
    }

    @Override
    public String psetex(String key, long milliseconds, String value) {
        return jedis.psetex(key, milliseconds, value);
    }

    @Override
    public Long pttl(String key) {
        return jedis.pttl(key);
    }

    @Override
    public Long touch(String key) {
        return jedis.touch(key);
    }

    @Override
    public ScanResult<String> sscan(String key, String cursor, ScanParams params) {
        return jedis.sscan(key, cursor, params);
    }

    @Override
    public Long zadd(String key, Map<String, Double> scoreMembers, ZAddParams params) {
        // ZAddParams adds NX, XX or CH; with CH the reply counts changed scores as well as new
        // members.
        return jedis.zadd(key, scoreMembers, params);
    }

    @Override
    public Long zadd(String key, double score, String member, ZAddParams params) {
        return jedis.zadd(key, score, member, params);
    }

    @Override
    public Double zincrby(String key, double score, String member, ZIncrByParams params) {
        // With params such as XX, the reply can be null when the condition keeps the increment
        // from happening.
        return jedis.zincrby(key, score, member, params);
    }

    @Override
    public ScanResult<Tuple> zscan(String key, String cursor, ScanParams params) {
        return jedis.zscan(key, cursor, params);
    }

    @Override
    public List<Long> bitfield(byte[] key, byte[]... arguments) {
        return jedis.bitfield(key, arguments);
    }

    @Override
    public List<Long> bitfieldReadonly(byte[] key, byte[]... arguments) {
        return jedis.bitfieldReadonly(key, arguments);
    }

    @Override
    public Long hstrlen(byte[] key, byte[] field) {
        return jedis.hstrlen(key, field);
    }

    @Override
    public byte[] xadd(byte[] key, byte[] id, Map<byte[], byte[]> hash, long maxLen, boolean approximateLength) {
        // Only the trimming overload exists for bytes; the id and the reply are raw id bytes such
        // as "1-0".
        return jedis.xadd(key, id, hash, maxLen, approximateLength);
    }

    @Override
    public Long xlen(byte[] key) {
        return jedis.xlen(key);
    }

    @Override
    public List<byte[]> xrange(byte[] key, byte[] start, byte[] end, long count) {
        // The count is a long here, while the byte xrevrange below takes an int.
        return jedis.xrange(key, start, end, count);
    }

    @Override
    public List<byte[]> xrevrange(byte[] key, byte[] end, byte[] start, int count) {
        return jedis.xrevrange(key, end, start, count);
    }

    @Override
    public Long xack(byte[] key, byte[] group, byte[]... ids) {
        return jedis.xack(key, group, ids);
    }

    @Override
    public String xgroupCreate(byte[] key, byte[] groupname, byte[] id, boolean makeStream) {
        return jedis.xgroupCreate(key, groupname, id, makeStream);
    }

    @Override
    public String xgroupSetID(byte[] key, byte[] groupname, byte[] id) {
        return jedis.xgroupSetID(key, groupname, id);
    }

    @Override
    public Long xgroupDestroy(byte[] key, byte[] groupname) {
        return jedis.xgroupDestroy(key, groupname);
    }

    @Override
    public Long xgroupDelConsumer(byte[] key, byte[] groupname, byte[] consumerName) {
        return jedis.xgroupDelConsumer(key, groupname, consumerName);
    }

    @Override
    public Long xdel(byte[] key, byte[]... ids) {
        return jedis.xdel(key, ids);
    }

    @Override
    public Long xtrim(byte[] key, long maxLen, boolean approximateLength) {
        return jedis.xtrim(key, maxLen, approximateLength);
    }

    /**
     * Jedis gives the entries as a raw reply list.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<byte[]> xpending(byte[] key, byte[] groupname, byte[] start, byte[] end, int count, byte[] consumerName) {
        return (List) jedis.xpending(key, groupname, start, end, count, consumerName);
    }

    @Override
    public List<byte[]> xclaim(byte[] key, byte[] group, byte[] consumername, long minIdleTime, long newIdleTime, int retries, boolean force, byte[][] ids) {
        // Same options as the String xclaim. ids is a plain array rather than varargs, and the
        // reply is raw bytes.
        return jedis.xclaim(key, group, consumername, minIdleTime, newIdleTime, retries, force, ids);
    }

    @Override
    public StreamInfo xinfoStream(byte[] key) {
        return jedis.xinfoStream(key);
    }

    @Override
    public List<StreamGroupInfo> xinfoGroup(byte[] key) {
        return jedis.xinfoGroup(key);
    }

    @Override
    public List<StreamConsumersInfo> xinfoConsumers(byte[] key, byte[] group) {
        return jedis.xinfoConsumers(key, group);
    }

    @Override
    public Long geoadd(byte[] key, Map<byte[], GeoCoordinate> memberCoordinateMap) {
        // Same map rule as the byte zadd: members are keyed by array identity.
        return jedis.geoadd(key, memberCoordinateMap);
    }

    @Override
    public Long geoadd(byte[] key, double longitude, double latitude, byte[] member) {
        return jedis.geoadd(key, longitude, latitude, member);
    }

    @Override
    public Double geodist(byte[] key, byte[] member1, byte[] member2) {
        return jedis.geodist(key, member1, member2);
    }

    @Override
    public Double geodist(byte[] key, byte[] member1, byte[] member2, GeoUnit unit) {
        return jedis.geodist(key, member1, member2, unit);
    }

    @Override
    public List<byte[]> geohash(byte[] key, byte[]... members) {
        return jedis.geohash(key, members);
    }

    @Override
    public List<GeoCoordinate> geopos(byte[] key, byte[]... members) {
        return jedis.geopos(key, members);
    }

    @Override
    public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        return jedis.georadius(key, longitude, latitude, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit) {
        return jedis.georadiusReadonly(key, longitude, latitude, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadius(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam param) {
        return jedis.georadius(key, longitude, latitude, radius, unit, param);
    }

    @Override
    public List<GeoRadiusResponse> georadiusReadonly(byte[] key, double longitude, double latitude, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        return jedis.georadiusReadonly(key, longitude, latitude, radius, unit, geoRadiusParam);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit) {
        return jedis.georadiusByMember(key, member, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit) {
        return jedis.georadiusByMemberReadonly(key, member, radius, unit);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMember(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam param) {
        return jedis.georadiusByMember(key, member, radius, unit, param);
    }

    @Override
    public List<GeoRadiusResponse> georadiusByMemberReadonly(byte[] key, byte[] member, double radius, GeoUnit unit, GeoRadiusParam geoRadiusParam) {
        return jedis.georadiusByMemberReadonly(key, member, radius, unit, geoRadiusParam);
    }

    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor) {
        // The cursor is bytes here, e.g. ScanParams.SCAN_POINTER_START_BINARY for the first call;
        // continue with the cursor bytes from the ScanResult.
        return jedis.hscan(key, cursor);
    }

    @Override
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.hscan(key, cursor, params);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor) {
        return jedis.sscan(key, cursor);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.sscan(key, cursor, params);
    }

    @Override
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers, ZAddParams params) {
        // Same flags as the String form, with members keyed by byte array identity.
        return jedis.zadd(key, scoreMembers, params);
    }

    @Override
    public Long zadd(byte[] key, double score, byte[] member, ZAddParams params) {
        return jedis.zadd(key, score, member, params);
    }

    @Override
    public Double zincrby(byte[] key, double score, byte[] member, ZIncrByParams params) {
        return jedis.zincrby(key, score, member, params);
    }

    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor) {
        // Pages hold Tuples with the binary member and its score; continue with the returned
        // cursor until it is "0".
        return jedis.zscan(key, cursor);
    }

    @Override
    public ScanResult<Tuple> zscan(byte[] key, byte[] cursor, ScanParams params) {
        // Adds MATCH and COUNT to the byte scan; the pattern is matched against the raw member
        // bytes.
        return jedis.zscan(key, cursor, params);
    }

}
