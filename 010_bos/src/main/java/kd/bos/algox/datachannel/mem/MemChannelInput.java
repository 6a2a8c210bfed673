/*
 * Reads back a dataset or store that was put in MemDataSetCache under this input's id. open takes
 * the entry out of the cache, so it can be read only once, and another input with the same id then
 * fails with AlgoException. A store is wrapped in a StoreDataSet on an "algox.memcache"
 * environment. hasNext, next and close need open to have run.
 */
package kd.bos.algox.datachannel.mem;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreDataSet;
import kd.bos.algo.dataset.store.impl.StandaloneSequenceStore;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algox.datachannel.ChannelInput;

class MemChannelInput implements ChannelInput{

	private DataSet dataSet;
	private String id;
	public MemChannelInput(String id) {
		this.id = id;
	}
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void open() {
		// A second open on the same instance keeps the dataset it already has instead of going
		// back to the emptied cache.
		if(dataSet != null) {
			return;
		}
		Object value = MemDataSetCache.get(id, true);
		if(value == null) {
			throw new AlgoException("Can't get DataSet from cache, cacheId:"+id);
		}
		if(value instanceof DataSet) {
			dataSet = (DataSet)value;
		}else {
			Algo algo = Algo.create("algox.memcache");
			Store store = (Store)value;
			if(store instanceof StandaloneSequenceStore) {
				// Only a StandaloneSequenceStore is also added to the current thread context.
				ThreadContext.getCurrent().addStore(store);
			}
			dataSet = new StoreDataSet((Environment)algo, store);
		}

	}

	@Override
	public boolean hasNext() {
		return dataSet.hasNext();
	}

	@Override
	public Row next() {
		return dataSet.next();
	}

	@Override
	public void close() {
		dataSet.close();
	}
	@Override
	public RowMeta getRowMeta() {
		// The row meta is the cached value's, so asking for it opens the input.
		open();
		return dataSet.getRowMeta();
	}

}
