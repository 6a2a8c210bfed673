package kd.bos.fulltext.storage;

import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.storage.highlevel.HighLevelStorage;
import kd.bos.fulltext.storage.transport.TransportStorage;

/**
 * The storage of a region: the REST high-level client, or the TransportClient with
 * fulltext.storagetype=transport.
 */
public class StorageFactory {

	private StorageFactory() {
	}

	public static Storage getStorage(String region) {
		if ("transport".equalsIgnoreCase(System.getProperty(ConstantKeys.FT_STORAGE_TYPE))) {
			return new TransportStorage(region);
		}
		return new HighLevelStorage(region);
	}
}
