package kd.bos.cache;

import java.util.List;

/**
 * Named first-in first-out queues shared by the cluster's nodes.
 */
public interface FIFOCache {

	void add(String queue, String... values);

	/**
	 * Takes the oldest value, or null when the queue is empty.
	 */
	String poll(String queue);

	/**
	 * Takes up to count of the oldest values.
	 */
	List<String> poll(String queue, int count);

	long size(String queue);
}
