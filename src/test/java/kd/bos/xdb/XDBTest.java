/*
 * Runs XDB sharding end to end against a local MariaDB database: setUp creates a bill table
 * hash-sharded over three tables with a primary-key index, an entry table sharded along with its
 * bill, and a log table sharded by month, registers their configs and inserts six bills through
 * ExtXDB. The tests check routing with extract, which returns the routed statements without
 * running them, and merged results with rows. They check where rows physically sit with count and
 * rowsIndex, which query the physical tables directly over the shared main connection. All tests
 * share this data, so filters such as fid<=6 keep out the rows other tests add. tearDown drops
 * every table with the run's prefix and puts the platform's XDB setup back.
 */
package kd.bos.xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.testsupport.TestZooKeeper;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.eventbus.Event;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.BaseDateStrategy;
import kd.bos.xdb.sharding.strategy.hash.ConsistentHashStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.util.Closeable;

/**
 * XDB over MariaDB: a bill table hash-sharded by category with its PK indexed and an entry child
 * table, a log table sharded by month; routing, merging, hints, the sharding-field move and the
 * event bus.
 */
class XDBTest {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
	/**
	 * The run's table prefix: nanoTime mod 1,000,000 written in base 36 is at most four digits
	 * (36^4 = 1,679,616), so names stay short and differ between runs.
	 */
	static final String P = "tx" + Long.toString(System.nanoTime() % 1_000_000, 36);
	static final String BILL = P + "_bill", ENTRY = P + "_entry", LOG = P + "_log";
	/**
	 * Shared by every static helper, by Holder and by the external hooks; opened in setUp and
	 * closed in tearDown.
	 */
	static Connection main;
	static ExtContext ctx;
	/** The platform's XDB setup before this test's, put back after it. */
	static java.util.function.Supplier<XDBExternal> before;

	@BeforeAll
	static void setUp() throws Exception {
		TestZooKeeper.start();
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
		main = DriverManager.getConnection(URL);
		sql("create table " + BILL + " (fid bigint primary key, fcat varchar(20), fqty int, index idx_" + BILL + "_cat (fcat))");
		sql("create table " + ENTRY + " (fentryid bigint primary key, fid bigint, famount int)");
		sql("create table " + LOG + " (fid bigint primary key, fdate datetime)");
		// Saved before the setup below replaces it, so tearDown can hand it back.
		before = XDBConfig.getXDBExternalSupplier();
		// Only the last argument is given, the hooks built by external().
		XDBConfig.setup(null, null, null, null, XDBTest::external);
		XDBConfig.setupXDBEnable(() -> true);
		AbstractShardingStrategy hash = new HashModStrategy(3);
		// With the PK indexed, a table BILL$pk records the table index of each fid; rowsIndex
		// reads it, and statements filtered on fid alone route through it.
		hash.setIndexPK(true);
		ShardingConfig bill = ShardingConfig.table(BILL, BILL, fields(BILL, "fcat", FieldType.STRING), hash, DataRowsRange.less10, null);
		// ENTRY rows follow the bill with the same fid, so both land in tables with the same
		// index.
		ShardingConfig entry = ShardingConfig.childrenTable(ENTRY, ENTRY, "fid", "fid", bill);
		// Log rows go to one table per month of fdate, named with a yyyyMM suffix such as
		// LOG$202402.
		ShardingConfig log = ShardingConfig.table(LOG, LOG, fields(LOG, "fdate", FieldType.DATE), new BaseDateStrategy("yyyyMM") {
		}, DataRowsRange.less10, null);
		XDBConfig.getShardingConfigProvider().addConfigs(bill, entry, log);
		// The parallel-execution hooks do nothing and the archive route is never used.
		ctx = new ExtContext("test", new Holder(), new ParallelExecuteContext() {
			public void init() {
			}

			public void setup() {
			}

			public void clear() {
			}

			public boolean useArchiveRoute(String dbRoute) {
				return false;
			}

			public boolean writtenInTX(String dbRoute, String querySQL) {
				return false;
			}
		});
		// Six bills: fid 1..6, fcat A..F, fqty 10..60.
		String[] cats = { "A", "B", "C", "D", "E", "F" };
		for (int i = 0; i < cats.length; i++) {
			ExtXDB.update(ctx, "insert into " + BILL + " (fid,fcat,fqty) values (?,?,?)", i + 1, cats[i], (i + 1) * 10);
		}
	}

	@AfterAll
	static void tearDown() throws Exception {
		List<String> tables = new ArrayList<>();
		// The pattern also matches the physical sharding tables (BILL$0, BILL$pk, LOG$202401 ...),
		// so they are dropped too.
		try (ResultSet rs = main.getMetaData().getTables("test", null, P + "%", null)) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		for (String t : tables) {
			sql("drop table `" + t + "`");
		}
		main.close();
		XDBConfig.setup(null, null, null, null, before);
		// Hands the enable check back to the platform's own.
		XDBConfig.setupXDBEnable(kd.bos.db.DB::isXDBEnable);
	}

	static FieldDefine[] fields(String table, String field, FieldType type) {
		return new FieldDefine[] { new FieldDefine(table, field, type) };
	}

	static void sql(String s) throws SQLException {
		try (Statement st = main.createStatement()) {
			st.execute(s);
		}
	}

	/**
	 * Runs on main, so it reaches physical tables only; the argument may carry a where clause.
	 */
	static long count(String table) throws SQLException {
		try (Statement st = main.createStatement(); ResultSet rs = st.executeQuery("select count(*) from " + table)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * A query routed and merged by XDB, with every column read as a string so assertions compare
	 * strings.
	 */
	static List<List<Object>> rows(String sql, Object... params) throws SQLException {
		List<List<Object>> ret = new ArrayList<>();
		try (ResultSet rs = ExtXDB.query(ctx, sql, params)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= n; i++) {
					row.add(rs.getString(i));
				}
				ret.add(row);
			}
		}
		return ret;
	}

	/**
	 * Returns one SQLInfo for each physical statement XDB would run.
	 */
	static List<SQLInfo> extract(String sql, Object... params) throws SQLException {
		return ExtXDB.extractSQLs(ctx, sql, params);
	}

	@Test
	void insertsSpreadOverShardingTablesAndQueriesMerge() throws Exception {
		assertEquals(3, ExtXDB.getExistShardingTables(ctx, BILL).length);
		// The logical table itself stays empty: XDB wrote the rows into its sharding tables.
		assertEquals(0, count(BILL));
		assertEquals(6, count(BILL + "$0 where fid<=6") + count(BILL + "$1 where fid<=6") + count(BILL + "$2 where fid<=6"));
		assertEquals(1, extract("select fid from " + BILL + " where fcat=?", "C").size());
		assertEquals(Arrays.asList(Arrays.asList("3")), rows("select fid from " + BILL + " where fcat=?", "C"));
		// fid<=4 gives A10, B20, C30, D40; sorting by fcat and skipping one row before taking two
		// must leave B and C after the shards are merged.
		assertEquals(Arrays.asList(Arrays.asList("B", "20"), Arrays.asList("C", "30")),
				rows("select fcat, sum(fqty) s from " + BILL + " where fid<=? group by fcat order by fcat limit 2 offset 1", 4));
		assertEquals(Arrays.asList(Arrays.asList("6")), rows("select count(*) from " + BILL + " where fid<=6"));
		// An array parameter expands the IN list: A, E, F are fid 1, 5, 6, and descending with a
		// limit of 2 gives 6, 5.
		assertEquals(Arrays.asList(Arrays.asList("6"), Arrays.asList("5")),
				rows("select fid from " + BILL + " where fcat in (?) order by fid desc limit 2", (Object) new String[] { "A", "E", "F" }));
		assertEquals(2, rows("select fid from " + BILL + " where fcat='A' and fid<7 union all select fid from " + BILL + " where fcat=? and fid<7", "B").size());
		// (A,B union A) union all A: the rows of the branch after a union all stay
		assertEquals(3, rows("select fcat from " + BILL + " where fid<3 union select fcat from " + BILL + " where fcat='A' and fid<7"
				+ " union all select fcat from " + BILL + " where fcat=? and fid<7", "A").size());
		// a derived table on the left of a left join: one statement a sharding table of the entry
		assertEquals(3, extract("select e.famount from (select 1 fid) b left join " + ENTRY + " e on b.fid=e.fid").size());
	}

	@Test
	void pkIndexRoutesChildRowsAndTheMoveOfAShardingFieldUpdate() throws Exception {
		// A bill outside fid<=6, so the other tests' counts are not changed.
		ExtXDB.update(ctx, "insert into " + BILL + " (fid,fcat,fqty) values (?,?,?)", 100, "A", 1);
		ExtXDB.update(ctx, "insert into " + ENTRY + " (fentryid,fid,famount) values (?,?,?)", 1000, 100, 7);
		// Through the PK index, a filter on fid alone routes to a single table.
		assertEquals(1, extract("select fcat from " + BILL + " where fid=?", 100).size());
		assertEquals(1, extract("select famount from " + ENTRY + " where fid=?", 100).size());
		assertEquals(Arrays.asList(Arrays.asList("100", "7")),
				rows("select b.fid, e.famount from " + BILL + " b inner join " + ENTRY + " e on b.fid=e.fid where b.fid=?", 100));
		long from = rowsIndex(100);
		String to = null;
		// Takes the first of B, C, D that the strategy maps to a table index other than the
		// current one, so the update below has to move the row.
		for (String c : new String[] { "B", "C", "D" }) {
			if (XDBConfig.getShardingConfigProvider().getConfig(BILL).getShardingStrategy()
					.shardingIndex(new FilterType[] { FilterType.eq }, new Object[] { c })[0] != from) {
				to = c;
				break;
			}
		}
		assertEquals(1, ExtXDB.update(ctx, "update " + BILL + " set fcat=?, fqty=? where fid=?", to, 2, 100));
		long moved = rowsIndex(100);
		assertTrue(moved != from);
		// The entry row moves with its bill to the table of the new index.
		assertEquals(1, count(ENTRY + "$" + moved + " where fid=100"));
		assertEquals(0, count(ENTRY + "$" + from + " where fid=100"));
		assertEquals(Arrays.asList(Arrays.asList(to, "2")), rows("select fcat, fqty from " + BILL + " where fid=?", 100));
		// An expression on the sharding field cannot be routed, so the update is rejected.
		assertTrue(assertThrows(SQLException.class, () -> ExtXDB.update(ctx, "update " + BILL + " set fcat=fcat+? where fid=?", "x", 100))
				.getCause() instanceof LimitedSQLException);
	}

	/**
	 * Precondition: the fid was inserted through XDB, so BILL$pk holds a row for it.
	 */
	static long rowsIndex(long fid) throws SQLException {
		try (Statement st = main.createStatement();
				ResultSet rs = st.executeQuery("select findex from " + BILL + "$pk where fpk=" + fid)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void hintAndDateStrategyNarrowTheTables() throws Exception {
		// Closing the hint at the end of the try is what lets the next query see all entry tables
		// again.
		try (ShardingHintContext h = ShardingHintContext.createAndSet(BILL, new HintCondition("fcat", "=", "A"))) {
			// The hint on the bill's fcat narrows its child ENTRY to one table.
			assertEquals(1, extract("select count(*) from " + ENTRY).size());
		}
		assertTrue(extract("select count(*) from " + ENTRY).size() > 1);
		ExtXDB.update(ctx, "insert into " + LOG + " (fid,fdate) values (?,?)", 1, Timestamp.valueOf("2024-01-15 10:00:00"));
		ExtXDB.update(ctx, "insert into " + LOG + " (fid,fdate) values (?,?)", 2, Timestamp.valueOf("2024-02-15 10:00:00"));
		// The February row sits in the February table.
		assertEquals(1, count(LOG + "$202402"));
		// Only the January and February tables exist, and the lower bound of 1 February rules out
		// January.
		List<SQLInfo> sqls = extract("select fid from " + LOG + " where fdate>=?", Timestamp.valueOf("2024-02-01 00:00:00"));
		assertEquals(1, sqls.size());
		assertTrue(sqls.get(0).getSql().contains(LOG + "$202402"));
		// With no filter, both month tables are read and merged, then ordered by fid.
		assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("2")), rows("select fid from " + LOG + " order by fid"));
	}

	@Test
	void strategiesMapValuesToIndexes() {
		ConsistentHashStrategy ch = ConsistentHashStrategy.ConsistentHashStrategyBuilder.create().batchSplitMaxSeg(2, 0).build();
		ch.initConfig(ShardingConfig.table("t_ch", "t_ch", fields("t_ch", "fid", FieldType.LONG), ch, DataRowsRange.less10, null, true));
		// batchSplitMaxSeg(2, 0) builds two tables.
		assertEquals(2, ch.getAllShardingTables(false).length);
		PKModStrategy pk = new PKModStrategy(4);
		pk.initConfig(ShardingConfig.table("t_pm", "t_pm", fields("t_pm", "fid", FieldType.LONG), pk, DataRowsRange.less10, null, true));
		// Range 5..6 over four tables: 5 mod 4 = 1 and 6 mod 4 = 2.
		assertEquals(Arrays.toString(new long[] { 1, 2 }), Arrays.toString(pk.shardingIndex(new FilterType[] { FilterType.in_range }, new Object[] { 5L, 6 })));
		HashMap<String, String> mp = new HashMap<>();
		mp.put("mapper.0", "hashmod");
		mp.put("mod", "2");
		// A hashmod mapper with mod 2 is expected to map 3 to index 1.
		assertEquals(1, new MapStrategy(mp).getValueMappers()[0].mapValue(0, "f", FieldType.LONG, 3L));
		// A hash over a single table is refused.
		assertThrows(IllegalArgumentException.class, () -> new HashModStrategy(1));
		assertThrows(UnsupportedOperationException.class, () -> new HintCondition("fcat", "~", "A"));
		// avg cannot be merged from per-shard results.
		assertThrows(UnsupportedOperationException.class, () -> ExtXDB.query(ctx, "select avg(fqty) from " + BILL));
		// An insert without the sharding field fcat cannot be routed.
		assertTrue(assertThrows(SQLException.class, () -> ExtXDB.update(ctx, "insert into " + BILL + " (fid,fqty) values (?,?)", 9, 1))
				.getCause() instanceof LimitedSQLException);
	}

	@Test
	void aMainTablesReloadedConfigsReplaceItsWholeGroup() {
		DefaultShardingConfigProvider provider = new DefaultShardingConfigProvider();
		ShardingConfig bill = ShardingConfig.table("t_grp", "t_grp", fields("t_grp", "fid", FieldType.LONG), new HashModStrategy(2), DataRowsRange.less10, null);
		provider.addConfigs(bill, ShardingConfig.childrenTable("t_grp_e", "t_grp_e", "fid", "fid", bill));
		// the entry was dropped from the entity
		provider.replaceConfigs("t_grp", ShardingConfig.table("t_grp", "t_grp", fields("t_grp", "fid", FieldType.LONG), new HashModStrategy(2), DataRowsRange.less10, null));
		// Replacing by the main table's name drops its whole group, including the child config the
		// new set leaves out.
		assertNull(provider.getConfig("t_grp_e"));
		assertEquals(1, provider.getConfigs("t_grp").size());
	}

	@Test
	void eventBusDeliversAcrossTheStore() throws Exception {
		CountDownLatch got = new CountDownLatch(1);
		String channel = P + "-channel";
		// The subscriber is registered before the service starts and the event is published, so
		// the one event counts the latch down.
		EventBus.subscribe(channel, PingEvent.class, e -> got.countDown());
		EventBus.startService(channel);
		EventBus.publish(channel, new PingEvent());
		// Waits up to 20 seconds for delivery.
		assertTrue(got.await(20, TimeUnit.SECONDS));
	}

	public static class PingEvent extends Event {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The main connection, plus a fresh one for each parallel shard read.
	 */
	static class Holder implements ParallelConnectionHolder {
		public Connection requireConnection(boolean forManager, boolean canUseNoneMainConnection, String querySQL) throws SQLException {
			// Manager work, or a caller not allowed a second connection, gets main; any other call
			// opens a new connection, which closeConnection later closes.
			return !forManager && canUseNoneMainConnection ? DriverManager.getConnection(URL) : main;
		}

		public void releaseForSharing(Connection con) {
		}

		public void closeConnection(Connection con, boolean rollback) throws SQLException {
			if (con != main) {
				con.close();
			}
		}

		public DBType getDBType() {
			return DBType.mysql;
		}

		public int getHoldingConnections() {
			return 1;
		}

		public boolean isMainConnection(Connection con) {
			return con == main;
		}
	}

	/**
	 * Only doExecute does work: it runs the SQL on main and ignores the route and the parameters.
	 * doQuery never calls its consumer, and the other hooks are empty.
	 */
	static XDBExternal external() {
		return new XDBExternal() {
			public void close() {
			}

			public void markRollback() {
			}

			protected void doRequiresNew(String tag) {
			}

			protected void doNotSupported(String tag) {
			}

			protected void addCloseableListener(Closeable c) {
			}

			protected boolean doExecute(String dbRoute, String sql, Object[] params) {
				try (Statement st = main.createStatement()) {
					return st.execute(sql);
				} catch (SQLException e) {
					// Wrapped because doExecute declares no checked exception.
					throw new IllegalStateException(e);
				}
			}

			protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
			}
		};
	}
}
