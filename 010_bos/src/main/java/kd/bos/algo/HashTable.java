package kd.bos.algo;

/**
 * Rows of a DataSet by the value of one key field, the build side of a hash join.
 */
public interface HashTable {

	RowMeta getRowMeta();

	Row lookup(Object key);

	void close();
}
