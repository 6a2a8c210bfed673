/*
 * Runs metadata requests against one database through plain JDBC, taking the connection settings
 * from DBHelper.getDbConfig() and building the URL with DataSourceURLs.genURL on every call. Each
 * public method casts the incoming Request to DBRequest, reads the query, update, insert or delete
 * part it needs, opens its own connection and prepared statement, and closes both before
 * returning. No connection or statement is shared between calls. Every failure, including a
 * request that is not a DBRequest, is logged and rethrown as a KDException carrying
 * BosErrorCode.sQL with the caught exception as its only argument.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.Statement;
import kd.bos.krpc.common.utils.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

public class DBStatement implements Statement {

	/**
	 * Shared by all methods to log the caught exception before it is wrapped and rethrown.
	 */
	private static Log logger = LogFactory.getLog(DBStatement.class);

	/**
	 * Counts rows by appending the first element of the query request's parameter list to "select
	 * count(1) total from ", so that element is SQL text, not a bound value. For example, a first
	 * element "t_a" gives "select count(1) total from t_a". The method reads the total column of
	 * the first row, and an empty parameter list fails and is rethrown as a KDException.
	 */
	@Override
	public int getTotalRows(Request request) {
		try {
			DBRequest dbrequest = (DBRequest)request;
			DBRequest.QueryRequest queryRequest = dbrequest.getQueryRequest();

			// Loads the driver class by name so DriverManager can find it when getConnection is
			// called with the generated URL.
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			StringBuilder sb = new StringBuilder();
			sb.append("select count(1) total from ");
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(),
					dbConfig.getIp(), dbConfig.getPort(),
					dbConfig.getDbName());
			try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(),
					dbConfig.getPassword()); PreparedStatement queryStatement = connection.prepareStatement(sb.append(queryRequest.getParamList().get(0)).toString())) {
				try (ResultSet resultSet = queryStatement.executeQuery()) {
					resultSet.next();
					return resultSet.getInt("total");
				}
			}

		} catch (Exception e) {
			logger.error("DBStatement getTotalRows error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Runs the query request's SQL with its parameters bound and turns each result row into a Row
	 * whose map holds column label to value. Every value is read with getString, so numbers and
	 * dates come back as their string form.
	 */
	@Override
	public List<Result> executeQuery(Request request) {
		try {
			DBRequest dbrequest = (DBRequest)request;
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(),
					dbConfig.getIp(), dbConfig.getPort(),
					dbConfig.getDbName());
			DBRequest.QueryRequest queryRequest = dbrequest.getQueryRequest();
			ResultSet resultSet = null;
			try {
				try (Connection connection = DriverManager.getConnection(url,
						dbConfig.getUserName(), dbConfig.getPassword())) {
					try (PreparedStatement queryStatement = connection.prepareStatement(queryRequest.getSql())) {
						List queryList = queryRequest.getParamList();
						if (CollectionUtils.isNotEmpty(queryList)) {
							int size = queryList.size();
							// JDBC placeholders are 1-based, so list index i binds to placeholder
							// i + 1. For example, a list [a, b] binds a to the first ? and b to
							// the second. A null or empty list binds nothing and the SQL runs as
							// written.
							for (int i = 0; i < size; i++) {
								queryStatement.setObject(i + 1, queryList.get(i));
							}
						}
						resultSet = queryStatement.executeQuery();
						ResultSetMetaData meta = resultSet.getMetaData();
						int metaCount = resultSet.getMetaData().getColumnCount();
						List<Result> resultList = new ArrayList<>(resultSet.getRow());
						while (resultSet.next()) {
							Row row = new Row();
							Map<String, Object> objectMap = new HashMap<>(metaCount);
							for (int i = 1; i <= metaCount; i++) {
								String fKey = meta.getColumnLabel(i);
								// Labels are lower-cased before they become keys, so two columns
								// whose labels differ only in case share one key and the later
								// column's value replaces the earlier one.
								objectMap.put(fKey.toLowerCase(), resultSet.getString(i));
							}
							row.setMap(objectMap);
							resultList.add(row);
						}
						return resultList;
					}
				}
			}finally{
				if(resultSet!=null) {
					resultSet.close();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeQuery error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Acts as an upsert driven by three parts of the same DBRequest. The query SQL checks for an
	 * existing row, and at least one row sends the request to executeUpdate while none sends it to
	 * executeInsert. The result is true when that write reports more than zero affected rows.
	 */
	@Override
	public boolean execute(Request request) {
		try{
			DBRequest dbrequest = (DBRequest) request;
			// The write paths call these two context setups before connecting, while getTotalRows
			// and executeQuery do not.
			DtsExcludeSyncContext.create();
			RequestContext.create(true);
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
			DBRequest.QueryRequest  queryRequest = dbrequest.getQueryRequest();
			ResultSet resultSet = null;
			try {
				try (Connection connection = DriverManager.getConnection(url,dbConfig.getUserName(), dbConfig.getPassword())) {
					try(PreparedStatement queryStatement = connection.prepareStatement(queryRequest.getSql())){
						List queryList = queryRequest.getParamList();
						if (CollectionUtils.isNotEmpty(queryList)) {
							int size = queryList.size();
							for (int i = 0; i < size; i++) {
								queryStatement.setObject(i + 1, queryList.get(i));
							}
						}
						resultSet = queryStatement.executeQuery();
						// Only the presence of a first row matters, not its content. The outer
						// connection stays open while the chosen write opens its own second
						// connection.
						if(resultSet.next()) {
							return executeUpdate(dbrequest)>0;
						}else {
							return executeInsert(dbrequest)>0;
						}
					}
				}
			}finally {
				if(resultSet!=null) {
					resultSet.close();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement execute error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Binds the update request's parameters in order and returns the driver's affected-row count,
	 * which is 0 when nothing matched.
	 */
	@Override
	public int executeUpdate(Request request) {
		try {
			DBRequest dbrequest = (DBRequest) request;
			DtsExcludeSyncContext.create();
			RequestContext.create(true);
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
			DBRequest.UpdateRequest updateRequest = dbrequest.getUpdateRequest();
			try (Connection connection = DriverManager.getConnection(url,dbConfig.getUserName(), dbConfig.getPassword())) {
				try (PreparedStatement updateStatement = connection.prepareStatement(updateRequest.getSql())) {
					List updateList = updateRequest.getParamList();
					if (CollectionUtils.isNotEmpty(updateList)) {
						int size = updateList.size();
						for (int i = 0; i < size; i++) {
							updateStatement.setObject(i + 1, updateList.get(i));
						}
					}
					return updateStatement.executeUpdate();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeUpdate error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Binds the insert request's parameters in order and returns the affected-row count from
	 * executeUpdate.
	 */
	@Override
	public int executeInsert(Request request) {
		try {
			DBRequest dbrequest = (DBRequest) request;
			DtsExcludeSyncContext.create();
			RequestContext.create(true);
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
			DBRequest.InsertRequest insertRequest = dbrequest.getInsertRequest();
			try (Connection connection = DriverManager.getConnection(url,dbConfig.getUserName(), dbConfig.getPassword())) {
				try (PreparedStatement insertStatement = connection.prepareStatement(insertRequest.getSql())) {
					List insertList = insertRequest.getParamList();
					if (CollectionUtils.isNotEmpty(insertList)) {
						int size = insertList.size();
						for (int i = 0; i < size; i++) {
							insertStatement.setObject(i + 1, insertList.get(i));
						}
					}
					return insertStatement.executeUpdate();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeInsert error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Sends many inserts in one JDBC batch over a single connection and statement. Only the first
	 * request's SQL is prepared, so every request in the list must carry the same insert SQL and
	 * differ only in parameters. The returned array holds one count per request, in list order.
	 */
	@Override
	public int[] executeInsertBatch(List<Request> requestList) {
		try {
			// A null or empty list returns an empty array before any context setup, driver loading
			// or connection happens.
			if (CollectionUtils.isEmpty(requestList)) {
				return new int[0];
			}
			DtsExcludeSyncContext.create();
			RequestContext.create(true);

			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());

			String insertSQL = ((DBRequest) requestList.get(0)).getInsertRequest().getSql();
			try (Connection conn = DriverManager.getConnection(url,dbConfig.getUserName(), dbConfig.getPassword())) {
				try (PreparedStatement ps = conn.prepareStatement(insertSQL)) {
					for (Request reqt : requestList) {
						DBRequest dbrequest = (DBRequest) reqt;
						DBRequest.InsertRequest insertRequest = dbrequest.getInsertRequest();
						List insertList = insertRequest.getParamList();
						if (CollectionUtils.isNotEmpty(insertList)) {
							int size = insertList.size();
							for (int i = 0; i < size; i++) {
								ps.setObject(i + 1, insertList.get(i));
							}
						}
						// Queues the values just bound as one batch entry, and the loop reuses the
						// same statement for the next request.
						ps.addBatch();
					}
					return ps.executeBatch();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeInsert error:", e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Works like executeInsertBatch but reads each request's update part. The SQL comes from the
	 * first request and is shared by all, and the result holds one update count per request in
	 * list order.
	 */
	@Override
	public int[] executeUpdateBatch(List<Request> requestList) {
		try {
			if (CollectionUtils.isEmpty(requestList)) {
				return new int[0];
			}
			DtsExcludeSyncContext.create();
			RequestContext.create(true);
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
			String updateSQL = ((DBRequest) requestList.get(0)).getUpdateRequest().getSql();
			try (Connection conn = DriverManager.getConnection(url,dbConfig.getUserName(), dbConfig.getPassword())) {
				try (PreparedStatement ps = conn.prepareStatement(updateSQL)) {
					for (Request reqt : requestList) {
						DBRequest dbrequest = (DBRequest) reqt;
						DBRequest.UpdateRequest updateRequest = dbrequest.getUpdateRequest();
						List updateList = updateRequest.getParamList();
						if (CollectionUtils.isNotEmpty(updateList)) {
							int size = updateList.size();
							for (int i = 0; i < size; i++) {
								ps.setObject(i + 1, updateList.get(i));
							}
						}
						ps.addBatch();
					}
					return ps.executeBatch();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeInsert error:", e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}

	/**
	 * Binds the delete request's parameters in order and returns the number of rows the driver
	 * reports as deleted.
	 */
	@Override
	public int executeDelete(Request request) {
		try {
			DBRequest dbrequest = (DBRequest) request;
			DtsExcludeSyncContext.create();
			RequestContext.create(true);
			Class.forName("kd.bos.ksql.shell.Driver");
			DBConfig dbConfig = DBHelper.getDbConfig();
			String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
			DBRequest.DeleteRequest deleteRequest = dbrequest.getDeleteRequest();
			try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword())) {
				try (PreparedStatement deleteStatement = connection.prepareStatement(deleteRequest.getSql())) {
					List deleteList = deleteRequest.getParamList();
					if (CollectionUtils.isNotEmpty(deleteList)) {
						int size = deleteList.size();
						for (int i = 0; i < size; i++) {
							deleteStatement.setObject(i + 1, deleteList.get(i));
						}
					}
					return deleteStatement.executeUpdate();
				}
			}
		} catch (Exception e) {
			logger.error("DBStatement executeDelete error:",e);
			throw new KDException(BosErrorCode.sQL, new Object[]{e});
		}
	}
}
