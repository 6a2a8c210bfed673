/*
 * Reads table structure from the JDBC DatabaseMetaData of the current connection and writes
 * matching DDL, with MySQL, Oracle and DM differences handled per statement. Each catalog read
 * borrows a connection through meta, which gives it back in every case, and DDL runs through
 * execute inside a management context. queryIndexInfos reads the primary key first so that it can
 * leave that index out. createIndexSql(table, likeTable, ...) then turns each remaining index of
 * likeTable into a CREATE INDEX for table under an aliased name.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * The Imeta of the current connection's database, read from the JDBC catalog.
 */
public final class MetaFactory {
	private MetaFactory() {
	}

	/**
	 * Each call builds a new JdbcMeta bound to the database type of the thread's current
	 * connection holder at that moment.
	 */
	public static Imeta getMeta() {
		return new JdbcMeta(ConnectionProvider.get().getConnectionHolder().getDBType());
	}

	/**
	 * Lets meta pass the metadata, catalog and schema of one borrowed connection to a single
	 * catalog query.
	 */
	private interface MetaCall<T> {
		T call(DatabaseMetaData md, String catalog, String schema) throws SQLException;
	}

	private static final class JdbcMeta implements Imeta {
		private final DBType dbType;

		JdbcMeta(DBType dbType) {
			this.dbType = dbType;
		}

		/**
		 * Catalog lookups must match the case in which the database stores unquoted names: upper
		 * for Oracle and DM, lower for the rest. For example, T_Order becomes T_ORDER or t_order.
		 */
		private String name(String table) {
			return dbType == DBType.oracle || dbType == DBType.dm ? table.toUpperCase() : table.toLowerCase();
		}

		private <T> T meta(MetaCall<T> call) {
			ParallelConnectionHolder holder = ConnectionProvider.get().getConnectionHolder();
			try {
				// A connection is borrowed for each catalog query and released in finally, so it
				// is returned even when a SQLException is thrown and then wrapped.
				Connection con = holder.requireConnection(true, false, null);
				try {
					return call.call(con.getMetaData(), con.getCatalog(), con.getSchema());
				} finally {
					holder.closeConnection(con, false);
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}

		private void execute(String sql) {
			// The manage context is closed by try-with-resources whether the statement succeeds or
			// fails. The SQL goes through NoShardingHint.genNoShardingSQL and KSQL.dialect before
			// XDB runs it.
			try (XDBManageContext xm = XDB.get().withManageContext()) {
				XDB.get().execute(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql)));
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}

		private static String alias(String table, String indexName) {
			return AliasManager.get().getIndexAliasName(table, indexName);
		}

		@Override
		public List<Column> queryColumns(String table) {
			return meta((md, catalog, schema) -> {
				List<Column> ret = new ArrayList<>();
				try (ResultSet rs = md.getColumns(catalog, schema, name(table), null)) {
					while (rs.next()) {
						Column c = new Column();
						// Column names are lower-cased so that later DDL and name comparisons do
						// not depend on the catalog's case.
						c.setColumnName(rs.getString("COLUMN_NAME").toLowerCase());
						c.setTypeName(rs.getString("TYPE_NAME"));
						c.setDataType(rs.getInt("DATA_TYPE"));
						c.setSize(rs.getInt("COLUMN_SIZE"));
						c.setScale(rs.getInt("DECIMAL_DIGITS"));
						// Only columnNoNulls counts as NOT NULL, so columnNullableUnknown is
						// treated as nullable.
						c.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
						c.setDefaultValue(rs.getString("COLUMN_DEF"));
						ret.add(c);
					}
				}
				return ret;
			});
		}

		@Override
		public String createTableSql(String table, List<Column> columns) {
			StringBuilder sb = new StringBuilder(256).append("CREATE TABLE ").append(table).append(" (");
			int i = 0;
			for (Column c : columns) {
				if (i++ > 0) {
					sb.append(", ");
				}
				sb.append(c.getColumnName()).append(' ').append(c.getTypeName());
				String t = c.getTypeName().toLowerCase();
				// A length is written for any type whose name contains char, and for numeric and
				// decimal, which also get a scale. Size 50 varchar gives varchar(50); decimal with
				// size 23 and scale 10 gives decimal(23,10); other types get no length.
				if (t.contains("char") || t.equals("numeric") || t.equals("decimal")) {
					sb.append('(').append(c.getSize());
					if (t.equals("numeric") || t.equals("decimal")) {
						sb.append(',').append(c.getScale());
					}
					sb.append(')');
				}
				// A default starting with nextval( is a sequence default and is dropped, so the
				// new table does not draw from the source table's sequence.
				if (c.getDefaultValue() != null && !c.getDefaultValue().startsWith("nextval(")) {
					sb.append(" DEFAULT ").append(c.getDefaultValue());
				}
				if (!c.isNullable()) {
					sb.append(" NOT NULL");
				}
			}
			return sb.append(')').toString();
		}

		@Override
		public PkInfo queryPkInfo(String table) {
			return meta((md, catalog, schema) -> {
				PkInfo pk = new PkInfo();
				// A TreeMap keyed by KEY_SEQ puts the key columns in key order, whatever order the
				// catalog returns the rows in. A table without a primary key leaves the name null
				// and the list empty.
				Map<Integer, IndexColumnString> cols = new java.util.TreeMap<>();
				try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name(table))) {
					while (rs.next()) {
						pk.setIndexName(rs.getString("PK_NAME"));
						cols.put(rs.getInt("KEY_SEQ"), new IndexColumnString(rs.getString("COLUMN_NAME").toLowerCase(), false));
					}
				}
				pk.getColumnNameList().addAll(cols.values());
				return pk;
			});
		}

		@Override
		public String createPkIndexSql(String table, PkInfo pkInfo) {
			StringBuilder sb = new StringBuilder("ALTER TABLE ").append(table);
			// MySQL takes no constraint name for a primary key; the other databases get the
			// aliased name of the source key.
			if (dbType == DBType.mysql) {
				sb.append(" ADD PRIMARY KEY (");
			} else {
				sb.append(" ADD CONSTRAINT ").append(alias(table, pkInfo.getIndexName())).append(" PRIMARY KEY (");
			}
			return columns(sb, pkInfo.getColumnNameList(), false).append(')').toString();
		}

		/**
		 * Joins column names with commas. withOrder adds DESC where it is set; primary keys always
		 * pass false.
		 */
		private static StringBuilder columns(StringBuilder sb, List<IndexColumnString> cols, boolean withOrder) {
			int i = 0;
			for (IndexColumnString c : cols) {
				if (i++ > 0) {
					sb.append(',');
				}
				sb.append(withOrder ? c.toString() : c.getColumn());
			}
			return sb;
		}

		@Override
		public List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo) {
			List<CreateIndexSqlInfo> ret = new ArrayList<>();
			for (IndexInfo info : queryIndexInfos(likeTable)) {
				ret.add(createIndexSql(table, info));
			}
			return ret;
		}

		@Override
		public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
			// The index name is mapped through AliasManager for the target table, and that alias
			// is the name the returned info carries.
			String name = alias(table, indexInfo.getIndexName());
			StringBuilder sb = new StringBuilder("CREATE ").append(indexInfo.isUnique() ? "UNIQUE " : "").append("INDEX ")
					.append(name).append(" ON ").append(table).append(" (");
			return new CreateIndexSqlInfo(name, columns(sb, indexInfo.getColumnNameList(), true).append(')').toString());
		}

		@Override
		public List<IndexInfo> queryIndexInfos(String table) {
			// The primary key is read first, on its own connection, because getIndexInfo also
			// lists the key's index and it must be skipped by name.
			PkInfo pk = queryPkInfo(table);
			return meta((md, catalog, schema) -> {
				// Rows arrive one per index column. Grouping them by name in a LinkedHashMap keeps
				// indexes in first-seen order and appends their columns in row order.
				Map<String, IndexInfo> map = new LinkedHashMap<>();
				// approximate=false and unique=false ask the catalog for all indexes, unique or
				// not.
				try (ResultSet rs = md.getIndexInfo(catalog, schema, name(table), false, false)) {
					while (rs.next()) {
						String name = rs.getString("INDEX_NAME");
						String col = rs.getString("COLUMN_NAME");
						// Rows without an index name or column name, such as table statistics
						// rows, are skipped. So is the primary key index, under its own name or
						// under MySQL's PRIMARY.
						if (name == null || col == null || name.equalsIgnoreCase(pk.getIndexName()) || "PRIMARY".equals(name)) {
							continue;
						}
						IndexInfo info = map.get(name);
						if (info == null) {
							info = new IndexInfo();
							info.setIndexName(name);
							info.setUnique(!rs.getBoolean("NON_UNIQUE"));
							info.setIndexType(String.valueOf(rs.getShort("TYPE")));
							map.put(name, info);
						}
						// An ASC_OR_DESC of D marks a descending column; A or null means
						// ascending.
						info.addIndexColumn(new IndexColumnString(col.toLowerCase(), "D".equals(rs.getString("ASC_OR_DESC"))));
					}
				}
				return new ArrayList<>(map.values());
			});
		}

		@Override
		public void dropIndex(String table, String indexName) {
			// MySQL needs the table named in DROP INDEX, while the other databases take the index
			// name alone.
			execute(dbType == DBType.mysql ? "DROP INDEX " + indexName + " ON " + table : "DROP INDEX " + indexName);
		}

		@Override
		public void dropPkIndex(String table, String indexName) {
			// MySQL drops the primary key without a name, while the other databases drop the named
			// constraint.
			execute(dbType == DBType.mysql ? "ALTER TABLE " + table + " DROP PRIMARY KEY"
					: "ALTER TABLE " + table + " DROP CONSTRAINT " + indexName);
		}
	}
}
