/*
 * Builds an in-memory store one row at a time and publishes it to MemDataSetCache only at close,
 * so readers find nothing under the id before then.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.impl.StandaloneSequenceStore;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class MemChannelRowOutput implements ChannelRowOutput{

	private Store store;
	private String id;
	public MemChannelRowOutput(String id) {
		this.id = id;
	}
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void open(RowMeta rowMeta) {
		store = new StandaloneSequenceStore(rowMeta);
	}

	@Override
	public void write(Row row) {
		// open must come first, since it creates the store.
		store.write(row);
	}

	@Override
	public void close() {
		MemDataSetCache.put(id, store);
	}

}
