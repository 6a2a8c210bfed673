/*
 * Wraps one pooled XDataSource together with its DBConfig and counts how many route groups share
 * it. close lowers that count, and noSharing reports when no holders are left. setupDataSource
 * registers configs for comma-separated route keys in the data center.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.trace.instrument.jdbc.DataSourceAOP;
import kd.bos.xdb.util.DateUtil;

public class DataSourceInfo implements AutoCloseable {
	
	private DataSource dataSource;
	private XDataSource xdataSource;
	private String routeKey;
	private DBConfig conf;
	private String createTime;

	static void setupDataSource(String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties) {
		setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, 1, false);
	}

	static void setupDataSource(String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
		setupDataSource(null, null, routeKeys, dbType, ip, port, db, user, pwd, dataSourceProperties, loadFactor, readOnly);
	}

	static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
		// 在数据中心注册数据库信息
		String[] routeKeyArray = routeKeys.toLowerCase().split(",");
		List<DBConfig> list = new ArrayList<>(routeKeyArray.length);
		for (String routeKey : routeKeyArray) {
			DBConfig dbConfig = DBConfig.of(tenantId, accountId, routeKey.trim(), dbType, ip, port, db, user, pwd, dataSourceProperties, loadFactor, readOnly);
			list.add(dbConfig);
		}
		DBConfig.__replaceDataCenter(list);
	}

	/**
	 * The creator counts as the first holder. For example, one create and one share give 2; two
	 * closes then give 0, and noSharing becomes true.
	 */
	private AtomicInteger sharingCount = new AtomicInteger(1);

	DataSourceInfo(XDataSource dataSource, DBConfig conf) {
		this.xdataSource = dataSource;
		// The tracing wrapper's toString adds the pool status, which is shown in toString below.
		this.dataSource = new DataSourceAOP(dataSource) {
			@Override
			public String toString() {
				return super.toString() + "-" + dataSource.getPoolStatus();
			}
		};
		this.conf = conf;
		// routeKey is taken once here; setDBConfig does not change it.
		this.routeKey = conf.getRouteKey();
		this.createTime = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public DataSource getDataSource() {
		return dataSource;
	}
	
	XDataSource getXDataSource() {
		return xdataSource;
	}

	boolean askForSharing(DBConfig conf) {
		return this.conf.canSharing(conf);
	}

	void increaseSharingCount() {
		sharingCount.incrementAndGet();
	}

	String getRouteKey() {
		return routeKey;
	}

	public DBConfig getDBConfig() {
		return conf;
	}

	protected void setDBConfig(DBConfig conf) {
		this.conf = conf;
	}


	boolean noSharing() {
		return sharingCount.get() <= 0;
	}

	@Override
	public void close() throws Exception {
		sharingCount.decrementAndGet();
	}

	@Override
	public String toString() {
		return "dataSource=" + dataSource + ", sharingCount=" + sharingCount.get() + ", readOnly=" + conf.isReadOnly() + ", loadFactor=" + conf.getLoadFactor() + ", createTime=" + createTime;
	}
}
