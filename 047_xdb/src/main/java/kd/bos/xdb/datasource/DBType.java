/*
 * Database kinds of the sharding layer, each with an id taken from Druid's JdbcConstants or a
 * literal; gs shares the PostgreSQL id with postgresql.
 */
package kd.bos.xdb.datasource;

import com.alibaba.druid.util.JdbcConstants;

public enum DBType {
	mysql(JdbcConstants.MYSQL.name()),
	oracle(JdbcConstants.ORACLE.name()),
	dm(JdbcConstants.DM.name()),
	postgresql(JdbcConstants.POSTGRESQL.name()),
	gs(JdbcConstants.POSTGRESQL.name()),
	// gauss 100
	gs100("gs100"),
	sqlserver(JdbcConstants.SQL_SERVER.name()),
	opengauss("opengauss"),
    ;

	private String id;

	private DBType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
