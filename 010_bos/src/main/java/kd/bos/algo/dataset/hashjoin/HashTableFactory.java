/*
 * Picks the HashTable implementation for a hash join from configuration; both kinds read the whole
 * DataSet as soon as they are created.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.config.AlgoConfiguration;

public class HashTableFactory{
	private static final String SMART="smart";
	
	public static HashTable createHashTable(DataSet dataSet,int keyIndex){
		// Only the exact value "smart" selects the spilling table; any other value, null included,
		// falls back to the in-memory table.
		if (SMART.equals(AlgoConfiguration.HASHJOIN_POLICY.getString())) {
			return createSmartHashTable(dataSet, keyIndex);
		} else {
			return createMemHashTable(dataSet, keyIndex);
		}
	}

	public static HashTable createMemHashTable(DataSet dataSet, int keyIndex) {
		return new MemHashTable(dataSet, keyIndex);
	}

	public static HashTable createSmartHashTable(DataSet dataSet,int keyIndex){				
		// The row limit is read from configuration on each call.
		return new SmartHashTable(dataSet, keyIndex, AlgoConfiguration.HASHJOIN_MAXMEMROWCOUNT.getInt());
	}

}
