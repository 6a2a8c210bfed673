package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 此类为分布式缓存,不依赖于sessionid的存在而存在
 */
public interface DistributeSessionlessCache extends SessionlessCache<String> {

	/**
	 * listPlus 操作
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	int addList(String key, String[] value);

	/**
	 * listPlus 操作
	 *
	 * @param key
	 * @param value
	 * @param timeoutSeconds
	 * @return
	 */
	default int addList(String key, String[] value, int timeoutSeconds) {
		// The timeout is read as seconds, the same as in the four-argument overload.
		return addList(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	/**
	 * listPlus 操作
	 *
	 * @param key
	 * @param value
	 * @param timeoutSeconds
	 * @param unit
	 * @return
	 */
	int addList(String key, String[] value, int timeoutSeconds, TimeUnit unit);

	/**
	 * listInsert
	 *
	 * @param key
	 * @param pos
	 *            0-numPlus,负开始,由后往前排序
	 * @param value
	 * @return
	 */
	int insertList(String key, int pos, String[] value);

	/**
	 * listSetObject
	 * 指定索引值赋值,从0 开始
	 *
	 * @param key
	 * @param pos
	 * @param value
	 */
	void setListObject(String key, int pos, String value);

	/**
	 * listGetAll
	 *
	 * @param key
	 * @return
	 */
	String[] getList(String key);

	/**
	 * listGet
	 *
	 * @param key
	 * @param start
	 *            0-numPlus,负开始,由后往前排序
	 * @param end
	 * @return
	 */
	String[] getList(String key, int start, int end);

	/**
	 * listGetObject
	 *
	 * @param key
	 * @param pos
	 * @return
	 */
	String getListObject(String key, int pos);

	/**
	 * listRemoveObject
	 *
	 * @param key
	 * @param pos
	 */
	void removeListObject(String key, int pos);

	/**
	 * listRemove
	 *
	 * @param key
	 * @param pos
	 *            0-numPlus,负开始,由后往前排序
	 * @param length
	 */
	void removeListObjects(String key, int pos, int length);

	/**
	 * listCount
	 *
	 * @param key
	 * @return
	 */
	int getListLength(String key);

	/**
	 * setPlus
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	int addToSet(String key, String[] value);

	/**
	 * setPlus
	 *
	 * @param key
	 * @param value
	 * @param timeoutSeconds
	 * @return
	 */
	default int addToSet(String key, String[] value, int timeoutSeconds) {
		// The timeout is read as seconds, the same as in the four-argument overload.
		return addToSet(key, value, timeoutSeconds, TimeUnit.SECONDS);
	}

	/**
	 * setPlus
	 *
	 * @param key
	 * @param value
	 * @param timeoutSeconds
	 * @param unit
	 * @return
	 */
	int addToSet(String key, String[] value, int timeoutSeconds, TimeUnit unit);

	/**
	 * setDecr
	 *
	 * @param key
	 * @param value
	 */
	void removeSetValues(String key, String[] value);

	/**
	 * setGetAll
	 *
	 * @param key
	 * @return
	 */
	String[] getSetValues(String key);

	/**
	 * setCount
	 *
	 * @param key
	 * @return
	 */
	int getSetLength(String key);

	/**
	 * put
	 *
	 * @param key
	 * @param value
	 */
	void put(String key, byte[] value);


	/**
	 * put
	 *
	 * @param key
	 * @param value
	 * @param timeoutSeconds
	 */
	void put(String key, byte[] value, int timeoutSeconds);


	/**
	 * Stores the value only while the key is absent, value and expiry in one command (SET NX EX),
	 * so of two callers at once only one stores it.
	 *
	 * @param timeout
	 *            above zero
	 * @return whether this call stored the value
	 */
	boolean putIfAbsent(String key, String value, int timeout, TimeUnit timeUnit);

	/**
	 * getByteValue
	 *
	 * @param key
	 * @return
	 */
	byte[] getByteValue(String key);

	void hset(String key, byte[] field, byte[] value);

	void hset(String key, byte[] field, byte[] value, int timeoutSeconds);

	/**
	 * The keys are byte[] and compare by identity in Java maps, so passing two arrays with equal
	 * content adds two separate entries.
	 */
	void hmset(String key, Map<byte[], byte[]> hash);

	void hmset(String key, Map<byte[], byte[]> hash, int timeoutSeconds);

	byte[] hget(String key, byte[] field);

	/**
	 * The returned map uses byte[] keys, so a lookup with a new array of equal content will not
	 * find the entry. Iterate over the entries instead.
	 */
	Map<byte[], byte[]> hgetAll(String key);

	/**
	 * The returned values come back in the same order as the fields passed in.
	 */
	List<byte[]> hmget(String key, byte[]... fields);

	/**
	 * lua script running
	 *
	 * @param script
	 * @param key
	 * @param args
	 * @return
	 */
	Object eval(String script, String key, List<String> args);
}
