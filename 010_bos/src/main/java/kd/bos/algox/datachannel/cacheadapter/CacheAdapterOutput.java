/*
 * Collects a channel's rows into a cached dataset. open must run first: it makes a builder from
 * the row meta and a hint carrying the cache id, a page size of 5000 rows and, when given, a
 * storage type. Either write method appends rows to that builder. close builds the cached dataset
 * and takes its id, so getId gives the final id only after close.
 */
package kd.bos.algox.datachannel.cacheadapter;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class CacheAdapterOutput implements ChannelDataSetOutput, ChannelRowOutput{

	private CachedDataSet.Builder builder;
	private String cacheId;
	private String storageType;

	public CacheAdapterOutput(String cacheId) {
		this.cacheId = cacheId;
	}

	public CacheAdapterOutput(String cacheId, String storageType) {
		this.cacheId = cacheId;
		this.storageType = storageType;
	}

	private CacheHint getCacheHint() {
		CacheHint hint = CacheHint.getDefault();
		hint.setCacheId(cacheId);
		hint.setPageSize(5000);
		// When no storage type was passed, the default hint's storage type is kept.
		if(storageType != null) {
			hint.setStorageType(storageType);
		}
		return hint;
	}

	@Override
	public void open(RowMeta rowMeta) {
		builder = new CachedDataSetBuilder(rowMeta, getCacheHint());
	}

	@Override
	public void write(DataSet dataSet) {
		if(builder == null){
			throw new AlgoException("Channel output must call open(RowMeta rowMeta) before write rows.");
		}
		for(Row row : dataSet){
			builder.append(row);
		}
	}

	@Override
	public void close() {
		CachedDataSet cds = builder.build();
		// The built dataset's id replaces the one passed in, so read the id after close.
		this.cacheId = cds.getCacheId();
	}

	@Override
	public String getId() {
		return cacheId;
	}

	@Override
	public void write(Row row) {
		builder.append(row);
	}

}
