/*
 * Builds the jdbc:ksql connection URL for one database and answers driver-setting questions from
 * system properties, which are read again on each call. genURL maps the platform DBType to the xdb
 * DBType by its lowercased name. genURL0 then picks the driver prefix and host layout. appendURL
 * merges the extra parameters, first from db.url.append and then, for MySQL, the defaults, and
 * keeps any key that is already present. isAllowLoadLocalInfile checks the same two sources in the
 * same order, so it agrees with the URL that genURL produces.
 */
package kd.bos.db.datasource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * The jdbc:ksql URLs of the databases, with the driver settings appended (db.url.append, and for
 * MySQL the defaults); also what those settings turn on.
 */
public class DataSourceURLs {
	
	private static final String PROPERTY_MYSQL_MARIADB = "datasource.mariadb";
	public static boolean isUseMariaDbDriver() {
		return Boolean.parseBoolean(System.getProperty(PROPERTY_MYSQL_MARIADB, "false"));
	}
	
	public static String genURL(kd.bos.db.DBType type, String ip, int port, String db) {
		// valueOf throws IllegalArgumentException when the lowercased name has no xdb constant;
		// for example, MYSQL becomes mysql.
		DBType dbType = DBType.valueOf(type.name().toLowerCase());
		String appendURL = System.getProperty("db.url.append", "");
		String url = genURL0(dbType, ip, port, db);
		url = appendURL(url, appendURL);
		if (dbType == DBType.mysql) {
			// The defaults go after db.url.append because appendURL skips keys already present;
			// with db.url.append=serverTimezone=UTC the URL keeps UTC and the default zone is
			// dropped.
			url = appendURL(url, getDefaultMySqlAppendURL());
		}
		return url;
	}

	private static String genURL0(DBType dbType, String ip, int port, String db) {
		switch (dbType) {
		case oracle:
			return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@" + ip + ":"
					+ port + "/" + db;
		case mysql:
			String url;
			// Only the property value true, in any case, switches to the MariaDB driver; any other
			// value keeps the MySQL Connector/J driver.
			if (isUseMariaDbDriver()) {
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + ip + ":"
						+ port + "/" + db;
			} else {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":"
						+ port + "/" + db;
			}
			return url;
		case postgresql:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + ip + ":"
					+ port + "/" + db;
		case gs:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=gs:jdbc:postgresql://" + ip + ":"
					+ port + "/" + db;
		case gs100:
			// This form carries no database name; db appears only in the error message.
			return "jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:jdbc:zenith:@"
                    + ip + ":" + port;
        case opengauss:
            return "jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=opengauss:jdbc:gaussdb://"
                    + ip + ":" + port + "/" + db;
		case dm:
			return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + ip + ":" + port
					+ "/" + db;
		case sqlserver:
			return "jdbc:ksql:com.microsoft.sqlserver.jdbc.SQLServerDriver:dbtype=sqlserver:jdbc:sqlserver://"
					+ ip + ":" + port + ";DatabaseName=" + db;
		default:
			throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "DataSourceURLs_0",  "不支持的数据库类型{0}:ip={1}, port={2}, db={3}", new Object[] {dbType, ip, port, db}));
		}
	}

	/**
	 * Whether MySQL connections may send local files (LOAD DATA LOCAL INFILE): the
	 * allowLoadLocalInfile of db.url.append, else that of the MySQL defaults.
	 */
	public static boolean isAllowLoadLocalInfile() {
		// A key given with an empty value is dropped by toMap, so the lookup falls back to the
		// defaults.
		String v = toMap(System.getProperty("db.url.append", "")).get("allowLoadLocalInfile");
		if (v == null) {
			v = toMap(getDefaultMySqlAppendURL()).get("allowLoadLocalInfile");
		}
		return Boolean.parseBoolean(v);
	}

	/**
	 * pg.useCursorFetch: PostgreSQL connections read query results in portions, which the driver
	 * does only with autocommit off.
	 */
	public static boolean isPgUseCursorFetch() {
		return Boolean.getBoolean("pg.useCursorFetch");
	}

	/**
	 * Appends each key of appendURL that url's query does not already hold, in sorted key order,
	 * starting with '?' if url has no query and '&' otherwise. Example: url h/db with a=1&b=2
	 * gives h/db?a=1&b=2, and appending a=9&c=3 to that gives h/db?a=1&b=2&c=3.
	 */
	private static String appendURL(String url, String appendURL) {
		int p = url.indexOf('?');
		Map<String, String> existsMap;
		if (p != -1) {
			existsMap = toMap(url.substring(p + 1));
		} else {
			existsMap = new HashMap<>();
		}

		StringBuilder sb = new StringBuilder(url);
		char link = p == -1 ? '?' : '&';
		Map<String, String> appendMap = toMap(appendURL);
		for (Map.Entry<String, String> entry : appendMap.entrySet()) {
			String key = entry.getKey();
			if (!existsMap.containsKey(key)) {
				sb.append(link).append(key).append('=').append(entry.getValue());
				link = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * Strips one leading '&' or '?', splits on '&', and keeps the pieces that have a non-empty
	 * value after the first '='. Pieces without '=' are skipped, a repeated key keeps its last
	 * value, and the TreeMap sorts the keys.
	 */
	private static Map<String, String> toMap(String appendURL) {
		if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
			appendURL = appendURL.substring(1);
		}

		Map<String, String> map = new TreeMap<>();
		String[] ps = appendURL.split("&");
		for (String s : ps) {
			int eq = s.indexOf('=');
			if (eq == -1 || eq == s.length() - 1) {
				continue;
			}
			map.put(s.substring(0, eq), s.substring(eq + 1));
		}
		return map;
	}

	/**
	 * The time zone comes from mysql.serverTimezone and defaults to Asia/Shanghai.
	 */
	private static String getDefaultMySqlAppendURL() {
		String serverTimezone = System.getProperty("mysql.serverTimezone", "Asia/Shanghai");
		
		String common = "serverTimezone=" + serverTimezone + "&zeroDateTimeBehavior=round" +
				"&useUnicode=true&characterEncoding=UTF-8" +
				"&rewriteBatchedStatements=true";

		String fetch = "&allowLoadLocalInfile=true&allowMultiQueries=true" +
				"&defaultFetchSize=1000&useCursorFetch=true" +
				"&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";

		String batch = "&useServerPrepStmts=false&useCompression=true";

		return common + fetch;
	}
}
