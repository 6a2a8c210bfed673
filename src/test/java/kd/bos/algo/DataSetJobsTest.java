/*
 * Builds small fixed datasets through one shared Algo and checks each engine job against rows
 * rendered as text by rows. Several tests lower limits through system properties or the heap
 * store's row limit to force the spill and partial-pass paths. They restore those limits in
 * finally, because the settings are process-wide. emp, EMP, DEPT, row and rows are also used by
 * AlgoRulesTest and AlgoXLocalJobTest.
 */
package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.algo.dataset.store.heap.HeapStoreFactory;
import kd.bos.algo.input.CollectionInput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dataset engine's jobs over in-memory inputs: filter, spilling sort, group by, joins, reduce,
 * parallel input, SQL, KV cache paging.
 */
public class DataSetJobsTest {
	static final Algo algo = Algo.create("test");
	public static final RowMeta EMP = new RowMeta(new String[] { "id", "name", "dept", "amount" },
			new DataType[] { DataType.IntegerType, DataType.StringType, DataType.IntegerType, DataType.BigDecimalType });
	public static final RowMeta DEPT = new RowMeta(new String[] { "did", "dname" },
			new DataType[] { DataType.IntegerType, DataType.StringType });

	/**
	 * Five employees in three depts. cid has a null amount and dept 30, which dept() lacks, while
	 * dept() has 40, which no employee has, so joins meet unmatched rows on both sides.
	 */
	static DataSet emp() {
		return data(EMP, row(1, "ann", 10, "5.5"), row(2, "bob", 20, "12"), row(3, "amy", 10, "20"),
				row(4, "cid", 30, null), row(5, "al", 20, "1"));
	}

	static DataSet dept() {
		return data(DEPT, row(10, "sales"), row(20, "dev"), row(40, "hr"));
	}

	/**
	 * Varargs lets callers write row(1, "ann", ...) and get the Object[] directly.
	 */
	public static Object[] row(Object... values) {
		return values;
	}

	static DataSet data(RowMeta meta, Object[]... rows) {
		return algo.createDataSet(new CollectionInput(meta, Arrays.asList(rows)));
	}

	/** The rows as text, e.g. "[1, ann]", in order; closes the DataSet. */
	public static List<String> rows(DataSet ds) {
		List<String> list = new ArrayList<>();
		// try-with-resources closes the dataset even when iteration throws.
		try (ds) {
			for (Row r : ds) {
				Object[] v = new Object[ds.getRowMeta().getFieldCount()];
				for (int i = 0; i < v.length; i++) {
					// BigDecimal values are normalized so that 12, 12.00 and 1.2E+1 all print as
					// 12, and a sum of 25.50 prints as 25.5. Other values print through their own
					// toString.
					v[i] = r.get(i) instanceof BigDecimal ? ((BigDecimal) r.get(i)).stripTrailingZeros().toPlainString() : r.get(i);
				}
				list.add(Arrays.toString(v));
			}
		}
		return list;
	}

	@Test
	void filter() {
		// Only amy (amount 20) is above 10 and starts with "a".
		assertEquals(List.of("[3, amy, 10, 20]"), rows(emp().filter("amount > 10 and name like 'a%'")));
		// The named parameter ids is bound from the map, so only dept 10 rows with an amount
		// remain: ann and amy.
		assertEquals(List.of("[1, ann]", "[3, amy]"),
				rows(emp().filter("dept in ids and amount is not null", Map.of("ids", List.of(10L))).select("id", "name")));
	}

	@Test
	void orderSpillsThroughSortMerger(@TempDir File tmp) {
		// Spill files go to the JUnit temp dir, so the test can count them and later check that
		// they were deleted.
		System.setProperty("algo.io.tmp.dirs", tmp.getPath());
		System.setProperty("algo.sort.sortmerge.buffer.size", "50");
		// With at most 30 rows held in the heap store and a small sort-merge buffer, 1000 input
		// rows cannot be sorted in memory alone.
		HeapStoreFactory.getLimitPolicy().setMaxRowsLimit(30);
		try {
			// The fixed seed keeps the data, and so the spilled runs, the same on every run.
			Random random = new Random(7);
			List<Object[]> input = new ArrayList<>();
			for (int i = 0; i < 1000; i++) {
				// Names n0..n99 and depts 0..9 produce many ties, so the secondary sort keys
				// matter.
				input.add(row(i, "n" + random.nextInt(100), random.nextInt(10), null));
			}
			DataSet sorted = algo.createDataSet(new CollectionInput(EMP, input)).orderBy("dept desc", "name", "id");
			// Pulling the first row drives the sort, so the spilled files are counted only after
			// it.
			Row first = sorted.next();
			assertTrue(tmp.list().length > 10, "sorted runs spilled to disk");
			int n = 1;
			Row prev = first;
			while (sorted.hasNext()) {
				Row r = sorted.next();
				int c = Integer.compare(r.getInteger("dept"), prev.getInteger("dept"));
				// Rows must come out dept descending, then name ascending within a dept. The id
				// key is not checked.
				assertTrue(c < 0 || c == 0 && r.getString("name").compareTo(prev.getString("name")) >= 0);
				prev = r;
				n++;
			}
			// Confirms that all 1000 rows came through the merge.
			assertEquals(1000, n);
			sorted.close();
			// Closing the sorted dataset must remove every spill file.
			assertEquals(0, tmp.list().length, "spill files deleted");
		} finally {
			HeapStoreFactory.getLimitPolicy().setMaxRowsLimit(1_000_000);
			System.clearProperty("algo.sort.sortmerge.buffer.size");
			System.clearProperty("algo.io.tmp.dirs");
		}
	}

	@Test
	void groupByAggregates() {
		// For dept 10: 5.5 + 20 = 25.5, count 2, max 20, and names in input order ann,amy. Dept 30
		// has only a null amount, so sum and max are null while count still counts the row.
		List<String> expected = List.of("[10, 25.5, 2, 20, ann,amy]", "[20, 13, 2, 12, bob,al]", "[30, null, 1, null, cid]");
		assertEquals(expected, rows(emp().groupBy("dept").sum("amount").count("n").max("amount", "mx")
				.groupConcat("name", "names").finish()));
		// A hash limit of 1 forces the group-by into partial passes. The result must equal the
		// single-pass one, order included.
		System.setProperty("algo.groupby.hash.limit", "1");
		try {
			assertEquals(expected, rows(emp().groupBy("dept").sum("amount").count("n").max("amount", "mx")
					.groupConcat("name", "names").finish()), "partial hash passes merged in order");
		} finally {
			System.clearProperty("algo.groupby.hash.limit");
		}
		// The avg for dept 10 is 25.5 / 2 = 12.75. maxP returns the name on the row with the
		// largest amount (amy, 20), and both are null for dept 30.
		assertEquals(List.of("[10, 12.75, amy]", "[20, 6.5, bob]", "[30, null, null]"),
				rows(emp().groupBy("dept").avg("amount", "av").maxP("amount", "name", "top").finish()));
		// groupBy with no fields forms one group: 5.5 + 12 + 20 + 1 = 38.5, and the count of 5
		// includes the null-amount row.
		assertEquals(List.of("[38.5, 5]"), rows(emp().groupBy().sum("amount").count().finish()));
		// No row passes the filter, yet one row still comes out: the sum of nothing is null and
		// the count is 0.
		assertEquals(List.of("[null, 0]"), rows(emp().filter("id > 9").groupBy().sum("amount").count().finish()));
	}

	@Test
	void joins() {
		// cid (dept 30) drops out of the inner join, and hr (dept 40) has no employee.
		List<String> inner = List.of("[1, sales]", "[2, dev]", "[3, sales]", "[5, dev]");
		// The two arrays pick id from the left side and dname from the right. The result is sorted
		// by id so the comparison does not rest on join output order.
		assertEquals(inner, rows(emp().join(dept()).on("dept", "did").select(new String[] { "id" }, new String[] { "dname" })
				.finish().orderBy("id")));
		// The merge join chosen through the hint must give the same rows.
		assertEquals(inner, rows(emp().join(dept()).on("dept", "did").hint(new JoinHint().setUseMerge(true))
				.select("id", "dname").finish().orderBy("id")));
		// LEFT keeps cid with a null dname.
		assertEquals(List.of("[1, sales]", "[2, dev]", "[3, sales]", "[4, null]", "[5, dev]"),
				rows(emp().join(dept(), JoinType.LEFT).on("dept", "did").select("id", "dname").finish().orderBy("id")));
		// FULL also keeps hr with a null id, which sorts ahead of every id.
		assertEquals(List.of("[null, hr]", "[1, sales]", "[2, dev]", "[3, sales]", "[4, null]", "[5, dev]"),
				rows(emp().join(dept(), JoinType.FULL).on("dept", "did").select("id", "dname").finish().orderBy("id")));
	}

	@Test
	void starHashJoin() {
		HashTable depts = algo.createHashTable(dept(), "did");
		// Each emp row probes the table with its dept. The true flag keeps cid with a null dname,
		// and d1 is dept + 1, for example 10 becomes 11.
		assertEquals(List.of("[1, 11, sales]", "[2, 21, dev]", "[3, 11, sales]", "[4, 31, null]", "[5, 21, dev]"),
				rows(emp().hashJoin().select("id", "dept + 1 d1").addHashTable(depts, "dept", new String[] { "dname" }, true)
						.finish()));
		HashTable spilled = new kd.bos.algo.dataset.hashjoin.SmartHashTable(dept(), 0, 2);
		// With false instead of true, the unmatched cid row is dropped, leaving four rows.
		assertEquals(List.of("[1, sales]", "[2, dev]", "[3, sales]", "[5, dev]"), rows(emp().hashJoin().select("id")
				.addHashTable(spilled, "dept", new String[] { "dname" }, false).finish().orderBy("id")));
	}

	@Test
	void reduceGroup() {
		RowMeta meta = new RowMeta(new String[] { "dept", "names" }, new DataType[] { DataType.IntegerType, DataType.StringType });
		// Receives each dept's rows and emits one row per group, with the names joined by '+'.
		ReduceGroupFunction joinNames = new ReduceGroupFunction() {
			@Override
			public RowMeta getResultRowMeta() {
				return meta;
			}

			@Override
			public Iterator<Object[]> reduce(Iterator<Row> iter) {
				// next is called without hasNext, so each group is assumed to hold at least one
				// row.
				Row first = iter.next();
				StringBuilder names = new StringBuilder(first.getString("name"));
				iter.forEachRemaining(r -> names.append('+').append(r.getString("name")));
				return List.<Object[]>of(row(first.get("dept"), names.toString())).iterator();
			}
		};
		// Groups come out in dept order, and names keep their input order within a group.
		assertEquals(List.of("[10, ann+amy]", "[20, bob+al]", "[30, cid]"), rows(emp().groupBy("dept").reduceGroup(joinNames)));
		// a group of one row, followed by another group
		assertEquals(List.of("[10, ann+amy]", "[20, bob]", "[30, cid]"), rows(emp().filter("name <> 'al'").groupBy("dept").reduceGroup(joinNames)));
	}

	@Test
	void parallelInput() {
		// Five inputs of 3000 rows each carry ids 0..14999 with no overlap.
		List<Input> inputs = new ArrayList<>();
		for (int p = 0; p < 5; p++) {
			List<Object[]> part = new ArrayList<>();
			for (int i = 0; i < 3000; i++) {
				part.add(row(p * 3000 + i, null, p, "1"));
			}
			inputs.add(new CollectionInput(EMP, part));
		}
		// The 15000 rows give an id sum of 14999 × 15000 / 2 = 112,492,500. Every amount is 1, so
		// the amounts also sum to 15000.
		assertEquals(List.of("[15000, 112492500, 15000]"),
				rows(algo.createDataSet(inputs.toArray(new Input[0])).groupBy().count("n").sum("id").sum("amount").finish()));
	}

	@Test
	void sqlOverDataSet() {
		// The where clause drops cid's null amount. Both totals, 25.5 and 13, pass having > 5,
		// "desc" puts dept 20 first, and "limit 0, 5" keeps both rows.
		assertEquals(List.of("[20, 13, 2]", "[10, 25.5, 2]"), rows(emp().executeSql(
				"select dept, sum(amount) total, count(*) n from emp where amount >= 1 group by dept having total > 5 order by dept desc limit 0, 5")));
		// "and" binds before "or", so id 4 is rejected by name <> 'cid'. Only bob and amy remain,
		// each with amount + 1.
		assertEquals(List.of("[amy, 21]", "[bob, 13]"), rows(emp().executeSql(
				"select name, amount + 1 AS a1 from emp where amount > 10 or id = 4 and name <> 'cid' order by name")));
		assertEquals(List.of("[38.5, 20, 5]"), rows(emp().executeSql("select sum(amount) s, max(amount), count(*) from emp")));
		// bob and amy are "big"; ann, al and cid (whose null amount falls to else) are "small".
		// The second SQL then groups the first result.
		assertEquals(List.of("[big, 2]", "[small, 3]"), rows(emp().executeSql("select case when amount > 10 then 'big' "
				+ "else 'small' end as size, cast(dept as long) d from emp").executeSql("select size, count(*) n from t group by size")));
		// a type's arguments left open end in a syntax error
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(AlgoException.class, () -> emp().executeSql("select cast(amount as decimal(10, 2 from emp")));
	}

	@Test
	void kvCachePaging(@TempDir File tmp) {
		System.setProperty("algo.io.tmp.dirs", tmp.getPath());
		try {
			CacheHint hint = CacheHint.getDefault();
			// A page size of 2 splits the five rows into three pages, so the reads below cross
			// page boundaries.
			hint.setPageSize(2);
			CachedDataSet cached = emp().cache(hint);
			assertEquals(5, cached.getRowCount());
			// The same cache is looked up again by its id, as another reader would.
			CachedDataSet again = algo.getCacheDataSet(cached.getCacheId());
			// getList(1, 3) starts at index 1 and returns three rows, ids 2 to 4, spanning two
			// pages.
			assertEquals(List.of("[2, bob, 20, 12]", "[3, amy, 10, 20]", "[4, cid, 30, null]"),
					rows(data(EMP, again.getList(1, 3).stream().map(r -> row(r.get(0), r.get(1), r.get(2), r.get(3)))
							.toArray(Object[][]::new))));
			// From index 4 only one row is left although ten were asked for. Index 5 lies past the
			// end, so the list is empty.
			assertEquals(1, cached.getList(4, 10).size());
			assertEquals(0, cached.getList(5, 10).size());
			// An unknown cache id yields null rather than an exception.
			assertNull(algo.getCacheDataSet("datasetcache-none"));
		} finally {
			System.clearProperty("algo.io.tmp.dirs");
		}
	}
}
