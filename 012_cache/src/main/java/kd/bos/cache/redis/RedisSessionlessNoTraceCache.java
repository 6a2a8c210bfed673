/*
 * Serves a region's sessionless cache from Redis, storing strings, hashes, lists, counters, sets
 * and raw byte values. Each operation borrows a JedisClient through getJedis, runs one or a few
 * commands and closes the client in release. Most operations rethrow a failure as KDException,
 * built by buildJedisExceptionInfo from the command name and arguments. Timeouts pass through
 * toExpireTime, so negative values fall back to the default from the redis.defaulttimeout
 * property. Several string-keyed writes set expiry through _expireKey, which uses a
 * RedisSessionlessTimerExpire shared by every instance resolving the same Redis URL; byte-keyed
 * writes call EXPIRE directly through expireByteKey.
 */
package kd.bos.cache.redis;

import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.redis.lua.LuaManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.ListPosition;
import redis.clients.jedis.commands.MultiKeyCommands;

public class RedisSessionlessNoTraceCache extends AbstractRedisSessionCache
		implements DistributeSessionlessCache{
	/**
	 * Operation names; INCRBY labels incrBy failures in the exception info, and INDEX prefixes the
	 * out-of-range message in insertList.
	 */
	private static final String VALUE = "value";
	private static final String REMOVE = "remove";
	private static final String CONTAINS = "contains";
	private static final String GET_KEYS_WITH_PREFIX = "getKeysWithPrefix";
	private static final String VALUES = "values";
	private static final String INDEX = "index";
	private static final String INCRBY = "incrBy";
	private static final String ADD_TO_SET = "addToSet";

	/**
	 * Holds one RedisSessionlessTimerExpire per resolved Redis URL. It is static, so every
	 * instance whose region resolves to the same server shares the expiry bookkeeping that
	 * _expireKey reads and writes.
	 */
	private static Map<String,RedisSessionlessTimerExpire> timerMap=new ConcurrentHashMap<>();

	/**
	 * Read on every getDefaultTimeout call, so a change to the property takes effect without a new
	 * instance.
	 */
	private final String DEFAULT_TIMEOUT_KEY="redis.defaulttimeout";

	/**
	 * Fallback expiry in seconds (one hour), used when the property is missing or is not an
	 * integer.
	 */
	private final int DEFAULT_TIMEOUT=3600;
	/**
	 * 是否不使用Lua脚本，读取系统属性redis.notLua，默认使用
	 */
	private final boolean NOT_LUA = Boolean.getBoolean("redis.notLua");

	/**
	 * Hash writes with more than this many entries skip the Lua script: 121 entries go through
	 * HMSET plus _expireKey, while 120 go through LuaManager.hmset.
	 */
	private final int MAP_SIZE=120;

	private Log log = LogFactory.getLog(RedisSessionlessNoTraceCache.class);

	/**
	 * Never null after construction, because a null region is stored as the empty string.
	 */
	private String region;

	/**
	 * Bound by getRedisUrl to the timer for this instance's URL, and that is the only place it is
	 * assigned; _expireKey dereferences it, so getRedisUrl must have run on this instance before
	 * any expiring string write.
	 */
	private RedisSessionlessTimerExpire timerExpire;

	public RedisSessionlessNoTraceCache(String region) {
		this.region = region == null ? "" : region;
	}

	/**
	 * Cuts strings longer than 100 characters to their first 100 plus six dots, so a 150-character
	 * value becomes 106 characters; null and short values pass unchanged.
	 */
	private static String truncateValue(String value){
		if(value!=null&&value.length()>100){
			return value.substring(0,100)+"......";
		}
		return value;
	}

	/**
	 * Closes the client whatever isBroken says; a null client is skipped.
	 */
	protected void release(JedisClient jedis,boolean isBroken){
		if(jedis!=null){
			jedis.close();
		}
	}

	/**
	 * Parses the property after trimming, so " 600 " yields 600; an unparsable value such as "abc"
	 * is logged and the 3600-second default is returned.
	 */
	private int getDefaultTimeout(){
		String s=System.getProperty(DEFAULT_TIMEOUT_KEY);
		if(s!=null){
			try {
				return Integer.parseInt(s.trim());
			}catch(Exception t){
				log.error(DEFAULT_TIMEOUT_KEY+" is not legal integer: "+s);
			}
		}
		return DEFAULT_TIMEOUT;
	}

	/**
	 * Looks up the URL under the region's config key and, if that property is unset, under the key
	 * for a null region. It then binds timerExpire to the shared timer for that URL, creating the
	 * timer inside a lock on timerMap.
	 */
	protected String getRedisUrl() {
		String url = null;
		String configKey = CacheConfigKeys.getSessionlessConfigKey(region);
		url = System.getProperty(configKey);
		if (url == null && region != null) {
			configKey = CacheConfigKeys.getSessionlessConfigKey(null);
			url = System.getProperty(configKey);
		}

		// The outer check lets calls skip the lock once the URL already has a timer and this
		// instance is bound; the inner check stops two threads from both creating a timer for the
		// same URL.
		if (!timerMap.containsKey(url) || this.timerExpire ==null) {
			synchronized (timerMap) {
				if (!timerMap.containsKey(url)) {
					timerMap.put(url,new RedisSessionlessTimerExpire(url,this));
				}
			}
			this.timerExpire =timerMap.get(url);
		}
		return url;
	}

	/**
	 * Uses the default timeout, which is read from the property at call time.
	 */
	@Override
	public void put(String key, String value) {
		put(key,value,getDefaultTimeout());
	}

	/**
	 * A positive timeout uses SETEX. Zero falls to plain SET, which leaves the key with no expiry
	 * and clears any expiry it had. For example, 90 minutes becomes SETEX with 5400 seconds, while
	 * 500 milliseconds truncates to 0 and is stored without expiry.
	 */
	@Override
	public void put(String key, String value, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout, timeUnit);
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			if (timeoutSeconds > 0) {
				jedis.setex(key,timeoutSeconds, value);
			}
			else {
				jedis.set(key,value);
			}
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"set",key,timeoutSeconds,value);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Writes only when the key is absent and carries the expiry in the same SET, so the create and
	 * its timeout happen in one command; returns false when a value is already there.
	 */
	@Override
	public boolean putIfAbsent(String key, String value, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout, timeUnit);
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			// SET answers null when NX finds the key there
			return jedis.set(key, value, "NX", "EX", timeoutSeconds) != null;
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"set",key,timeoutSeconds,value);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public String get(String key) {
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			return jedis.get(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"get",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * HMGET answers one entry per requested field, in the same order, with null where the field or
	 * the hash is missing.
	 */
	@Override
	public List<String> get(String type, String[] keys) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			 return jedis.hmget(type, keys);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hmget",type,keys);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		put(type, keyValues, getDefaultTimeout());
	}

	/**
	 * Both paths write every field. The Lua path applies the expiry in the same script on every
	 * call, while the direct path goes through _expireKey, which sends EXPIRE only the first time
	 * the shared timer sees this hash.
	 */
	@Override
	public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout, timeUnit);
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try{
			//超过MAP_SIZE个键值、关闭Lua或轻量部署时直接hmset，否则用Lua脚本一次设置并过期
			if (NOT_LUA||keyValues != null && keyValues.size() > MAP_SIZE||Instance.isLightWeightDeploy()) {
				jedis.hmset(type, keyValues);
				_expireKey(jedis, type, timeoutSeconds);
			}else {
				LuaManager.hmset(jedis, type, keyValues, timeoutSeconds);
			}

		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hmset",type,keyValues);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void remove(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.del(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"del",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void remove(String[] keys) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			// A client with multi-key commands removes all keys in a single DEL. Otherwise keys
			// are deleted one by one, and a failure part-way leaves the earlier ones already
			// removed.
			if(jedis instanceof MultiKeyCommands){
				((MultiKeyCommands)jedis).del(keys);
			}else{
				for(String key:keys){
					jedis.del(key);
				}
			}
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"del",keys);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * HDEL ignores fields that are absent, and Redis drops the hash itself once its last field is
	 * gone.
	 */
	@Override
	public void remove(String type, String[] keys) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.hdel(type, keys);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hdel",type,keys);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * EXISTS covers every data type, so hashes, lists and sets stored under the key also count as
	 * present.
	 */
	@Override
	public boolean contains(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.exists(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"exists",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void put(String type, String key, String value) {
		put(type, key, value, getDefaultTimeout());
	}

	/**
	 * Makes the same choice as the map form but has no size limit: HSET plus _expireKey when Lua
	 * is off or the deployment is lightweight, otherwise LuaManager.hset, which is handed the
	 * timeout on every call.
	 */
	@Override
	public void put(String type, String key, String value, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout, timeUnit);
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try{
			if (NOT_LUA||Instance.isLightWeightDeploy()) {
				jedis.hset(type, key, value);
				_expireKey(jedis, type, timeoutSeconds);
			}else {
				LuaManager.hset(jedis, type, key, value, timeoutSeconds);
			}
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hset",type,key,value);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public String get(String type, String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hget(type,key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hget",type,key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void remove(String type, String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.hdel(type,key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hdel",type,key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public boolean contains(String type, String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hexists(type, key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hexists",type,key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * DEL removes whatever key has this name, not only a hash.
	 */
	@Override
	public void removeType(String type) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.del(type);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"del",type);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public Map<String, String> getAll(String type) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hgetAll(type);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hgetAll",type);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Equivalent to a null prefix, so every field name of the hash is returned.
	 */
	@Override
	public List<String> getKeys(String type) {
		return getKeysWithPrefix(type, null);
	}

	/**
	 * Filters the field names on the client with startsWith: fields a1, a2 and b1 with prefix "a"
	 * give [a1, a2]. The result is a new ArrayList when HKEYS replies, and an immutable empty list
	 * when the reply is null.
	 */
	@Override
	public List<String> getKeysWithPrefix(String type,String prefix) {
		JedisClient jedis=getJedis();
		List<String> result=null;
		boolean isBroken=false;
		try{
			Set<String> set=jedis.hkeys(type);
			if(set==null) {
				result = Collections.emptyList();
			} else {
				result = new ArrayList<>();
				if (prefix == null) {
					result.addAll(set);
				}else{
					for(String key : set){
						if (key.startsWith(prefix)) {
							result.add(key);
						}
					}
				}
			}
			return result;
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hkeys",type);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Matches top-level key names with KEYS prefix*, so glob characters such as *, ? or [ inside
	 * the prefix act as patterns, and a null prefix becomes the pattern null*. KEYS walks the
	 * whole keyspace in one command; matches are copied into a new list, and no match gives an
	 * immutable empty list.
	 */
	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Set<String> set=jedis.keys(prefix+"*");

			return (set==null||set.isEmpty())?Collections.<String>emptyList(): Lists.newArrayList(set);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"keys",prefix+"*");
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Goes through _expireKey, so EXPIRE is sent only if the shared timer has not yet seen this
	 * key; otherwise only the recorded timeout changes. Try-with-resources closes the client, and
	 * failures surface as they are rather than as KDException.
	 */
	@Override
	public void expireAfter(String keyOrType, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		try(JedisClient jedis = getJedis()){
			_expireKey(jedis,keyOrType,timeoutSeconds);
		}
	}
	/**
	 * Sends EXPIRE on every call, whatever the timer's bookkeeping holds; a zero timeout makes
	 * Redis delete the key at once.
	 */
	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeout, TimeUnit timeUnit){
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		try(JedisClient jedis = getJedis()){
			jedis.expire(keyOrType, timeoutSeconds);
		}
	}

	/**
	 * putIfAbsent on touchTimestampMap makes the EXPIRE conditional: only the first call for a
	 * key, per shared timer, sends it and stamps the current time. Every call stores the latest
	 * timeout in cacheKeyExpried, so writes to one key with 60 and then 300 seconds send EXPIRE 60
	 * and leave 300 recorded.
	 */
	private void _expireKey(JedisClient jedis,String key,int timeoutSeconds){
		if(timerExpire.touchTimestampMap.putIfAbsent(key,System.currentTimeMillis())==null) {
			jedis.expire(key,timeoutSeconds);
		}
		timerExpire.cacheKeyExpried.put(key,timeoutSeconds);
	}

	/**
	 * Unlike _expireKey, this sends EXPIRE on every call with a positive timeout, pushing the
	 * expiry out on each write. Zero does nothing, so the key keeps whatever expiry it had.
	 */
	private void expireByteKey(JedisClient jedis,byte[] key,int timeoutSeconds){
		if(timeoutSeconds > 0) {
			jedis.expire(key,timeoutSeconds);
		}
	}

	@Override
	public int addList(String key, String[] values) {
		return addList(key,values,getDefaultTimeout());
	}

	/**
	 * RPUSH appends to the tail and returns the new length, so pushing two values onto a
	 * three-element list returns 5; the list then gets its expiry through _expireKey.
	 */
	@Override
	public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Long size=jedis.rpush(key, values);
			_expireKey(jedis,key,timeoutSeconds);
			return size.intValue();
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"rpush",key,values);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public int insertList(String key, int index, String[] values) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			// The element at index is fetched first because LINSERT takes a pivot value, not a
			// position. That slot is briefly replaced by a unique pivot, the new values are placed
			// before it, and the original element is then restored. An index with no element
			// raises IndexOutOfBoundsException, which is rethrown wrapped in KDException.
			String s = jedis.lindex(key, index);
			if (s == null) {
				throw new IndexOutOfBoundsException(INDEX + ":" + index);
			}
			// The random suffix keeps the pivot distinct from real elements, since LINSERT places
			// values before the first element equal to the pivot.
			String pivot = "${ins}" + UUID.randomUUID();
			jedis.lset(key, index, pivot);
			// Each value goes just before the pivot, so the values keep their given order: with
			// [a,b,c], index 1 and values [x,y], b is saved and the list becomes [a,P,c], then
			// [a,x,P,c], then [a,x,y,P,c].
			for (int i = 0; i < values.length; i++) {
				jedis.linsert(key, ListPosition.BEFORE, pivot, values[i]);
			}
			// The pivot has moved right by values.length, so b is written back at 1+2=3, giving
			// [a,x,y,b,c]. A negative index counts from the tail, which the insertions do not
			// shift, so -1 is used as it is.
			jedis.lset(key, index < 0 ? index : index + values.length, s);
			// Returns how many values were inserted, not the new list length, and sets no expiry.
			return values.length;
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"lindex|linsert",key,index,values);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Asks for Integer.MAX_VALUE elements from 0; the end index MAX_VALUE-1 lies past any real
	 * list, so the whole list comes back.
	 */
	@Override
	public String[] getList(String key) {
		return getList(key, 0, Integer.MAX_VALUE);
	}

	/**
	 * LRANGE takes an inclusive end, hence index+length-1: index 2 and length 3 read elements 2, 3
	 * and 4. A range past the end yields fewer elements, and a missing key gives an empty array.
	 */
	@Override
	public String[] getList(String key, int index, int length) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			List<String> result=jedis.lrange(key, index, index+length-1);
			if(result==null){
				return null;
			}
			return result.toArray(new String[result.size()]);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"lrange",key,index,(index+length-1));
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Redis rejects LSET on a missing key or on an index outside the list, and that error is
	 * rethrown as KDException.
	 */
	@Override
	public void setListObject(String key, int index, String value) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.lset(key, index, value);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"lset",key,index,value);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * LINDEX gives null for a missing key or an index out of range; negative indexes count from
	 * the tail.
	 */
	@Override
	public String getListObject(String key, int index) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.lindex(key, index);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"lindex",key,index);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void removeListObject(String key, int index) {
		removeListObjects(key, index, 1);
	}

	/**
	 * Redis has no remove-by-position command, so each target slot is overwritten with a marker
	 * and LREM then removes up to length markers from the head. For [a,b,c,d], index 1 and length
	 * 2, the list becomes [a,${del},${del},d] and then [a,d]. A missing key is left alone. An
	 * index past the end makes LSET fail after the earlier slots already hold the marker.
	 */
	@Override
	public void removeListObjects(String key, int index, int length) {
		JedisClient jedis=getJedis();
		String payload="${del}";
		boolean isBroken=false;
		try{
			if(jedis.exists(key)){
				for (int i = 0; i < length; i++) {
					jedis.lset(key, i+index, payload);
				}
				jedis.lrem(key, length, payload);
			}
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"exists|lset|lrem",key,index,length);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * LLEN is 0 for a missing key; the Long reply is narrowed to int.
	 */
	@Override
	public int getListLength(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Long  size=jedis.llen(key);
			return size.intValue();
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"llen",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * INCR treats a missing key as 0, so the first call returns 1; the expiry then goes through
	 * _expireKey.
	 */
	@Override
	public long inc(String key, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			long v=jedis.incr(key);
			_expireKey(jedis,key,timeoutSeconds);
			return v;
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"incr",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Sets no expiry; INCR keeps any expiry the key already has.
	 */
	@Override
	public long inc(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.incr(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"incr",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * A negative amount lowers the counter. A missing key starts at 0, and no expiry is touched.
	 */
	@Override
	public long incrBy(String key, int amount) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.incrBy(key,amount);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,INCRBY,key,amount);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * A missing key starts at 0, so the first call returns -1; expiry goes through _expireKey.
	 */
	@Override
	public long decr(String key, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			long v=jedis.decr(key);
			_expireKey(jedis,key,timeoutSeconds);
			return v;
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"decr",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public long decr(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.decr(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"decr",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * SADD counts only members newly added, so adding [a,b] to {a} returns 1. No expiry is set.
	 */
	@Override
	public int addToSet(String key, String[] values) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Long size=jedis.sadd(key, values);
			return size.intValue();
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"sadd",key,values);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * toSeconds truncates, so 1500 ms becomes 1 and 999 ms becomes 0, which put then stores
	 * without expiry. A negative result, such as -1 seconds, is replaced by the default timeout.
	 */
	private int toExpireTime(int timeout, TimeUnit timeUnit){
		int expire=(int) timeUnit.toSeconds(timeout);
		if(expire<0){
			expire=getDefaultTimeout();
		}
		return expire;
	}

	/**
	 * Works like the plain form, and the set then gets its expiry through _expireKey.
	 */
	@Override
	public int addToSet(String key, String[] values, int timeout, TimeUnit timeUnit) {
		int timeoutSeconds = toExpireTime(timeout,timeUnit);
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Long size=jedis.sadd(key, values);
			_expireKey(jedis,key,timeoutSeconds);
			return size.intValue();
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"sadd",key,values);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * SREM ignores values that are not members, and it ignores a missing key.
	 */
	@Override
	public void removeSetValues(String key, String[] values) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.srem(key, values);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"srem",key,values);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * SCARD is 0 for a missing key.
	 */
	@Override
	public int getSetLength(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Long size=jedis.scard(key);
			return size.intValue();
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"scard",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * SMEMBERS gives an empty set for a missing key, so the array is then empty; the order of
	 * members carries no meaning.
	 */
	@Override
	public String[] getSetValues(String key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			Set<String> members=jedis.smembers(key);
			return members.toArray(new String[members.size()]);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"smembers",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Resolves the URL again for every new client, and that is also where timerExpire is bound to
	 * the shared timer.
	 */
	@Override
	protected JedisClient createJedisClient(){
		return RedisFactory.getJedisClient(getRedisUrl());
	}

	/**
	 * 以字节为单位存value，过期时间默认
	 */
	public void put(byte[] key, byte[] value){
		// Byte-keyed writes use the default timeout, which is read from the property at call time.
		put(key,value,getDefaultTimeout());
	}

	/**
	 * 以字节为单位存value
	 */
	public void put(byte[] key, byte[] value,int timeout){
		// The timeout is taken as seconds. A positive value means SETEX and zero means plain SET
		// with no expiry, as in the string put.
		int timeoutSeconds = toExpireTime(timeout,TimeUnit.SECONDS);
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			if (timeoutSeconds > 0) {
				jedis.setex(key,timeoutSeconds, value);
			}
			else {
				jedis.set(key,value);
			}
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"putbyte",key,value,timeoutSeconds);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * 以字节为单位获value
	 */
	public byte[] get(byte[] key){
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			return jedis.get(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"get",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	@Override
	public void hset(String key, byte[] field, byte[] value) {
		// Encodes the key as UTF-8 and uses the byte form. The hash's expiry therefore follows
		// expireByteKey and is refreshed on every write, rather than following the first-touch
		// rule of _expireKey.
		hset(key.getBytes(StandardCharsets.UTF_8), field, value);
	}

	/**
	 * 以字节为单位处理BYTE
	 * @param key 数据name
	 */
	@Override
	public void hset(String key, byte[] field, byte[] value, int timeoutSeconds){
		hset(key.getBytes(StandardCharsets.UTF_8), field, value, timeoutSeconds);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> hash) {
		hmset(key.getBytes(StandardCharsets.UTF_8), hash);
	}

	@Override
	public void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds) {
		hmset(key.getBytes(StandardCharsets.UTF_8), hash, timeoutSeconds);
	}

	@Override
	public byte[] hget(String key, byte[] field) {
		return hget(key.getBytes(StandardCharsets.UTF_8), field);
	}

	@Override
	public Map<byte[], byte[]> hgetAll(String key) {
		return hgetAll(key.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public List<byte[]> hmget(String key, byte[]... fields) {
		return hmget(key.getBytes(StandardCharsets.UTF_8), fields);
	}

	/**
	 * Hands the script, one key and its parameters to the client and returns the reply unchanged;
	 * a failure reports only the key.
	 */
	@Override
	public Object eval(String lua, String key, List<String> params) {
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try {
			return jedis.eval(lua,key,params);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"eval",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * Encodes the key as UTF-8 and stores it with the default timeout through the byte form.
	 */
	@Override
	public void put(String key, byte[] value) {
		put(key.getBytes(StandardCharsets.UTF_8), value);
	}

	@Override
	public void put(String key, byte[] value, int timeoutSeconds) {
		put(key.getBytes(StandardCharsets.UTF_8), value, timeoutSeconds);
	}

	@Override
	public byte[] getByteValue(String key) {
		return get(key.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 以字节为单位哈希存value，有效期默认
	 * @param key 数据name
	 */
	public void hset(byte[] key, byte[] field, byte[] value){
		// The default timeout is read at call time, and expireByteKey then sends EXPIRE after
		// every write.
		hset(key,field,value,getDefaultTimeout());
	}

	/**
	 * 以字节为单位处理BYTE
	 * @param key 数据name
	 */
	public void hset(byte[] key, byte[] field, byte[] value,int timeoutSeconds){
		// HSET runs before the expiry, so the hash exists when EXPIRE arrives. If EXPIRE fails,
		// the field stays written and the failure is reported under the hset name with the key
		// only.
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try{
			jedis.hset(key,field,value);
			expireByteKey(jedis, key,timeoutSeconds);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hset",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * 以字节为单位哈希存Map<byte[], byte[]>，有效期默认
	 * @param key 数据name
	 */
	public void hmset(byte[] key, Map<byte[], byte[]> hash){
		hmset(key,hash,getDefaultTimeout());
	}

	/**
	 * 以字节为单位哈希存Map<byte[], byte[]>
	 * @param key 数据name
	 */
	public void hmset(byte[] key, Map<byte[], byte[]> hash,int timeoutSeconds){
		// A zero timeout leaves the hash's existing expiry untouched, because expireByteKey skips
		// values that are not positive.
		JedisClient jedis = getJedis();
		boolean isBroken=false;
		try{
			jedis.hmset(key,hash);
			expireByteKey(jedis, key, timeoutSeconds);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hmset",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * 以字节为单位获取value
	 * @param key 数据name
	 */
	public byte[] hget(byte[] key, byte[] field) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hget(key,field);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hget",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * 以字节为单位获取哈希内所有value
	 * @param key 数据name
	 */
	public Map<byte[], byte[]> hgetAll(byte[] key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hgetAll(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hgetAll",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * 以字节为单位批量获取value
	 * @param key 数据name
	 */
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			return jedis.hmget(key,fields);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"hmget",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

	/**
	 * DEL removes a byte-named key of any type.
	 */
	public void remove(byte[] key) {
		JedisClient jedis=getJedis();
		boolean isBroken=false;
		try{
			jedis.del(key);
		}catch(Exception e){
			isBroken=true;
			Pair<ErrorCode, String> exceptionInfo = buildJedisExceptionInfo(e,"del",key);
			throw new KDException(e,exceptionInfo.getKey(),exceptionInfo.getValue());
		}finally{
			release(jedis,isBroken);
		}
	}

}
