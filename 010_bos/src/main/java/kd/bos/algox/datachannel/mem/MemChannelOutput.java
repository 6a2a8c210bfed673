/*
 * Copies a whole dataset into a new in-memory store and puts the store in MemDataSetCache under
 * the cache id during write; open and close do nothing.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.impl.StandaloneSequenceStore;
import kd.bos.algox.datachannel.ChannelDataSetOutput;

public class MemChannelOutput implements ChannelDataSetOutput{

	private String cacheId;

	public MemChannelOutput(String cacheId) {
		this.cacheId = cacheId;
	}

	@Override
	public void open(RowMeta rowMeta) {
		//暂时不用，因为可以在write(dataSet)中获取rowMeta
	}

	@Override
	public void write(DataSet dataSet) {
		StandaloneSequenceStore store = new StandaloneSequenceStore(dataSet.getRowMeta());
		store.write(dataSet);
		// A later write with the same id replaces the earlier store in the cache.
		MemDataSetCache.put(cacheId, store);
	}

	@Override
	public void close() {

	}

	@Override
	public String getId() {
		return cacheId;
	}

}
