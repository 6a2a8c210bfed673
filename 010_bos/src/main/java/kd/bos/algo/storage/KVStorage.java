package kd.bos.algo.storage;

import java.io.IOException;

/**
 * A storage of named key-value sets (one a cached DataSet): created for writing, opened for
 * reading, deleted.
 */
public interface KVStorage {

	String getName();

	/**
	 * A new set of that id, kept for timeout ms.
	 */
	KVWriter create(String id, long timeout) throws IOException;

	/**
	 * Null when no set has that id.
	 */
	KVReader open(String id) throws IOException;

	void delete(String id) throws IOException;

	/** Puts values of one set. */
	interface KVWriter {

		void put(String key, byte[] value) throws IOException;

		void flush() throws IOException;
	}

	/** Reads values of one set; null for a missing key. */
	interface KVReader {

		byte[] get(String key) throws IOException;
	}
}
