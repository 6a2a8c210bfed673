/*
 * Carries out the SQL work behind primary-key temporary tables: naming, creating, inserting into,
 * probing, truncating and dropping them. Before it runs any statement, each write path forces the
 * route to the master and marks the SQL as a dialect statement that must not be sharded. DDL runs
 * inside its own transaction handle and write-archive context. Inserts choose among MySQL LOAD
 * DATA, SQL Server bulk copy and JDBC batching, depending on the database type and configuration.
 * Callers must create a table before they insert into it or query it.
 */
package kd.bos.db.temptable.pk;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;

import org.mariadb.jdbc.MariaDbStatement;

public final class PKTempTableUtil {

	private PKTempTableUtil() {
	};

	private final static Log log = LogFactory.getLog("DB");

	public static void dropPKTable(String table, DBRoute route) {
	    // The write-archive context and the new transaction wrap the whole drop, including the
	    // truncate on Oracle and DM.
	    try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
	        TX.__setRouteForceMaster(route.getRouteKey());
	        try (TXHandle h = TX.requiresNew("Drop_PKTemp")) {
	            String sql;
	            DBType dbType = DB.getDBType(route);
	            boolean isOracleOrDM = dbType == DBType.Oracle || dbType == DBType.DM;
	            // dm、Oracle先truncate然后用purge删除
	            if (isOracleOrDM) {
	                truncateTable(route, table);
	                sql = wrapDialectNoShardingSQL("DROP TABLE " + table + " PURGE");
	            } else {
	                sql = wrapDialectNoShardingSQL("DROP TABLE " + table);
	            }
	            // !!!直接路由到主上了
	            DB.execute(route, sql);
	        }
	    } catch (Exception e) {
	        // Any failure during the drop is swallowed, so callers are never told whether the
	        // table is still there.
	        DisCardUtil.discard();
	    }
	}

	public static boolean existsPKTable(String table, DBRoute route) {
		return DB.exitsTable(route, table);
	}
	
	/**
	 * The name is the type's template applied to a fresh long id in base 36, plus the registry's
	 * suffix, so each call yields a different table.
	 */
	public static String genPKTableName(PKTempTableType tempTableType) {
	    
	    String suffix = PKTempTableRegistry.get().getTableNameSuffix();
		return tempTableType.genTableName(ID.longTo36Radix(ID.genLongId())) + suffix;
	}

	/**
	 * Builds a CREATE TABLE statement for the database type, with a single FID column whose SQL
	 * type follows the key kind. It then runs the statement in a new transaction and adds a
	 * separate FID index when configured. Any failure is rethrown as a runtime exception that
	 * carries the original message.
	 */
	public static void createPKTable(final DBRoute route, final PKTempTableType tempTableType, final String pkTable) {

	    try {
	        // 强制主库执行
	        TX.__setRouteForceMaster(route.getRouteKey());

	        String createTableSQL = null;

	        int bigStringLength = PKTempTableConfig.getBigStringLength();
	        
	        DBType dbType = DB.getDBType(route);

	        // 是否已经创建索引
	        boolean createTableWithIndex = false;
	        // The database-specific cases create a bare table. The default case, used for MySQL
	        // and any other type not listed, puts the FID index inside the CREATE statement.
	        switch (dbType) {
	        case DM:
	        case Oracle:
	            String fieldType = "";
	            if (tempTableType == PKTempTableType.PK_LONG) {
	                if (dbType == DBType.DM) {
	                    fieldType = "BIGINT";
	                } else {
	                    fieldType = "NUMBER(19)";
	                }
	            } else if (tempTableType == PKTempTableType.PK_STRING) {
	                fieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
	            } else {
	                fieldType = "NVARCHAR2(" + bigStringLength + ')';
	            }
	            createTableSQL = "CREATE TABLE " + pkTable + " (FID " + fieldType + ") nologging";
	            break;
	        case GS:
	        case GS100:
	        case PostgreSQL:
	            String postgreSQLFieldType = null;
	            if (tempTableType == PKTempTableType.PK_LONG) {
	                postgreSQLFieldType = "BIGINT";
	            } else if (tempTableType == PKTempTableType.PK_STRING) {
	                postgreSQLFieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
	            } else {
	                postgreSQLFieldType = "VARCHAR(" + bigStringLength + ')';
	            }
	            createTableSQL = "CREATE TABLE " + pkTable + "(FID " + postgreSQLFieldType + ')';
	            break;
	        case SQLServer:
	            String sqlServerFieldType = null;
	            if (tempTableType == PKTempTableType.PK_LONG) {
	                sqlServerFieldType = "BIGINT";
	            } else if (tempTableType == PKTempTableType.PK_STRING) {
	                sqlServerFieldType = "NVARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
	            } else {
	                sqlServerFieldType = "NVARCHAR(" + bigStringLength + ')';
	            }
	            createTableSQL = "CREATE TABLE " + pkTable + "(FID " + sqlServerFieldType + ')';
	            break;
	        default:
	            // Setting this flag stops a second index from being created after the table
	            // exists.
	            createTableWithIndex = true;
	            String mySQLFieldType = null;
	            if (tempTableType == PKTempTableType.PK_LONG) {
	                mySQLFieldType = "BIGINT(19)";
	            } else if (tempTableType == PKTempTableType.PK_STRING) {
	                mySQLFieldType = "VARCHAR(" + PKTempTableConfig.getPkStringLength() + ")";
	            } else {
	                mySQLFieldType = "VARCHAR(" + bigStringLength + ')';
	            }
	            createTableSQL = "CREATE TABLE " + pkTable + "(FID " + mySQLFieldType + ", KEY IX_FID(FID))";
	            // The MEMORY engine clause is added only for MySQL, and only when configured.
	            if (dbType == DBType.MySQL && PKTempTableConfig.isMySQLUseMemoryEngine()) {
	                createTableSQL += ENGINE_MEMORY_KEY;
	            }
	            // Long keys need no charset, so the table charset and collation clause is added
	            // only for string columns, and only when the database default charset is not
	            // configured for use.
	            if (dbType == DBType.MySQL && tempTableType != PKTempTableType.PK_LONG
	                && !PKTempTableConfig.isMysqlUseDbDefaultCharset()) {
	                String tpl = " DEFAULT CHARSET=%s COLLATE=%s";
	                createTableSQL += String.format(tpl, PKTempTableConfig.getMysqlTableCharset(),
	                    PKTempTableConfig.getMysqlTableCollate());
	            }
	        }

	        try (final TXHandle h = TX.requiresNew("temp_create");
	            WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey());) {
	            DB.execute(route, wrapDialectNoShardingSQL(createTableSQL));
	            // The separate index is created only for the database-specific cases, and only
	            // when temp-table indexing is enabled.
	            if (!createTableWithIndex && PKTempTableConfig.isTempWithIndex()) {
	                String createIndexSQL = wrapDialectNoShardingSQL(
	                    "CREATE INDEX IX_" + pkTable + " ON " + pkTable + "(FID)");
	                DB.execute(route, createIndexSQL);
	            }
	        }
	    } catch (Exception e) {
	        throw ExceptionUtil.asRuntimeException("Create pkTempTable failed:" + e.getMessage(), e);
	    }
	}

	static final String ENGINE_MEMORY_KEY = " ENGINE=MEMORY";


	/**
	 * 注意：插入在新事务中进行
	 */
	public static void insertPKs(final DBRoute route, final String pkTable,
			final Collection<? extends Object> noNullValueSet) {
		// Forcing the master before the transaction opens is meant to put the insert on the same
		// data source that created the table.
		TX.__setRouteForceMaster(route.getRouteKey());
		// 强制让createTempTable和insert在同一个数据源同一事物里（包括可能需要加新事务）
		DBType dbType = DB.getDBType(route);

		logInsertStack(noNullValueSet.size());
		// The connection is taken without the write-archive check and is used for every insert
		// path below.
		try (TXHandle h = TX.requiresNew("temp_insert"); TXHandle h2 = TX.notSupported("temp_insert");
				// 跳过写归档检查获取连接
                DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);) {
			// LOAD DATA is used only when three things hold: the database is MySQL, the feature is
			// configured on, and the route reports support for it.
			if (dbType == DBType.MySQL && PKTempTableConfig.isMySQLUseLoadInfile() && DBFeaturesUtils.supportedLoadDataInfile(route)) {
				String sql = wrapDialectNoShardingSQL(
						"LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID)");
				logInsertPKSelfExecuteSQL(sql, con, route);
				// Builds one value per line. The capacity guesses about 19 characters per value,
				// which is the length of a long id.
				StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
				for (Object value : noNullValueSet) {
					sb.append(value).append('\n');
				}
				// Removes the trailing newline after the last value.
				sb.setLength(sb.length() - 1);
				try (Statement stmt = con.createStatement()) {
					ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
					// The local-infile stream is set through whichever driver's statement class is
					// active, MariaDB or MySQL.
					if (DataSourceURLs.isUseMariaDbDriver()) {
						MariaDbStatement mps = stmt.unwrap(MariaDbStatement.class);
						mps.setLocalInfileInputStream(bis);
					} else {
						JdbcStatement js = stmt.unwrap(JdbcStatement.class);
						js.setLocalInfileInputStream(bis);
					}
					stmt.execute(sql);
				}
			} else if (dbType == DBType.SQLServer && PKTempTableConfig.isSqlServerUseBulk()) {
				// If the bulk copy fails for any reason, the same rows are inserted again with
				// JDBC batching on the same connection.
				try {
					new SQLServerBulkInsert(con, pkTable, noNullValueSet, route).insert();
				} catch (Exception ignored) {
					batchInsert(dbType, con, route, pkTable, noNullValueSet);
				}
			} else {
				batchInsert(dbType, con, route, pkTable, noNullValueSet);
			}
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * Sends the values as batched single-row inserts. A size comment carrying the row count is
	 * prepended to the SQL.
	 */
	private static void batchInsert(DBType dbType, DelegateConnection con, DBRoute route, String pkTable,
			Collection<? extends Object> noNullValueSet) throws SQLException {
		String sql = null;
		String size_comment = "/*ids_" + noNullValueSet.size() + "*/";
		if (dbType == DBType.Oracle) {
			// Oracle gets a direct-path append hint. Parallel degree 4 is used from 100000 rows
			// up, otherwise 2.
			int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
			sql = wrapDialectNoShardingSQL(
					size_comment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID) VALUES(?)");
		} else {
			sql = wrapDialectNoShardingSQL(size_comment + "INSERT INTO " + pkTable + "(FID) VALUES(?)");
		}
		logInsertPKSelfExecuteSQL(sql, con, route);

		final int batchSize = 5000;
		int count = 0;
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (Object v : noNullValueSet) {
				ps.setObject(1, v);
				ps.addBatch();
				count++;
				// The batch is flushed every 5000 rows. For 12000 rows, it runs at 5000 and 10000,
				// and the final check below sends the last 2000.
				if (count % batchSize == 0) {
					// flush
					ps.executeBatch();
				}
			}
			// Sends whatever is left over, and skips the call when the count is an exact multiple
			// of 5000.
			if (count % batchSize > 0) {
				ps.executeBatch();
			}
		}
	}
	
	public static void truncateTable(DBRoute route, String pkTable) {
	    try (WriteArchiveContext ctx = WriteArchiveContext.create(route.getRouteKey())) {
	        TX.__setRouteForceMaster(route.getRouteKey());
	        String sql = wrapDialectNoShardingSQL("TRUNCATE TABLE " + pkTable);
	        // !!!直接路由到主上了
	        DB.execute(route, sql);
	    } catch (Exception e) {
	        throw ExceptionUtil.asRuntimeException("Truncate pkTempTable failed.", e);
	    }
	}

	public static boolean existsPK(DBRoute route, String pkTable, Object pk) {
		try {
			String sql = "select 1 from " + pkTable + " where FID=?";
			sql = wrapDialectNoShardingSQL(sql);
			// The result is true when at least one row matches the key.
			return DB.query(route, sql, new Object[] { pk }, rs -> {
				return rs.next();
			});
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	/**
	 * 记录连接上执行的插入SQL，开启SQL输出时打印
	 */
	private static void logInsertPKSelfExecuteSQL(String sql, DelegateConnection con, DBRoute route) throws SQLException {
		// The SQL is always recorded on the connection as written, whether or not SQL output is
		// on.
		con.addWrited(sql);
		if (DB.isSqlOut()) {
			String dbLogTag = DB.isXDBEnable() ? "temp-in-xdb " : "temp-in-db ";
			StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(route.getRouteKey())
					.append("->").append(con.getRouteKey()).append("#con").append(con.id()).append("----\r\n").append(sql);
			if (log.isInfoEnabled()) {
				log.info(msg.toString());
			} else {
				DisCardUtil.discard();
			}
		}
	}

	/**
	 * Every statement in this class passes through here except the existence check, which goes
	 * through DB.exitsTable instead.
	 */
	private static String wrapDialectNoShardingSQL(String sql) {
		return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
	}

	/**
	 * 识别数据库只读异常
	 */
	public static boolean isReadOnlyException(Exception e) {
        // A direct SQLException is matched on its own message.
        String readOnlyKey = "super-read-only";
        if (e instanceof SQLException) {
            return e.getMessage().contains(readOnlyKey);
        }
        if (e instanceof RuntimeException) {
            // For a runtime exception, the chain is followed to its deepest cause, and only that
            // cause is matched. For example, in Runtime → Runtime →
            // SQLException("super-read-only"), the check matches the final SQLException and
            // returns true.
            Throwable throwable = e.getCause();
            while (throwable != null && throwable.getCause() != null) {
                throwable = throwable.getCause();
            }
            if (throwable instanceof SQLException) {
                return throwable.getMessage().contains(readOnlyKey);
            }
        }
	    return false;
	}

    private static void logInsertStack(int insertSize) {
        int threshold = PKTempTableConfig.getLogStackThreshold();
        // A zero or negative threshold turns the stack log off. With a threshold of 10000, an
        // insert of 10000 rows logs and one of 9999 does not.
        if (threshold <= 0 || insertSize < threshold) {
            return;
        }
        // The Throwable is never thrown. It only records the caller's stack in the warning.
        Throwable throwable = new Throwable("LogInsertPKTempTablePksStack: " + insertSize);
        log.warn(throwable);
    }
}
