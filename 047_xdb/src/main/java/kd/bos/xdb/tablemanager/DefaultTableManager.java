/*
 * Answers table questions from the database catalog through JDBC DatabaseMetaData and creates the
 * map, PK and moving tables with plain DDL. Sharding table names are cached per original name in a
 * set that is read from the catalog on first ask. The set is then kept current by
 * createShardingTable, add2Cahce and removeCahce, while clearCahce forces a fresh read. A created
 * sharding table is also reported, with a table version, through the change-table notifier.
 */
package kd.bos.xdb.tablemanager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.util.ConcurrentHashSet;

/**
 * Table manager over the database's own catalog. The sharding tables of each table are read once
 * and then kept, updated as this node creates tables and as others report theirs (add2Cahce).
 */
class DefaultTableManager extends AbstractTableManager {
	/**
	 * The key is the lower-case original name; a missing entry means the catalog has not been read
	 * for that table.
	 */
	private final Map<String, Set<String>> shardingTables = new ConcurrentHashMap<>();

	DefaultTableManager() {
		setTableVersionUpdator(new LocalMemoryTableVersionUpdator());
		setChangeTableCacheNotifier(new ChangeTableCacheNotifier());
	}

	@Override
	public boolean existTable(String tableName) throws SQLException {
		TableName tn = TableName.of(tableName);
		// Sharding table names are answered from the cached set; any other name goes to the
		// catalog as an exact, non-LIKE match.
		if (tn.isShardingTable()) {
			return shardingTableSet(tn.getOriginalName()).contains(tn.toString());
		}
		return !listTables(tableName, false).isEmpty();
	}

	@Override
	public String[] getShardingTable(String tableName) throws SQLException {
		Set<String> set = shardingTableSet(TableName.of(tableName).getOriginalName());
		return set.toArray(new String[set.size()]);
	}

	private Set<String> shardingTableSet(String original) throws SQLException {
		Set<String> set = shardingTables.get(original);
		if (set == null) {
			set = new ConcurrentHashSet<>();
			// '_' in the original name stays a LIKE wildcard here, so for original t_a the catalog
			// can also return tXa$1; parsing each name and comparing the original drops such names
			// and non-sharding suffixes like $pk.
			for (String t : listTables(original + "$%", true)) {
				TableName tn = TableName.of(t);
				if (tn.isShardingTable() && tn.getOriginalName().equals(original)) {
					set.add(tn.toString());
				}
			}
			shardingTables.put(original, set);
		}
		return set;
	}

	@Override
	public String[] getMovingTable(String tableName) throws SQLException {
		String original = TableName.of(tableName).getOriginalName();
		List<String> ret = new ArrayList<>();
		// The check keeps names with m plus digits, including the bare m of the whole-table moving
		// table.
		for (String t : listTables(original + "$m%", true)) {
			TableName tn = TableName.of(t);
			if (tn.isMovingTable() && tn.getOriginalName().equals(original)) {
				ret.add(tn.toString());
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	private static List<String> listTables(String pattern, boolean like) throws SQLException {
		ParallelConnectionHolder holder = ConnectionProvider.get().getConnectionHolder();
		Connection con = holder.requireConnection(true, false, null);
		try {
			DatabaseMetaData md = con.getMetaData();
			// Unquoted names are matched in upper case for DBType.oracle and DBType.dm and in
			// lower case otherwise.
			boolean upper = holder.getDBType() == DBType.oracle || holder.getDBType() == DBType.dm;
			String p = upper ? pattern.toUpperCase() : pattern.toLowerCase();
			if (!like) {
				// An exact lookup escapes '_' with the driver's search escape so it matches only
				// itself.
				p = p.replace("_", md.getSearchStringEscape() + "_");
			}
			List<String> ret = new ArrayList<>();
			try (ResultSet rs = md.getTables(con.getCatalog(), con.getSchema(), p, new String[] { "TABLE" })) {
				while (rs.next()) {
					// Names are lowered so they compare equal to TableName output, which is lower
					// case too.
					ret.add(rs.getString("TABLE_NAME").toLowerCase());
				}
			}
			return ret;
		} finally {
			// The connection goes back to the holder even when the catalog read fails.
			holder.closeConnection(con, false);
		}
	}

	@Override
	public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
		String table = super.createShardingTable(tableName, shardingIndex);
		add2Cahce(table);
		TableVersionUpdator tvu = getTableVersionUpdator();
		String original = TableName.of(tableName).getOriginalName();
		tvu.getLastVersion(original);
		// A masked increment reuses the last version; otherwise the table's version is increased
		// for the event.
		fireTableCreated(table, tvu.isMaskIncVersion(original) ? tvu.getLastVersion(original) : tvu.incVersion(original));
		return table;
	}

	@Override
	public void clearCahce(String tableName) {
		shardingTables.remove(TableName.of(tableName).getOriginalName());
	}

	@Override
	public void add2Cahce(String specificTableName) {
		TableName tn = TableName.of(specificTableName);
		Set<String> set = shardingTables.get(tn.getOriginalName());
		// An unread set is left alone, since its first read will find the new table in the
		// catalog.
		if (set != null && tn.isShardingTable()) {
			set.add(tn.toString());
		}
	}

	@Override
	public void removeCahce(String specificTableName) {
		TableName tn = TableName.of(specificTableName);
		Set<String> set = shardingTables.get(tn.getOriginalName());
		if (set != null) {
			set.remove(tn.toString());
		}
	}

	@Override
	public String createMapTable(String tableName) throws SQLException {
		String table = TableName.of(tableName).getMapTable();
		// The columns match what MapStrategy reads and inserts; fkey as primary key rejects a
		// second row for the same key.
		execute("create table " + table + " (fkey varchar(255) not null primary key, findex bigint not null)");
		return table;
	}

	@Override
	public String createPKTable(String tableName, PkTypeEnum pkType, DataRowsRange dataRowsRange,
			IndexDefine[] indexDefines) throws SQLException {
		String table = TableName.of(tableName).getPKTable();
		StringBuilder sql = new StringBuilder(128).append("create table ").append(table).append(" (fpk ")
				.append(pkType == PkTypeEnum.pk_string ? "varchar(64)" : "bigint")
				.append(" not null primary key, findex bigint not null");
		if (indexDefines != null) {
			for (IndexDefine def : indexDefines) {
				// Each index define adds a column typed by columnType.
				sql.append(", ").append(def.getField()).append(' ').append(columnType(def.getType()));
			}
		}
		execute(sql.append(')').toString());
		if (indexDefines != null) {
			for (IndexDefine def : indexDefines) {
				// For table t$pk and field fbillno, the index is named idx_fbillno_xpk by
				// AliasManager.
				execute("create index " + AliasManager.get().getIndexAliasName(table, "idx_" + def.getField()) + " on "
						+ table + " (" + def.getField() + ')');
			}
		}
		return table;
	}

	@Override
	public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum pkType) throws SQLException {
		String table = TableName.of(tableName).getMovingTable(shardingIndex);
		// the moves write and read the keys of the rows to move as fid
		execute("create table " + table + " (fid " + (pkType == PkTypeEnum.pk_string ? "varchar(64)" : "bigint")
				+ " not null primary key)");
		return table;
	}

	/**
	 * For example, DECIMAL gives decimal(23,10), DATE gives datetime on MySQL and timestamp
	 * elsewhere, and a null type gives varchar(255).
	 */
	private static String columnType(FieldType type) {
		if (type == null) {
			return "varchar(255)";
		}
		switch (type) {
		case INTEGER:
		case LONG:
			return "bigint";
		case DATE:
			return ConnectionProvider.get().getConnectionHolder().getDBType() == DBType.mysql ? "datetime" : "timestamp";
		case DECIMAL:
			return "decimal(23,10)";
		default:
			return "varchar(255)";
		}
	}

	private static void execute(String sql) {
		// Each statement opens its own XDBExternal, closed by try-with-resources, and is sent
		// dialect-translated with a no-sharding hint.
		try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.DefaultTableManager")) {
			xdbe.execute(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)));
		}
	}
}
