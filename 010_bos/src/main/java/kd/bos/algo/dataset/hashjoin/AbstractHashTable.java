/*
 * Base for hash-join lookup tables that adds conversion to a DataSet, a spill flag and the key
 * field's name.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;

public abstract class AbstractHashTable implements HashTable{
	public abstract DataSet toDataSet();
	
	/**
	 * 已经超过了最大hashjoin内存了（是否使用磁盘）
	 * @return
	 */
	public abstract boolean exceedMemory();
	
	public abstract String getKeyField();
}
