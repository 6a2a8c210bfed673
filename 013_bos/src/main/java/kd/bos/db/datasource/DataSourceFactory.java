/*
 * Static entry point over a single DataSourceManager, which does the registering, serving,
 * destroying and status dumping of data source groups. Loading the class registers two pool gauges
 * and runs InitCustomDataSource.init. getDBConfigs combines the master config with the read-only
 * configs that may answer a query on the given tables. getAllDBInstanceDataSource lists one URL,
 * user and password for each database host and port across the environment's accounts.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.blinking.BlinkingAWait;
import kd.bos.db.blinking.BlinkingAWaitFactory;
import kd.bos.db.tx.TX;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.metric.MetricSystem;

/**
 * DB数据连接池 <br/>
 *
 */
public final class DataSourceFactory {

	public static final String datasource_trace_name = "datasource";
	public static final String datasource_audit_name = "datasource";

	/**数据库连接类型*/
	public static final String datasource_type = "datasource.type";
	/**
	 * jdbc:mariadb://127.0.0.1:3308?useSSL=false&amp;serverTimezone=UTC
	 */
	public static final String datasource_mariadb = "datasource.mariadb";
	
	/**
	 * mysql数据源配置项
	 */
	public static final String DATA_SOURCE_MYSQL = "datasource.mysql";

	/**
	 * 数据源连接监控线程堆栈开关
	 */
	public static final String datasource_metric_connection_threadstack = "datasource.metric.connection.threadstack";
	/**
	 * 数据库链接参数配置:
	 */
	public static final String datasource_config = "datasource.config";

	private static DataSourceManager dsm = new DataSourceManager();

	static {
		try {
			// The gauges read the manager's summed pool status each time they are sampled.
			MetricSystem.registerGauge("kd.metrics.datasource.ActiveConnectionCount", () -> {
				return dsm.statTotalPoolStatus().getActive();
			});
			MetricSystem.registerGauge("kd.metrics.datasource.MaxConnectionTotal", () -> {
				return dsm.statTotalPoolStatus().getMaxTotal();
			});
		} catch (Throwable e) {
			// metric registration failures are ignored
		}
		// Runs after the gauges are registered, and also runs when their registration fails,
		// because that failure is caught.
		InitCustomDataSource.init();
	}

	public static void registDataSourceIfNotExists(String routeKey, DBType dbType, String ip, int port, String db, String user, String pwd, Properties props) {
		// Tenant and account come from the current thread's request context.
		RequestContextInfo rci = RequestContextInfo.get();
		String tenantId = rci.getTenantId();
		String accountId = rci.getAccountId();
		registDataSourceIfNotExists(tenantId, accountId, routeKey, dbType, ip, port, db,
				user, pwd, props);
	}

	public static void registDataSourceIfNotExists(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port,
			String db, String user, String pwd, Properties dataSourceProperties) {
		dsm.registDataSourceIfNotExists(tenantId, accountId, routeKey, dbType, ip, port, db, user, pwd, dataSourceProperties);
	}

	/**
	 * 获取或创建 DataSourceInfoGroup 对象，并从中取得数据源
	 *
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @param readOnly
	 */
	public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
		// getGroup returns the cached group for this route, and serve picks a read-only or master
		// data source from it.
		return dsm.getGroup(tenantId, routeKey, accountId).serve(readOnly);
	}


	public static String getSharedRouteKey(String tenantId,String routeKey,String accountId){
		 return 	dsm.getSharedRouteKey(tenantId,routeKey,accountId);
	}
	/**
	 * 关闭并销毁指定的连接池
	 * @param routeKey
	 */
	public static void destoryDataSource(String tenantId, String routeKey, String accountId) {
		dsm.destoryGroup(tenantId, routeKey, accountId);
	}


	/**
	 * 	本方法可以取到所有的只读数据库配置
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @return
	 */
	public static List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
		return dsm.getGroup(tenantId, routeKey, accountId).getReadOnlyDBConfigs();
	}

	/**
	 * 	本方法可以取到主库数据库配置
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @return
	 */
	public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
		return dsm.getGroup(tenantId, routeKey, accountId).serve(false).getDBConfig();
	}

	/**
	 * 获取可以由其提供connection服务的数据库配置列表
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @param useTables
	 * @return
	 */
	public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String... useTables) {
		Set<DBConfig> set = new HashSet<>(3);
		// The master config is always in the result; the set removes duplicates.
		set.add(getDBConfig(tenantId, routeKey, accountId));
		// Read-only configs are considered only when TX allows reading these tables from a
		// read-only database.
		if(TX.__canQueryOnReadOnlyDB(tenantId, routeKey, accountId, useTables)) {
			List<DBConfig> readOnlyDbConfigs = getReadOnlyDBConfigs(tenantId, routeKey, accountId);
			if(!readOnlyDbConfigs.isEmpty()) {
				Set<String> tableSet = new HashSet<>(useTables.length);
				for(String table: useTables) {
					tableSet.add(table);
				}
				BlinkingAWait ba = BlinkingAWaitFactory.getBlinkingAWaitor();
				for(DBConfig conf: readOnlyDbConfigs) {
					// A replica is added only if BlinkingAWait reports it as current for every
					// listed table.
					if(ba.isLastAt(conf, tableSet))
						set.add(conf);
				}
			}
		}

		return set;
	}

	public static DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
		return dsm.getSplittingReadDataSourceInfo(dbConfigSet);
	}

	public static String dumpStatus(boolean withDetail) {
		return dsm.dumpStatus(withDetail);
	}

	public static Map<String, Object> dumpStatusMap(boolean withDetail) {
		return dsm.dumpStatusMap(withDetail);
	}

	static DataSourceManager getDataSourceManager() {
		return dsm;
	}

	/**
	 * 取得当前环境所有的数据库连接信息
	 * @return
	 */
	public static List<String[]> getAllDBInstanceDataSource(){
		Set<String> instanceContain = new HashSet<String>();
		List<String[]> result = new ArrayList<String[]>();
		for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
			for (DBInstance	dbInstance : account.getDBInstanceList()) {
				// Instances are counted once per host:port, so when two accounts share a server,
				// only the first account's user and password are listed.
				if(instanceContain.contains(dbInstance.getDbip()+':'+dbInstance.getDbport())) {
					continue;
				}
				instanceContain.add(dbInstance.getDbip()+':'+dbInstance.getDbport());
				DBType dbType = null;
				// Maps the data center's numeric type code to a DBType, with JVM system properties
				// set to true choosing variants; any other code throws below.
				switch (dbInstance.getDbtype().trim()) {
				case "0":
					// Code 0 on port 5236 becomes DM only when oracle_5236_as_dm is set; otherwise
					// it is Oracle.
					if(Integer.parseInt(dbInstance.getDbport())==5236&&Boolean.getBoolean("oracle_5236_as_dm")) {
						dbType = DBType.DM;
					}else {
						dbType = DBType.Oracle;
					}
					break;
				case "1":
					// For code 1, pg_as_gs takes precedence over pg_as_gs100.
					if(Boolean.getBoolean("pg_as_gs")) {
						dbType = DBType.GS;
					}else if(Boolean.getBoolean("pg_as_gs100")) { 
						dbType = DBType.GS100;
					}else {
						dbType = DBType.PostgreSQL;
					}
					break;
				case "2":
					dbType = DBType.MySQL;
					break;
				case "3":
					dbType = DBType.DM;
					break;
				case "4":
					// For code 4, pg_as_gs100 takes precedence over pg_as_gs.
					if(Boolean.getBoolean("pg_as_gs100")) {
						dbType = DBType.GS100;
					}else if(Boolean.getBoolean("pg_as_gs")){
						dbType = DBType.GS;
					}else {
						dbType = DBType.PostgreSQL;
					}
					if(Boolean.getBoolean("pg_as_gs100")) {
						dbType = DBType.GS100;
					}
					break;
				case "5":
					 dbType = DBType.GS100;
					 // Code 5 is GS100 unless pg_as_gs is set.
					 if(Boolean.getBoolean("pg_as_gs")) {
						 dbType = DBType.GS;
					 }
					break;
				case "6":
					dbType = DBType.SQLServer;
					break;
				default:
					break;
				 }
				if(dbType==null) {
					throw new UnsupportedOperationException("Parse dbType fail,unknown dbType : "+dbInstance.getDbtype());
				}
				// The port is parsed again here; a non-numeric port throws NumberFormatException.
				String url=DataSourceURLs.genURL(dbType, dbInstance.getDbip(),Integer.parseInt(dbInstance.getDbport()), dbInstance.getDBInsatnce());
				result.add(new String[] {url,dbInstance.getDbuser(),dbInstance.getDbpassword()});
			}
		}
		return result;
	}
}
