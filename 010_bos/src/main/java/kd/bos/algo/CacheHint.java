package kd.bos.algo;

import java.io.Serializable;

/**
 * How a DataSet is cached: its id (generated when null), rows per page, how long it is kept (ms)
 * and the storage that holds it.
 */
public class CacheHint implements Serializable {

	private static final long serialVersionUID = -1951014335612006017L;

	private String cacheId;
	private int pageSize = 10000;
	private long timeout = 3600_000L;
	private String storageType = "file";

	/**
	 * A new hint with the defaults each time, so callers may change it.
	 */
	public static CacheHint getDefault() {
		return new CacheHint();
	}

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}
}
