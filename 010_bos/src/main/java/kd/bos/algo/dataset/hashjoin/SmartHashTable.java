/*
 * Builds a key-to-row lookup like the in-memory table, but stops holding rows in memory once a
 * configured row count is reached and moves every row into a DataSet instead. The constructor
 * reads the source once. Afterwards either the map is filled and lookup works, or resultDataSet
 * holds the rows, the map is empty and exceedMemory is true, so the data must be read through
 * toDataSet. close releases that DataSet.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.HashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class SmartHashTable extends AbstractHashTable implements HashTable {
	private RowMeta rowMeta;
	private HashMap<Object, Row> map=new HashMap<Object, Row>();
	private int keyIndex;
	private int maxMemRowCount;
	private DataSet resultDataSet;
	private int rowCount;
	
	public SmartHashTable(DataSet dataSet,int keyIndex,int maxMemRowCount) {
		this.keyIndex = keyIndex;
		this.maxMemRowCount = maxMemRowCount;		
		this.rowMeta = dataSet.getRowMeta();
		build(dataSet);
	}
		
	private void build(DataSet dataSet) {
		// duplicate keys keep the first row while in memory; once the limit is reached all rows go to a DataSet
		int rowIndex=0;
		DataSetBuilder builder=null;
		for (Row row : dataSet) {
			rowIndex++;
			if(builder!=null){
				builder.append(row);
			}else{				
				// Example with limit 3 and distinct keys: rows 1 and 2 enter the map, row 3
				// creates the builder, which copies both map rows and then receives row 3; rows 4
				// onward go straight to the builder. A limit of zero or less never matches because
				// rowIndex starts at 1, so nothing spills.
				if(rowIndex==maxMemRowCount){
					builder=builder(rowMeta);
					builder.append(row);
				}else{
					map.putIfAbsent(row.get(keyIndex), ((AbstractRow)row).persist());
				}
			}
		}
		if(builder!=null){
			resultDataSet=builder.build();
		}
		// Counts every source row, including duplicates dropped from the map and rows added after
		// the spill.
		rowCount=rowIndex;
	}
	
	/**
	 * Moves all map rows into a new builder and empties the map, so lookup returns null for every
	 * key afterwards.
	 */
	private DataSetBuilder builder(RowMeta rowMeta){
		Algo algo = Algo.create("algo.hashjoin");
		
		DataSetBuilder builder=algo.createDataSetBuilder(rowMeta);
		for(Row row:map.values()){
			builder.append(row);
		}
		map.clear();
		return builder;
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
		if(resultDataSet!=null){
			resultDataSet.close();
		}
	}

	@Override
	public DataSet toDataSet() {
		if(resultDataSet!=null){
			return resultDataSet;
		}else{
			// Without a spill, this turns the map into a DataSet and clears the map, so lookups
			// made after this call find nothing; later calls return the same DataSet.
			DataSetBuilder builder=builder(rowMeta);
			resultDataSet=builder.build();
			return resultDataSet;
		}
	}

	@Override
	public boolean exceedMemory() {
		return resultDataSet!=null;
	}

	@Override
	public String getKeyField() {
		return rowMeta.getFieldAlias(keyIndex);
	}

	public int getRowCount() {
		return rowCount;
	}
	
}
