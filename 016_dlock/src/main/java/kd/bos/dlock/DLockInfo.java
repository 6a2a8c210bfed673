package kd.bos.dlock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The DLockInfo class contains details of a lock,
 * 
 * Such as zookeeper and redis.
 * 
 */
public final class DLockInfo {

	/**
	 * Built on the first toString and reused by this instance.
	 */
	private SimpleDateFormat sdf = null;
	
	// The path of the lock, the key which you input, such as:
	// /system/_k1_
	private String key;
	
	// The path of the lock in store, such as:
	// /system/_k1_
	// customdb::customdb::system::_k1_
	private String storePath;
	
	// The instance of the locking. 
	private String instance;
	
	// The self-defined description of the lock.
	private String desc;
	
	// The owner session by (hex).
	private String ephemeralOwner;
	
	// The thread id of the locking.
	private String instanceThread;
	
	// The create time of the lock (datetime).
	private Date createTime;
	
	// The waiting locks.
	private int waitingLocks;
	
	// The time to live.
	private long pttl;
	
	public DLockInfo(String key, String storePath, String desc, long ephemeralOwner, long createTime, long pttl,
			int waitingLocks) {
		this.key = key;
		this.storePath = storePath;
		this.desc = "";
		this.instanceThread = "";
		this.instance = "";
		if (desc != null) {
			// instance#thread#desc
			int i = desc.indexOf('#');
			if (i == -1) {
				this.desc = desc;
			} else {
				instance = desc.substring(0, i);
				// A trailing '#', as in "inst#", leaves desc "".
				if (i != desc.length() - 1) {
					this.desc = desc.substring(i + 1);
					i = this.desc.indexOf('#');
					// With only one '#', as in "inst#job", desc is "job" and instanceThread stays
					// "".
					if (i != -1) {
						instanceThread = this.desc.substring(0, i);
						// When the system property dlock.monitor.descWithThread is true, desc
						// keeps the thread part, for example "t7#job".
						if (!Boolean.getBoolean("dlock.monitor.descWithThread")) {
							if (i != this.desc.length() - 1) {
								this.desc = this.desc.substring(i + 1);
							} else { // like #
								this.desc = "";
							}
						}
					}
				}
			}
		}
		// The session id is shown in hex; for example, 255 becomes "ff".
		this.ephemeralOwner = Long.toHexString(ephemeralOwner);
		// createTime is taken as epoch milliseconds.
		this.createTime = new Date(createTime);
		this.pttl = pttl;
		this.waitingLocks = waitingLocks;
	}
		
	/**
	 * Set the lock path.
	 *
	 */
	void setKey(String key) {
		// The factory sets this to restore the caller's unmasked key.
		this.key = key;
	}

	/**
	 * Acquire the locking path.
	 *
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Acquire the self defined description of the lock.
	 * 
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Acquire the locking path in store.
	 * 
	 */
	public String getStorePath() {
		return storePath;
	}

	/**
	 * Acquire the owner in hex format.
	 *
	 */
	public String getOwner() {
		return ephemeralOwner;
	}

	public String getInstanceThread() {
		return instanceThread;
	}

	/**
	 * Acquire create time of this path.
	 * 
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * How many lock requester that waiting on this lock path.
	 * 
	 */
	public int getWaitingLocks() {
		return waitingLocks;
	}

	public long getPttl() {
		return pttl;
	}

	public String getInstance() {
		return instance;
	}

	/**
	 * Return string.
	 * 
	 */
	@Override
	public String toString() {
		if (sdf == null) {
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		}
		StringBuilder buf = new StringBuilder();
		buf.append("{key: ").append(key)
				.append(", desc: ").append(desc)
				.append(", waitingLocks: ").append(waitingLocks)
				.append(", createTime: ").append(sdf.format(createTime))
				.append(", instance: ").append(instance)
				.append(", instanceThread: ").append(instanceThread)
				.append(", owner: ").append(ephemeralOwner)
				.append(", pttl: ").append(pttl)
				.append(", storePath: ").append(storePath)
				.append("}");
		return buf.toString();
	}
}
