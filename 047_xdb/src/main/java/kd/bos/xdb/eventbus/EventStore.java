/*
 * Stores one channel's events in a Redis-backed store and signals new ones through ZooKeeper.
 * publish takes the next number from a shared counter, writes the event into a hash bucket chosen
 * by that number, then writes the number to a ZooKeeper node. The observer registered for
 * ZK_WATCH_KEY passes changed values to every listener. consumeEvent scans forward from a given
 * sequence up to the current max and returns the first event it finds still stored.
 */
package kd.bos.xdb.eventbus;

import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.eventbus.redis.ClusterRedisStore;
import kd.bos.xdb.eventbus.redis.RedisStore;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * 事件存储
 * 
 *
 */
final class EventStore {
	
	private static final int eventBucketSize = 10000; // 事件桶的event个数
	private static final String ZK_URL = System.getProperty("configUrl");
	private static final String ZK_WATCHER_ROOT_PATH = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/";
	private final String ZK_WATCH_KEY;
	private final RedisStore rs;
	private final List<MaxEventSeqChangeListener> listeners = new ArrayList<>();
	private final String channel;
	
	EventStore(){
		this("default"); 
	}
	
	EventStore(String channel){
		this(channel, 600); // 事件过期时间，设置了10分钟，10分钟后，未被消费的事件，无法收到
	}
	
	EventStore(String channel,int expireSeconds){
		this.channel = channel;
		ZK_WATCH_KEY = "XDBEventBus#EventMaxSeq#" + channel;
		rs = new ClusterRedisStore("XDBEventBus#" + channel + '#',expireSeconds);
		ConfigurationUtil.observeLong(ZK_WATCH_KEY, 0, value -> {
			for(MaxEventSeqChangeListener l : listeners){
				l.onChanged(value);
			}
		});
	}
	
	void addMaxEventSeqChangeListener(MaxEventSeqChangeListener l) {
		listeners.add(l);
	}
	
	String getChannel() {
		return channel;
	}
	
	private String getEventBucket(long seq) {
		// Buckets reuse slots modulo 10000: seq 12345 and seq 2345 both go to eventsBucket2345.
		// The field name is the full sequence, so the two entries stay distinct.
		return "eventsBucket" + seq % eventBucketSize ;
	}
	
	void publish(Event event) {
		long seq = incMaxEventSeq();
		rs.mapSet(getEventBucket(seq), String.valueOf(seq), event);
		setZKWatchValue(ZK_WATCH_KEY, String.valueOf(seq));
	}
	
	Pair<Long,Event> consumeEvent(long currentConsumedEventSeq) {
		long max = getMaxEventSeq();
		// Sequences with nothing stored, such as entries that have expired, are skipped. When none
		// remain, the max is returned with a null event, so the caller resumes from there.
		while((++currentConsumedEventSeq) <= max) {
			Event ret = rs.mapGet(getEventBucket(currentConsumedEventSeq), String.valueOf(currentConsumedEventSeq));
			if(ret != null) {
				return new Pair<Long,Event>(currentConsumedEventSeq,ret);
			}
		}
		return new Pair<Long,Event>(max,null);
	}
	
	long getMaxEventSeq() {
		return rs.getInc("maxEventSeq");
	}
	
	private long incMaxEventSeq() {
		long seq = rs.inc("maxEventSeq",1,Integer.MAX_VALUE);
		// A negative counter value is treated as a reset: 0 is stored back and this publish uses
		// sequence 0.
		if(seq < 0) {
			seq = 0;
			rs.set("maxEventSeq", 0);
		}
		
		return seq;
	}
	
	private void setZKWatchValue(String key,String value) {
		try {
			String fullPath = ZK_WATCHER_ROOT_PATH + key;
			CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);
			// The node is created on the first publish and overwritten after that (also when another
			// publisher creates it at the same moment).
			zkClient.create().orSetData().forPath(fullPath, value.getBytes());
		} catch (Exception e) {
			// Any ZooKeeper failure is rethrown, so publish fails after the event has already been
			// stored.
			throw ExceptionUtil.wrap(e);
		}
	}
	
}
