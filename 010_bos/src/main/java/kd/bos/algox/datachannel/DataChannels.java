package kd.bos.algox.datachannel;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algox.AlgoXException;
import kd.bos.algox.datachannel.mem.MemDataChannel;

/**
 * Reads what a job's channel outputs wrote: the in-memory channel first, else the DataSet cache.
 */
public class DataChannels {

	private DataChannels() {
	}

	public static DataSet readDataSet(String region, String id) {
		Algo algo = Algo.create("algox.channel." + region);
		if (MemDataChannel.contains(id)) {
			return algo.createDataSet(MemDataChannel.createInput(id));
		}
		CachedDataSet cached = algo.getCacheDataSet(id);
		if (cached == null) {
			throw new AlgoXException("No DataSet in channel " + region + " for id: " + id);
		}
		return cached.toDataSet(algo);
	}

	/**
	 * The cache id under which the data of a DataSetX id is kept.
	 */
	public static String toDataSetCacheId(String id) {
		return "algox-" + id;
	}
}
