/*
 * Produces the rows of an outer-style nested join. The inner side is loaded from a Store into a
 * NestInnerIndex keyed on its join columns, and each outer row looks up its matches by the values
 * of its own join columns. In Outter mode every outer row is kept, paired with null when nothing
 * matches. In Inner mode unmatched outer rows are dropped and, afterwards, every inner row whose
 * key no outer row hit is emitted with a null outer side; Both does both. _hasNext does all the
 * lookahead and sets outterRow, innerIter and remainInnerIter, which _next only reads, so each
 * _next relies on a preceding _hasNext.
 */
package kd.bos.algo.dataset.join;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.util.ArrayKey;

public class NotInnerNestJoinResult extends InnerRowIterator {
	private Iterator<Row> outterIter;
	private Store innerStore;
	private int[] innerJoinOnColumns;
	private RowMakeFunc makeFunc;
	private int[] outterJoinOnColumns;
	private NotInnerType nit;
	private NestInnerIndex innerIndex;
	private boolean inited;
	/**
	 * Scratch buffer reused for every outer row's join values; it is overwritten on each lookup,
	 * so anything kept beyond one lookup must be a copy.
	 */
	private final Object[] keys;
	private final int keyLen;
	/**
	 * Set by init when the mode and the empty sides allow no row at all, for example both sides
	 * empty, or an empty inner store in Inner mode.
	 */
	private boolean empty = false;
	private Iterator<Row> innerIter;
	/**
	 * Non-null only in the final phase, which emits unmatched inner rows with a null outer side;
	 * once set, _hasNext in Inner and Both modes looks at nothing else.
	 */
	private Iterator<Row> remainInnerIter;
	/**
	 * Outer row currently being joined; every row drawn from innerIter is paired with it.
	 */
	private Row outterRow;
	private boolean outterEmpty;
	private boolean innerEmpty;

	public NotInnerNestJoinResult(Iterator<Row> outterIter, int[] outterJoinOnColumns, Store innerStore,
			RowMeta innerRowMeta, int[] innerJoinOnColumns, RowMakeFunc makeFunc, NotInnerType nit) {
		this.outterIter = outterIter;
		this.outterJoinOnColumns = outterJoinOnColumns;
		this.innerStore = innerStore;
		this.innerJoinOnColumns = innerJoinOnColumns;
		this.makeFunc = makeFunc;
		this.nit = nit;
		this.keyLen = outterJoinOnColumns.length;
		this.keys = new Object[keyLen];
	}

	/**
	 * Runs once, on the first _hasNext, and sorts out the empty-side cases. When the inner store
	 * is empty the index is never built, so the Outter and Both branches must test innerEmpty
	 * before touching innerIndex. With only the outer side empty, Inner and Both go straight to
	 * the remaining-inner phase, which then yields every inner row.
	 */
	private void init() {
		inited = true;
		outterEmpty = !outterIter.hasNext();
		innerEmpty = innerStore.size() == 0;
		if (outterEmpty && innerEmpty) {
			empty = true;
			return;
		}

		if (!outterEmpty && innerEmpty) {
			if (NotInnerType.Inner == nit) {
				empty = true;
				return;
			} else {
				return;
			}
		}
		if (outterEmpty && !innerEmpty) {
			if (NotInnerType.Outter == nit) {
				empty = true;
				return;
			}
			buildIndex();
			makeRemainInnerIter();
			return;
		}
		// Both sides have rows: only the index is built here, and the remaining-inner phase starts
		// later, once the outer side runs out.
		buildIndex();
	}

	private void buildIndex() {
		innerIndex = new NestInnerIndex(innerJoinOnColumns);
		innerIndex.build(innerStore);
	}

	public boolean _hasNext() {
		if (!inited) {
			init();
		}
		if (empty) {
			return false;
		}
		// Drain the current match list first; otherwise advance one outer row, which always yields
		// at least one result, either joined rows or the outer row with nulls.
		if (nit == NotInnerType.Outter) {
			if (innerEmpty) {
				return outterIter.hasNext();
			}
			if ((innerIter != null) && (innerIter.hasNext())) {
				return true;
			}
			if (!outterIter.hasNext()) {
				return false;
			}
			innerIter = getInnerIter();
			return true;
		}

		if (nit == NotInnerType.Inner) {
			if (remainInnerIter != null) {
				return remainInnerIter.hasNext();
			}
			if ((innerIter != null) && (innerIter.hasNext())) {
				return true;
			}
			if (outterIter.hasNext()) {
				// Outer rows with no match are skipped; getInnerIterLoop returns null only after
				// the outer side is exhausted, which falls through to the remaining phase below.
				innerIter = getInnerIterLoop();
				if (innerIter != null)
					return true;
			}
			if (!outterIter.hasNext()) {
				if (remainInnerIter == null) {
					makeRemainInnerIter();
				}
				return remainInnerIter.hasNext();
			}
		} else if (nit == NotInnerType.Both) {
			if (innerEmpty) {
				return outterIter.hasNext();
			}
			if (remainInnerIter != null) {
				return remainInnerIter.hasNext();
			}
			if ((innerIter != null) && (innerIter.hasNext())) {
				return true;
			}
			// Outer side finished: switch to emitting the inner rows that no outer row matched.
			if (!outterIter.hasNext()) {
				if (remainInnerIter == null) {
					makeRemainInnerIter();
				}
				return remainInnerIter.hasNext();
			}
			innerIter = getInnerIter();
			return true;
		}

		return false;
	}

	public Row _next() {
		if (nit == NotInnerType.Outter) {
			if (innerEmpty) {
				outterRow = outterIter.next();
				return this.makeFunc.make(outterRow, null);
			}
			// A null innerIter means the current outer row had no match, so it is emitted once
			// with an empty inner side.
			if (innerIter == null) {
				return this.makeFunc.make(outterRow, null);
			}
			Row row = innerIter.next();
			return this.makeFunc.make(outterRow, row);
		}
		if (nit == NotInnerType.Inner) {
			if ((remainInnerIter != null) && (remainInnerIter.hasNext())) {
				Row row = remainInnerIter.next();
				return this.makeFunc.make(null, row);
			}
			Row row = innerIter.next();
			return this.makeFunc.make(outterRow, row);
		}

		if (innerEmpty) {
			outterRow = outterIter.next();
			return this.makeFunc.make(outterRow, null);
		}

		if ((remainInnerIter != null) && (remainInnerIter.hasNext())) {
			Row row = remainInnerIter.next();
			return this.makeFunc.make(null, row);
		}

		if (innerIter == null) {
			return this.makeFunc.make(outterRow, null);
		}

		Row row = innerIter.next();
		return this.makeFunc.make(outterRow, row);
	}

	// inner index keys already matched by some outer row
	private java.util.HashSet<Object> usedInnerIndexKeys = new java.util.HashSet<Object>();

	private void makeRemainInnerIter() {
		remainInnerIter = new InnerRemainIter();
	}

	private Iterator<Row> getInnerIterLoop() {
		while (outterIter.hasNext()) {
			outterRow = outterIter.next();
			for (int i = 0; i < outterJoinOnColumns.length; i++) {
				keys[i] = outterRow.get(outterJoinOnColumns[i]);
			}
			// A single join column is looked up by its raw value; several columns use the shared
			// keys array itself.
			Object key = keyLen == 1 ? keys[0] : keys;
			Iterator<Row> iter = innerIndex.get(key);
			if (iter != null) {
				// The matched key is remembered for InnerRemainIter. Composite keys are copied
				// into an ArrayKey because keys is overwritten on the next outer row, and a bare
				// array in a HashSet compares by identity.
				if (keyLen == 1) {
					usedInnerIndexKeys.add(key);
				} else {
					usedInnerIndexKeys.add(new ArrayKey(Arrays.copyOf(keys, keys.length)));
				}
				return iter;
			}
		}

		return null;
	}

	/**
	 * Advances exactly one outer row and returns its matching inner rows, or null when none match;
	 * unlike getInnerIterLoop it never skips an unmatched row, so Outter and Both can emit it with
	 * nulls.
	 */
	private Iterator<Row> getInnerIter() {
		outterRow = outterIter.next();

		for (int i = 0; i < outterJoinOnColumns.length; i++) {
			keys[i] = outterRow.get(outterJoinOnColumns[i]);
		}
		Object key = keyLen == 1 ? keys[0] : keys;
		Iterator<Row> iter = innerIndex.get(key);
		if (iter != null) {
			if (keyLen == 1) {
				usedInnerIndexKeys.add(key);
			} else {
				usedInnerIndexKeys.add(new ArrayKey(Arrays.copyOf(keys, keys.length)));
			}
			return iter;
		}

		return null;
	}

	// iterates inner rows whose keys were never matched by an outer row
	class InnerRemainIter implements Iterator<Row> {
		/**
		 * Walks every key in the inner index; keys already in usedInnerIndexKeys are passed over.
		 */
		private Iterator<Object> keyIter;
		private Iterator<Row> itemIter;
		/**
		 * Latches true once the key walk finds no further unmatched key, so later calls return
		 * false without touching keyIter.
		 */
		private boolean eof = false;

		InnerRemainIter() {
			keyIter = innerIndex.keyIter();
		}

		public boolean hasNext() {
			if (eof) {
				return false;
			}
			if ((itemIter != null) && (itemIter.hasNext())) {
				return true;
			}

			itemIter = null;
			Object key = null;
			while (keyIter.hasNext()) {
				key = keyIter.next();
				// Composite keys come back from the index as arrays and are wrapped so they match
				// the ArrayKey entries stored while joining.
				if ((key instanceof Object[])) {
					key = new ArrayKey((Object[]) key);
				}
				if (!usedInnerIndexKeys.contains(key)) {
					itemIter = innerIndex.get(key);
					break;
				}
			}
			if (itemIter == null) {
				eof = true;
				return false;
			}
			return true;
		}

		public Row next() {
			return itemIter.next();
		}
	}
}
