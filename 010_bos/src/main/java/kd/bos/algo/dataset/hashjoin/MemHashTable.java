/*
 * Builds an in-memory map from key-column value to row by reading the source DataSet once in the
 * constructor, then answers lookups from that map. It never spills, so exceedMemory is always
 * false and toDataSet returns null.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.HashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MemHashTable extends AbstractHashTable implements HashTable {
	private RowMeta rowMeta;
	private HashMap<Object, Row> map=new HashMap<Object, Row>();
	private int keyIndex;
	
	public MemHashTable(DataSet dataSet,int keyIndex) {
		this.keyIndex=keyIndex;
		this.rowMeta = dataSet.getRowMeta();
		build(dataSet);
	}
		
	private void build(DataSet dataSet) {
		// duplicate keys keep the first row
		for (Row row : dataSet) {
			// Each row is cast to AbstractRow and stored in its persisted form, so rows of any
			// other type fail the cast.
			map.putIfAbsent(row.get(keyIndex), ((AbstractRow)row).persist());
		}
	}
	
	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
	
	@Override
	public Row lookup(Object key) {
		return map.get(key);
	}
	
	@Override
	public void close() {
	}

	@Override
	public DataSet toDataSet() {
		return null;
	}

	@Override
	public boolean exceedMemory() {
		return false;
	}

	@Override
	public String getKeyField() {
		// Resolves the key column's alias from the source row layout.
		return rowMeta.getFieldAlias(keyIndex);
	}
	
}
