/*
 * Joins a fact DataSet (input 0) against one or more prebuilt hash tables, each matched on its own
 * key column of the fact row. The constructor compiles calculations for the selected fact fields
 * and for each table's selected fields, and the output layout lists fact fields first, then each
 * table's fields in table order. The iterator reads fact rows one ahead and looks each key up in
 * every table. It drops rows that lack a required match and assembles the output values in layout
 * order.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

/**
 * HashJoin
 * 
 *
 */
public class StarHashJoinDataSet extends AbstractDataSet {
	/**
	 * Output fields, in the order makeTargetRow fills them.
	 */
	private ArrayList<Field> targetFields;
	private Calc[] factCalcs;
	/**
	 * One compiled Calc array per hash table, at the same index as in hashTables.
	 */
	private ArrayList<Calc[]> lookupCalcs=new ArrayList<Calc[]>(4);
	private HashTable[] hashTables;
	private int[] joinKeyFieldIndexes;
	/**
	 * True at index i when fact rows without a match in table i must be dropped; it inverts the
	 * builder's include flags.
	 */
	private boolean[] unIncludeNotExists;

	public StarHashJoinDataSet(AbstractDataSet dataSet, HashJoinDataSetBuilder builder) {
		super("HashJoin", dataSet);
		this.hashTables = builder.getHashTables();
		String[] joinKeyFields = builder.getJoinKeyFields();
		// Table i is matched on key field i, so both arrays must have the same length.
		if (this.hashTables.length != joinKeyFields.length) {
			throw new AlgoException("hash join key fields count not match hashTables count:" + this.hashTables.length
					+ "!=" + joinKeyFields.length);
		}
		List<Boolean> includeNotExistsList = builder.getIncludeNotExists();
		unIncludeNotExists = new boolean[includeNotExistsList.size()];
		int n = unIncludeNotExists.length;
		for (int i = 0; i < n; i++) {
			unIncludeNotExists[i] = !includeNotExistsList.get(i);
		}
		// Runs after hashTables is set because buildMeta reads each table's row layout.
		buildMeta(builder);
		this.joinKeyFieldIndexes = new int[joinKeyFields.length];
		for (int i = 0, n1 = joinKeyFields.length; i < n1; i++) {
			// Key names are resolved against the fact input's layout, not against the tables'
			// layouts.
			joinKeyFieldIndexes[i] = dataSet.getRowMeta().getFieldIndex(joinKeyFields[i]);
		}
	}
	
	private void buildMeta(HashJoinDataSetBuilder builder) {
		RowMeta factRowType = getInput(0).getRowMeta();
		targetFields = new ArrayList<Field>();
		ExprParser parser = new ExprParser(factRowType);
		// Fact expressions are parsed and compiled against the fact layout, and their aliases
		// become the first output fields.
		Expr[] exprs = parser.parse(builder.getLeftFields());
		factCalcs = CalcCompiler.compile(factRowType, exprs);
		Alias[] factAlias = parser.transformAlias(exprs);
		addFieldsFromExprs(targetFields, factRowType, factAlias);
		Alias[] hashAlias = null;
		for(int i=0;i<hashTables.length;i++){
			parser = new ExprParser(hashTables[i].getRowMeta());
			hashAlias = null;
			String[] selectFields=builder.getHashTableFields(i);
			// Every table needs a field selection, otherwise construction fails.
			if (selectFields == null) {
				throw AlgoException.create("HashJoin should select hashTable fields");
			}
			hashAlias = parser.transformAlias(parser.parse(selectFields));
			for (Alias expr : hashAlias) {
				Field field = new Field(expr.getAlias(), expr.getDataType());
				targetFields.add(field);
			}
			// Table calcs are compiled against that table's own layout because they run on
			// looked-up rows, not fact rows.
			Calc[] calcs=CalcCompiler.compile(hashTables[i].getRowMeta(), hashAlias);
			lookupCalcs.add(calcs);
		}
		rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));		
	}


	private void addFieldsFromExprs(ArrayList<Field> targetFields, RowMeta rowType, Alias[] exprs) {
		for (int i = 0; i < exprs.length; i++) {			
			Field field = new Field(exprs[i].getAlias(), exprs[i].getDataType());
			targetFields.add(field);
		}
	}
	
	@Override
	public final RowMeta createTargetRowMeta() {
		return rowMeta;
	}	

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		// Each call gets a fresh iterator over a new inner iterator of the fact input.
		return new HashJoinIterator(rowMeta, getInput(0).innerIterator(), targetFields);
	}
	
	@Override
	public void realClose() {
		// Closes every hash table; for the spilling table this releases its DataSet.
		for(HashTable hashTable:hashTables){
			hashTable.close();
		}		
	}
	
	/**
	 * Holds the next output row in advance: the constructor computes the first one, _next returns
	 * it and computes the following one, and null marks the end.
	 */
	private class HashJoinIterator extends InnerRowIterator{
		private RowMeta rowMeta;
		private Iterator<Row> iter;
		private Row currentRow=null;
		private Row[] lookupRows;
		private int n;
		
		public HashJoinIterator(RowMeta rowMeta, Iterator<Row> iterator, ArrayList<Field> targetFields) {
			this.rowMeta=rowMeta;
			this.iter=iterator;
			n=hashTables.length;
			lookupRows=new Row[n];
			currentRow = nextRow();
		}
		
		/**
		 * Advances the fact iterator until a row passes the match rules and returns its output
		 * row, or returns null once the fact rows run out.
		 */
		private Row nextRow(){
			if (!iter.hasNext()) {
				return null;
			}
			if (n == 1) {// 一般事实表+一维度表情况
				do {
					Row row = iter.next();
					Object key = row.get(joinKeyFieldIndexes[0]);
					lookupRows[0] = hashTables[0].lookup(key);
					// A missing match still yields a row, with a null lookup row, when the table
					// allows rows without a match.
					if (lookupRows[0] != null || !unIncludeNotExists[0]) {
						return makeTargetRow(row, lookupRows);
					}
				} while (iter.hasNext());
				return null;
			} else {
				do {
					Row row = iter.next();
					boolean skip = false;
					// Example with two tables where only table 1 is required: a fact row whose
					// table-0 key is missing still passes, but one whose table-1 key is missing is
					// skipped and the loop moves to the next fact row.
					for (int i = 0; i < n; i++) {
						Object key = row.get(joinKeyFieldIndexes[i]);
						lookupRows[i] = hashTables[i].lookup(key);
						// The first required table without a match ends the lookups for this row.
						if (lookupRows[i] == null && unIncludeNotExists[i]) {
							skip = true;
							break;
						}
					}
					if (!skip) {
						return makeTargetRow(row, lookupRows);
					}
				} while (iter.hasNext());
				return null;
			}
		}
		
		/**
		 * Value order must match targetFields: every fact calc first, then table 0's calcs, then
		 * table 1's, and so on.
		 */
		private Row makeTargetRow(Row row,Row[] lookupRows){
			// lookupRows is reused for every fact row; values are copied into a new row here, so later
			// lookups do not alter rows already returned.
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < factCalcs.length; i++) {
				list.add(factCalcs[i].execute(row, null));
			}
			for (int i = 0; i < lookupRows.length; i++) {
				Calc[] calcs=lookupCalcs.get(i);
				for (int j = 0; j < calcs.length; j++) {
					list.add(calcs[j].execute(lookupRows[i], null));
				}
			}
			return RowFactory.createRow(rowMeta, list.toArray(new Object[list.size()]));
		}

		@Override
		public boolean _hasNext() {
			return currentRow!=null;
		}

		@Override
		public Row _next() {
			Row ret=currentRow;
			currentRow = nextRow();
			return ret;
		}

		/**
		 * Removing rows is not supported, and the call does nothing.
		 */
		@Override
		public void remove() {
		}
		
	}
}
