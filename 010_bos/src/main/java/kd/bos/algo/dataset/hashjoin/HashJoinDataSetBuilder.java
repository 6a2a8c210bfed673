package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Alias;

/**
 * Collects a star hash join: the fact DataSet, its selected fields and, per hash table, the fact
 * field looked up, the table's selected fields and whether fact rows without a match stay.
 * finish() gives a StarHashJoinDataSet, or, when a table ran over its memory and lives on disk, a
 * chain of joins with the tables as DataSets.
 */
public class HashJoinDataSetBuilder {

	private final AbstractDataSet fact;
	private String[] leftFields;
	private final List<HashTable> hashTables = new ArrayList<>();
	private final List<String> joinKeyFields = new ArrayList<>();
	private final List<String[]> hashTableFields = new ArrayList<>();
	private final List<Boolean> includeNotExists = new ArrayList<>();

	public HashJoinDataSetBuilder(AbstractDataSet fact) {
		this.fact = fact;
		this.leftFields = fact.getRowMeta().getFieldNames();
	}

	public HashJoinDataSetBuilder select(String... leftFields) {
		this.leftFields = leftFields;
		return this;
	}

	public HashJoinDataSetBuilder addHashTable(HashTable hashTable, String joinKeyField, String[] selectFields,
			boolean includeNotExist) {
		hashTables.add(hashTable);
		joinKeyFields.add(joinKeyField);
		hashTableFields.add(selectFields);
		includeNotExists.add(includeNotExist);
		return this;
	}

	public HashTable[] getHashTables() {
		return hashTables.toArray(new HashTable[0]);
	}

	public String[] getJoinKeyFields() {
		return joinKeyFields.toArray(new String[0]);
	}

	public List<Boolean> getIncludeNotExists() {
		return includeNotExists;
	}

	public String[] getLeftFields() {
		return leftFields;
	}

	public String[] getHashTableFields(int index) {
		return hashTableFields.get(index);
	}

	public DataSet finish() {
		boolean exceeded = false;
		for (HashTable t : hashTables) {
			exceeded |= t instanceof AbstractHashTable && ((AbstractHashTable) t).exceedMemory();
		}
		if (!exceeded) {
			return new StarHashJoinDataSet(fact, this);
		}
		DataSet ds = fact;
		List<String> outputs = new ArrayList<>(List.of(leftFields));
		for (int i = 0; i < hashTables.size(); i++) {
			AbstractHashTable table = (AbstractHashTable) hashTables.get(i);
			DataSet tableDataSet = table.toDataSet();
			if (tableDataSet == null) {
				throw AlgoException.create("HashTable of %s can't be read as a DataSet.", table.getKeyField());
			}
			String[] fields = hashTableFields.get(i);
			ds = ds.join(tableDataSet, includeNotExists.get(i) ? JoinType.LEFT : JoinType.INNER)
					.on(joinKeyFields.get(i), table.getKeyField()).select(ds.getRowMeta().getFieldNames(), fields)
					.finish();
			ExprParser parser = new ExprParser(table.getRowMeta());
			for (Alias alias : parser.transformAlias(parser.parse(fields))) {
				outputs.add(alias.getAlias());
			}
		}
		return ds.select(outputs.toArray(new String[0]));
	}
}
