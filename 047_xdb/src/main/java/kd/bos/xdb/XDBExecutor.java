/*
 * Runs application SQL through a sharding engine, executes the resulting per-shard statements over
 * JDBC, and merges their results so callers see one logical table. Each public entry first
 * translates the SQL (trans), then asks the engine for SQLInfos and prepares each one on a
 * connection from the ConnectionProvider's holder. Every connection and statement opened for one
 * call is registered in an AutoCloseSet, which is closed at the end with rollback on failure. For
 * queries, that close is deferred to the merged ResultSet. Multi-shard queries fan out through
 * ParallelExecutor, bounded by a semaphore. A thread-local stack of manage contexts switches on
 * manager mode, and ParallelTag carries that stack into worker threads.
 */
package kd.bos.xdb;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.log.SqlLogger;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 分库分表框架处理类，主要是对数据访问操作的分库、分表、分区封装，使得分库分表分区对APP透明。
 * @see XDB
 */
public class XDBExecutor implements XDB,XDBLogable{
	/**
	 * Start time of the current parallel task on this thread; set in setupParallelThreadContext
	 * and read in clearParallelThreadContext to log elapsed milliseconds.
	 */
	private static final ThreadLocal<Long> parallelTimestampTH=new ThreadLocal<Long>();
	/**
	 * Per-thread stack of open manage contexts; a non-empty stack means manager mode (see
	 * isForManager). withManageContext pushes onto it and the context's close pops the last entry.
	 */
	private static final ThreadLocal<LinkedList<XDBManageContext>> manageContextListTH=new ThreadLocal<LinkedList<XDBManageContext>>();
	private static final XDBConfig config = XDBConfig.get();
	private static final ShardingEngine engine = ShardingEngineFactory.get();
	/**
	 * Shared instance built when the class initialises; its constructor starts ExporterService.
	 */
	final static XDBExecutor instance = new XDBExecutor();
	
	/**
	 * Both flags start false and are rewritten by the configuration callbacks in the static block;
	 * they are static and read without locking by every call.
	 */
	private static boolean enableShardingOutSQL=false;
	private static boolean logWithParameter=false;
	private static SqlLogger sqlLogger;
	
	static {
		// Each callback assigns the observed configuration value to its field, so later calls pick
		// up the changed setting.
		ConfigurationUtil.observeBoolean("xdb.log.sharding", enableShardingOutSQL,v->enableShardingOutSQL=v);
		ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter,v->logWithParameter=v);
	}
	protected XDBExecutor() {
		//开启监控上传功能
		ExporterService.start();
	}
	
	/**
	 * 设置处理sql的日志对象logger，开启配置xdb.log.sharding时用它输出分片sql日志。
	 */
	public  static void setSqlLogger(SqlLogger sqlLogger) {
		// Static and unsynchronised; when it is set, logSharding writes to it instead of to
		// log.info.
		XDBExecutor.sqlLogger=sqlLogger;
	}

	/**
	 * 传入表名判断是否开启数据库分表（或者分区）业务。
	 * @return 当前表启用分表或分区配置则返回true，否则返回false。
	*/
	@Override
	public boolean isSharding(String tableName) {
		// Needs both the global XDB switch and a per-table sharding config, so a configured table
		// still reports false while XDB is disabled.
		return XDBConfig.isXDBEnabled() && XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
	}
	
	/**
	 * 传入sql语句进行数据库分表（或者分区）处理，把处理后的sql信息返回结果。
	 * @param sql 要处理的sql字符串。
	 * @param params sql语句的参数列表。
	 * @return 执行分表（或者分区）结果的所有sql信息列表。
	 * @exception SQLException 执行sql执行异常时抛出。
	 * 
	*/
	@Override
	public List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException {
		// Translation runs before sharding so the engine sees the database-specific SQL carrying
		// the no-sharding hint that markDialectSQL strips later.
		sql=trans(sql);
		ShardingResult sr = engine.sharding(sql, params);
		List<SQLInfo> ret = new ArrayList<>(4);
		// Union results form a chain linked by getUnionShardingResult; SQLInfos are appended link
		// by link in chain order. For example, links with 3 and 2 SQLInfos give a list of 5.
		if (sr.withUnion()) {
			do {
				ret.addAll(Arrays.asList(sr.getSQLInfos()));
				sr = sr.getUnionShardingResult();
			} while (sr != null);
		} else {
			ret.addAll(Arrays.asList(sr.getSQLInfos()));
		}
		// Rewrites each SQLInfo in place: the NoSharding marker is removed and, outside KSQL mode,
		// the text is converted by KSQL.dialect.
		for (SQLInfo si : ret) {
			si.setSql(markDialectSQL(si.getSql()));
		}
		return ret;
	}
	
	/**
	 * 查询操作的sql入口，对参数的sql进行编译,并根据sql的逻辑处理后返回的sql及参数列表，对数据库数据进行实际查询操作达到分表查询的逻辑效果。
	 * @param sql 要查询的 sql字符串语句。
	 * @param params sql语句的参数集合。
	 * @return 查询结果集。
	 * @exception SQLException 执行查询异常时抛出。
	 * 
	*/
	@Override
	public ResultSet query(String sql, Object... params) throws SQLException {
		// The caller's collector is captured here so that worker threads record into the same
		// collector.
		MetricsCollector mc = MetricsCollector.getCurrent();
		// The untranslated SQL is kept because requireConnection receives it when choosing a
		// connection.
		final String originalSQL=sql;
		sql=trans(sql);
		ShardingResult sr = engine.sharding(sql, params);
		// Only a statement type that is present and not select is rejected; a null statement info
		// passes through.
		if(sr.getStatementInfo()!=null && sr.getStatementInfo().getStatementType()!=StatementType.select) {
			throw new XdbException("Query non select statement: "+sql);
		}
		// Collects every connection and statement opened for this query, including those from
		// parallel branches; it is closed by the merged result set's close callback, or with
		// rollback on failure.
		final AutoCloseSet autoCloseSet=new AutoCloseSet();
		final int queryTimeoutSeconds=getQueryTimeoutSeconds();
		// When the SQL was written inside the transaction, canUseNoneMainConnection becomes false
		// below, so reads are not sent to a non-main connection.
		final boolean writtenInTX = ExtContext.writtenInTX(sql);
		if(sr.withUnion()) {
			//按分片执行查询然后按union合并
			final List<Pair<ShardingResult,ResultSet>> rss=new ArrayList<Pair<ShardingResult,ResultSet>>();
			List<Future<Pair<ShardingResult,ResultSet>>> listFS=new ArrayList<Future<Pair<ShardingResult,ResultSet>>>(2);
			{
				// The first pass only counts the chain so that each ParallelTag knows the total; a
				// chain of 3 yields tags P<id>#3-1 to P<id>#3-3.
				ShardingResult unionSR=sr;
				int roundCount=0;
				while(unionSR!=null) {
					unionSR=unionSR.getUnionShardingResult();
					roundCount++;
				}
				unionSR=sr;
				int round=0;
				final AtomicInteger completedCount=new AtomicInteger();
				// Limits in-flight union branches to parallelSize. A permit is taken on the caller
				// thread before submit and released in the task's finally. When parallel execution
				// is off, submit runs the task inline, so acquire and release pair up
				// synchronously.
				final Semaphore sp = new Semaphore(config.getParallelSize());
				while(unionSR!=null) {
					// The extension context is read on the caller thread and installed in the
					// worker by setupParallelThreadContext.
					final ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
					final ShardingResult cur=unionSR;
					final ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount,
							completedCount);
					try {
						sp.acquire();
					} catch (InterruptedException e) {
						throw ExceptionUtil.as(SQLException.class, e);
					}
					// Each union branch runs doQuery, which may fan out again per shard under its
					// own semaphore.
					Future<Pair<ShardingResult, ResultSet>> f = ParallelExecutor.submit(() -> {
						if (config.isEnableParallelExecute()) {
							setupParallelThreadContext(tag,pec,mc);
						}
						try {
							ResultSet rs = doQuery(cur, originalSQL, engine, autoCloseSet, queryTimeoutSeconds, tag, mc,
									writtenInTX);
							return new Pair<ShardingResult, ResultSet>(cur, rs);
						} finally {
							sp.release();
							if (config.isEnableParallelExecute()) {
								clearParallelThreadContext(tag);
							}
						}
					});
					listFS.add(f);
					unionSR=unionSR.getUnionShardingResult();
				}
			}
			// Futures are awaited in submission order, so rss keeps the union chain order that
			// MergeManager.union relies on; any failure is rethrown as SQLException.
			try {
				for(Future<Pair<ShardingResult,ResultSet>> f:listFS) {
					rss.add(f.get());
				}
			} catch (Exception e) {
				throw ExceptionUtil.as(SQLException.class, e);
			}
			// The per-branch merged result sets are combined under the parent statement of the
			// union.
			return MergeManager.union(engine.getShardingConfigProvider(), rss, sr.getParentStmt(),mc);
		} else {
			//只查询单个
			return doQuery(sr,originalSQL, engine,autoCloseSet,queryTimeoutSeconds,null,mc,writtenInTX);
		}
	}
	
	/**
	 * Executes every SQLInfo of one sharding result and merges the shard result sets into one. It
	 * runs inline for a single SQL or in manager mode, and otherwise submits one task per shard.
	 * All resources go into autoCloseSet, and the merged set closes them.
	 */
	private ResultSet doQuery(ShardingResult sr,
			String originalSQL,
			ShardingEngine engine,
			AutoCloseSet autoCloseSet,
			int queryTimeoutSeconds,
			ParallelTag parentTag,
			MetricsCollector mc,
			boolean writtenInTX) throws SQLException {
		SQLInfo[] sqlInfos = sr.getSQLInfos();
		int roundCount=sqlInfos.length;
		List<ResultSet> rsList=new ArrayList<ResultSet>(roundCount);
		// Manager mode forces sequential execution on the caller thread, even when there are many
		// shards.
		final boolean forManager=isForManager();
		try {
			// The inline path uses collectExecuteSpent, and the parallel path below uses
			// collectExecuteSpentSync, since there several threads time into one collector.
			if(roundCount==1 || forManager) {
				for(SQLInfo si:sqlInfos) {
					if(enableShardingOutSQL) {
						logSharding(si, forManager, null);
					}
					Connection con=null;
					try {
						StatTimeStamp ss=mc.collectExecuteSpent();
						try {
							PreparedStatement ps = prepareStatement(autoCloseSet, 
									con=requireConnection(parentTag,autoCloseSet, !writtenInTX, originalSQL),
									si.getSql(), queryTimeoutSeconds,mc);
							ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
							ResultSet rs = ps.executeQuery();
							// Sharding results are passed through FetchedResultSet.fetch with the
							// configured fetch size before the connection is handed back for
							// sharing in the finally below.
							if (si.isShardingSQL()) {
								rs = FetchedResultSet.fetch(rs, config.getFetchSize());
							}
							rsList.add(rs);
						}finally {
							if(ss!=null) {
								ss.close();
							}
						}
					} finally {
						if (con != null) {
							// The connection is released for sharing right after execution, but it
							// stays registered in autoCloseSet until the merged result is closed.
							releaseConnectionForQuery(autoCloseSet, con);
						}
					}
				}
			}else {
				List<Future<ResultSet>> listFS=new ArrayList<Future<ResultSet>>(roundCount);
				int round=0;
				final AtomicInteger completedCount=new AtomicInteger();
				final ParallelExecuteContext pec=ExtContext.getParallelExecuteContext();
				final Semaphore sp = new Semaphore(config.getParallelSize());
				for(SQLInfo si:sqlInfos) {
					if(enableShardingOutSQL) {
						logSharding(si);
					}
					// There is one tag per shard; 4 SQLInfos give rounds 1 to 4 of 4, all sharing
					// completedCount for progress logging.
					final ParallelTag tag=new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount, completedCount);
					try {
						sp.acquire();
					}catch(InterruptedException e) {
						throw ExceptionUtil.as(SQLException.class,e);
					}
					// si is the loop variable captured by the lambda, so each task runs its own
					// shard SQL.
					Future<ResultSet> f=ParallelExecutor.submit(()->{
						if(config.isEnableParallelExecute()) {
							setupParallelThreadContext(tag, pec,mc);
						}
						Connection con=null;
						try {
							StatTimeStamp ss=mc.collectExecuteSpentSync();
							try {
								PreparedStatement ps = prepareStatement(autoCloseSet, 
										con=requireConnection(tag,autoCloseSet, !writtenInTX, originalSQL),
										si.getSql(), queryTimeoutSeconds,mc);
								ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
								ResultSet rs = ps.executeQuery();
								if (si.isShardingSQL()) {
									rs = FetchedResultSet.fetch(rs, config.getFetchSize());
								}
								return rs;
							}finally {
								if(ss!=null) {
									ss.close();
								}
							}
						}finally {
							if (con != null) {
								releaseConnectionForQuery(autoCloseSet, con);
							}
							// The permit and the thread context are released in finally, so a
							// failing shard does not leave later submissions blocked on acquire.
							sp.release();
							if(config.isEnableParallelExecute()) {
								clearParallelThreadContext(tag);
							}
						}
					});
					listFS.add(f);
				}
				// Waiting in submission order keeps rsList aligned with sqlInfos.
				for (Future<ResultSet> f : listFS) {
					rsList.add(f.get());
				}
			}
		}catch(Exception e) {
			// On any failure everything opened so far is closed with rollback before the error is
			// rethrown as SQLException.
			close(autoCloseSet, true);
			throw ExceptionUtil.as(SQLException.class,e);
		}
		// The close callback passed to the merged set closes autoCloseSet without rollback, so
		// connections and statements live until the caller closes the result.
		return MergeManager.merge(engine.getShardingConfigProvider(),
				sr.getStatementInfo(), () -> close(autoCloseSet, false),
				rsList.toArray(new ResultSet[rsList.size()]), sr.getSelectFeature(),mc);
	}

	/**
	 * 更新操作的sql入口，对参数的sql进行编译,并根据sql的逻辑处理后返回的sql及参数列表，对数据库数据进行实际分表的更新操作达到分表更新的逻辑效果。
	 * @param sql 要更新的 sql字符串语句。
	 * @param params sql语句的参数集合。
	 * @return 更新记录个数。
	 * @exception SQLException 执行更新异常时抛出。
	 * 
	*/
	@Override
	public int update(String sql, Object... params) throws SQLException {
		// Sums executeUpdate counts over all shard SQLs; for example, three shards affecting 2, 0
		// and 5 rows return 7. Connections are requested with canUseNoneMainConnection false.
		final AutoCloseSet autoCloseSet = new AutoCloseSet();
		boolean rollback=false;
		int c=0;
		try {
			sql=trans(sql);
			ShardingResult sr = engine.sharding(sql, params);
			SQLInfo[] sqlInfos = sr.getSQLInfos();
			final int queryTimeoutSeconds=getQueryTimeoutSeconds();
			final MetricsCollector mc=MetricsCollector.getCurrent();
			for (SQLInfo si : sqlInfos) {
				if (enableShardingOutSQL) {
					logSharding(si);
				}
				StatTimeStamp ss=mc.collectExecuteSpent();
				try {
					PreparedStatement ps = prepareStatement(autoCloseSet, requireConnection(autoCloseSet, false, null), si.getSql(),
							queryTimeoutSeconds,mc);
					try {
						ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
						c += ps.executeUpdate();
					} finally {
						// Each statement is closed right after its update; autoCloseSet, which
						// also holds it, is still closed in the outer finally.
						if (ps != null) {
							ps.close();
						}
					}
				}finally {
					if(ss!=null) {
						ss.close();
					}
				}
			}
		} catch (Exception e) {
			// Marks the failure so the finally closes with rollback; the exception is rethrown as
			// SQLException.
			rollback=true;
			throw ExceptionUtil.as(SQLException.class, e);
		} finally {
			close(autoCloseSet,rollback);
		}
		return c;
	}

	/**
	 * 执行操作的sql入口，对参数的sql进行编译,并根据sql的逻辑处理后返回的sql及参数列表，对数据库数据进行实际分表的执行操作达到分表执行的逻辑效果。
	 * @param sql 要执行的 sql字符串语句。
	 * @param params sql语句的参数集合。
	 * @return 返回执行操作是否返回结果。
	 * @exception SQLException 执行异常时抛出。
	 * 
	*/
	@Override
	public boolean execute(String sql, Object... params) throws SQLException {
		final AutoCloseSet autoCloseSet=new AutoCloseSet();
		boolean rollback=false;
		// The results are ANDed, so true is returned only if every shard's execute reported a
		// result set; with no SQLInfos the method returns true.
		boolean b = true;
		try {
			sql=trans(sql);
			ShardingResult sr = engine.sharding(sql, params);
			SQLInfo[] sqlInfos = sr.getSQLInfos();
			final int queryTimeoutSeconds=getQueryTimeoutSeconds();
			for(SQLInfo si:sqlInfos) {
				if(enableShardingOutSQL) {
					logSharding(si);
				}
				// The dialect conversion happens here, and a connection is requested for each
				// SQLInfo with canUseNoneMainConnection false.
				b &= doExecute(si.isShardingSQL(), autoCloseSet, markDialectSQL(si.getSql()), si.getParams(),
						requireConnection(autoCloseSet, false, null),queryTimeoutSeconds);
			}
		}catch(Exception e) {
			rollback=true;
			throw ExceptionUtil.as(SQLException.class,e);
		}finally {
			close(autoCloseSet,rollback);
		}
		return b;
	}
	
	/**
	 * Chooses a plain Statement for SQL without parameters and a PreparedStatement otherwise,
	 * timing the execution in either case; it returns JDBC's execute flag.
	 */
	private boolean doExecute(boolean shardingSQL,AutoCloseSet autoCloseSet,String sql,Object[] params,Connection con, int queryTimeoutSeconds) throws SQLException {
		final MetricsCollector mc=MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.collectSQL(sql);
		}
		// A null or empty parameter array takes the plain Statement path, where the SQL is passed
		// straight to execute.
		if(params==null || params.length==0) {
			StatTimeStamp ss=mc.collectExecuteSpent();
			try {
				Statement stmt=createStatement(autoCloseSet,con,queryTimeoutSeconds);
				try {
					return stmt.execute(sql);
				}finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			}finally {
				if(ss!=null) {
					ss.close();
				}
			}
		}else {
			StatTimeStamp ss=mc.collectExecuteSpent();
			try {
				PreparedStatement stmt=prepareStatement(autoCloseSet,con,sql,queryTimeoutSeconds,mc);
				try {
					ParameterSetter.fill(shardingSQL, stmt, params);
					return stmt.execute();
				}finally {
					if(stmt!=null) {
						stmt.close();
					}
				}
			}finally {
				if(ss!=null) {
					ss.close();
				}
			}
		}
	}
	
	/**
	 * 批量更新操作。
	 * @param sql 要批量更新的 sql字符串语句。
	 * @param paramsList sql语句的参数集合。
	 * @return 返回执行操作记录更新个数列表。
	 * @exception SQLException 执行异常时抛出。
	 * 
	*/
	@Override
	public int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException {
		// A null or empty list runs the SQL once without parameters, and a single row runs as a
		// plain update; both return a one-element array.
		if(paramsList==null || paramsList.isEmpty()) {
			return new int[] {update(sql)};
		}
		if(paramsList.size()==1) {
			return new int[] {update(sql,paramsList.get(0))};
		}
		final MetricsCollector mc=MetricsCollector.getCurrent();
		AutoCloseSet autoCloseSet = new AutoCloseSet();
		boolean rollback = false;
		try {
			sql = trans(sql);
			final boolean isForManager = isForManager();
			final int queryTimeoutSeconds = getQueryTimeoutSeconds();
			// A null result means no sharding is needed. Otherwise there is one ShardingResult per
			// entry, and the returned array has one slot per ShardingResult, filled in order.
			ShardingResult[] srs = engine.batchSharding(sql, paramsList);
			if (srs == null) {// 不需要分库分表
				if(enableShardingOutSQL) {
					logSharding(new SQLInfo(sql, paramsList.toArray(), false));
				}
				// Without sharding, every row goes into one PreparedStatement batch and JDBC's
				// counts are returned directly.
				PreparedStatement ps = prepareStatement(autoCloseSet, requireConnection(autoCloseSet, false, null), sql, queryTimeoutSeconds,mc);
				new ParameterSetter.BatchSetter(false, ps).fill(paramsList);
				return ps.executeBatch();
			} else {
				int curSQLGIndex = 0;
				// Keyed by shard SQL text, so all rows routed to the same shard table share one
				// PreparedStatement batch.
				Map<String, PreparedStatement> psMap = new HashMap<String, PreparedStatement>();
				Map<PreparedStatement,Integer> batchSeqMap=new HashMap<PreparedStatement,Integer>();
				AtomicInteger batchSeq=new AtomicInteger();
				//需要关闭
				final List<Statement> stmts = new ArrayList<Statement>();
				// All parameterless shard SQLs share a single plain Statement batch, created
				// lazily on first use.
				Statement noParameterStmt = null;
				BatchUpdateResult bur = new BatchUpdateResult(srs.length);
				for (ShardingResult sr : srs) {
					SQLInfo[] sqlInfos = sr.getSQLInfos();
					for (SQLInfo si : sqlInfos) {
						Object[] aparams = si.getParams();
						if (aparams == null || aparams.length==0) {
							if(enableShardingOutSQL) {
								logSharding(si);
							}
							String noParameterSQL=markDialectSQL(si.getSql());
							if (noParameterStmt == null) {
								if(mc.isActionMetricEnabled()) {
									mc.collectSQL(noParameterSQL);
								}
								noParameterStmt = createStatement(autoCloseSet, requireConnection(autoCloseSet, false, null), queryTimeoutSeconds);
								stmts.add(noParameterStmt);
							}
							noParameterStmt.addBatch(noParameterSQL);
							// Records that the next batch slot of this statement belongs to caller
							// entry curSQLGIndex.
							bur.bind(noParameterStmt, curSQLGIndex);
						} else {
							// The mapping function cannot throw checked exceptions, so
							// SQLException is wrapped here and converted back by the outer catch.
							PreparedStatement stmt = psMap.computeIfAbsent(si.getSql(), (key) -> {
								try {
									PreparedStatement ps1 = prepareStatement(autoCloseSet, requireConnection(autoCloseSet, false, null), key,
											queryTimeoutSeconds,mc);
									stmts.add(ps1);
									if(enableShardingOutSQL) {
										// Batch sequence numbers are assigned only while sharding
										// logging is on; they label the batch SQL and its later
										// parameter log line.
										batchSeqMap.put(ps1, batchSeq.incrementAndGet());
										logSharding(si,isForManager,"#batch-"+batchSeq.get()+" sql");
									}
									return ps1;
								} catch (SQLException e) {
									throw ExceptionUtil.wrap(e);
								}
							});
							// bind must come before addBatch, so that the slot index recorded for
							// this entry matches the batch position the row occupies.
							bur.bind(stmt, curSQLGIndex);
							bur.addBatch(si.isShardingSQL(), stmt, aparams);
						}
					}
					curSQLGIndex++;
				}
				// Statements run in creation order, and each is closed after its batch whether or
				// not the batch succeeds.
				for (Statement stmt : stmts) {
					try {
						StatTimeStamp ss=mc.collectExecuteSpent();
						try {
							if(enableShardingOutSQL && logWithParameter && !config.isEnableLogNoShardingSQL()) {
								// For the shared parameterless Statement the parameter list is
								// null, so nothing is logged for it.
								if(log.isInfoEnabled() && bur.getParamsList(stmt)!=null) {
									final List<Object[]> pList = bur.getParamsList(stmt);
									log.info("#batch-"+batchSeqMap.get(stmt)+" parameters("+pList.size()+"): "+toParameterString(pList.toArray()));
								}
							}
							bur.addBatchResult(stmt, stmt.executeBatch());
						}finally {
							if(ss!=null) {
								ss.close();
							}
						}
					} finally {
						stmt.close();
					}
				}
				// Folds each statement's per-slot counts back into per-entry totals.
				return bur.genBatchResult();
			}
		} catch (Exception e) {
			rollback = true;
			throw ExceptionUtil.as(SQLException.class, e);
		} finally {
			close(autoCloseSet, rollback);
		}
	}
	
	/**
	 * 批量更新操作
	 * @param sqls 要批量操作的sql列表。
	 * @return 返回批量结果列表。
	 * @exception SQLException 执行异常时抛出。
	 * 
	*/
	@Override
	public int[] executeBatch(String... sqls) throws SQLException {
		// Holds, for each input SQL, how many batch entries it expanded into, so JDBC counts can
		// be folded back per SQL.
		List<Integer> shardingCount=new ArrayList<Integer>(sqls.length);
		final AutoCloseSet autoCloseSet = new AutoCloseSet();
		final int queryTimeoutSeconds=getQueryTimeoutSeconds();
		
		boolean rollback = false;
		boolean executed=false;
		final MetricsCollector cur=MetricsCollector.getCurrent();
		try {
			// Every SQL goes into one plain Statement batch on a single connection.
			Statement stmt=createStatement(autoCloseSet,requireConnection(autoCloseSet, false, null),queryTimeoutSeconds);
			try {
				MetricsCollector mc=null;
				for(String sql:sqls) {
					// The first SQL records into the caller's collector and later ones into
					// sub-collectors; the outer finally reinstates the caller's collector as
					// current.
					if(mc==null) {
						mc=cur;
					}else {
						mc=mc.subCollector();//每个sql都彼此独立
					}
					sql=trans(sql);
					ShardingResult sr = engine.sharding(sql, null);
					SQLInfo[] sqlInfos=sr.getSQLInfos();
					// SQL that shards to nothing contributes no batch entry and counts as 0.
					if(sqlInfos.length==0) {
						shardingCount.add(0);
						continue;
					}
					if(!executed) {
						executed=true;
					}
					final boolean collect=mc.isActionMetricEnabled();
					SQLInfo first=sqlInfos[0];
					// A single non-sharding result adds the translated SQL itself, dialect-marked,
					// rather than the SQLInfo's text.
					if(sqlInfos.length==1 && !first.isShardingSQL()) {
						shardingCount.add(1);
						if(enableShardingOutSQL) {
							logSharding(first);
						}
						String nsql=markDialectSQL(sql);
						if(collect) {
							mc.collectSQL(nsql);
						}
						stmt.addBatch(nsql);
					}else {
						shardingCount.add(sqlInfos.length);
						for(SQLInfo si:sqlInfos) {
							if(enableShardingOutSQL) {
								logSharding(si);
							}
							final Object[] params = si.getParams();
							String siSQL;
							// Plain Statement batches take no parameters, so SQLUtil.toSQLString
							// renders shard parameters into the SQL text.
							if (params != null && params.length != 0) {
								siSQL = SQLUtil.toSQLString(si.getSql(), params);
							} else {
								siSQL = si.getSql();
							}
							siSQL=markDialectSQL(siSQL);
							if(collect) {
								mc.collectSQL(siSQL);
							}
							stmt.addBatch(siSQL);
						}
					}
				}
				// If no SQL produced any entry, an empty array is returned without executing, even
				// when sqls is not empty.
				if(!executed) {
					return new int[0];
				}
				// mc is the collector of the last SQL here, so the batch time is recorded against
				// it.
				StatTimeStamp ss=mc.collectExecuteSpent();
				try {
					int[] uc=stmt.executeBatch();
					// Counts are returned unchanged only when every SQL produced exactly as many
					// entries as there are SQLs and none produced zero.
					if(uc.length==sqls.length && !shardingCount.contains(0)) {
						return uc;
					}else {
						// Example: shardingCount [1,0,2] with batch counts [4,1,2] gives [4,0,3].
						int[] ret=new int[sqls.length];
						int N=0;
						for(int i=0;i<sqls.length;i++) {
							int count=shardingCount.get(i);
							int c=0;
							for(int j=0;j<count;j++) {
								c+=uc[N++];
							}
							ret[i]=c;
						}
						return ret;
					}
				}finally {
					if(ss!=null) {
						ss.close();
					}
				}
			}finally {
				if(stmt!=null) {
					stmt.close();
				}
			}
		}catch(Exception e) {
			rollback=true;
			throw ExceptionUtil.as(SQLException.class,e);
		}finally {
			close(autoCloseSet, rollback);
			MetricsCollector.setCurrent(cur);
		}
	}
	
	/**
	 * 使用Manage上下文
	 * @return 返回Manage上下文对象。
	 * @exception SQLException 设置上下文异常时抛出。
	 * 
	*/
	@Override
	public XDBManageContext withManageContext() throws SQLException {
		// Pushes a new context onto this thread's stack and flags a sub-collector of the caller's
		// collector as manager SQL. The context's close pops the last entry and reinstates the
		// caller's collector. It must run on the opening thread, because it reads that thread's
		// list.
		final MetricsCollector mc=MetricsCollector.getCurrent();
		final XDBManageContext ctx = new XDBManageContext() {
			@Override
			public void close() {
				manageContextListTH.get().removeLast();
				MetricsCollector.setCurrent(mc);
			}
		};
		LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
		if (ctxList == null) {
			ctxList=new LinkedList<XDBManageContext>();
			manageContextListTH.set(ctxList);
		}
		ctxList.add(ctx);
		mc.subCollector().sqlFeature().setManagerSQL(true);
		return ctx;
	}
	
	/**
	 * 当前线程是否是并行线程。
	 * @return 是并行线程返回true，否则返回false。
	*/
	@Override
	public boolean atParallelThread() {
		// True only on pool threads made by ParallelExecutor's factory; inline execution with
		// parallelism disabled stays on the caller thread and returns false.
		return Thread.currentThread() instanceof ParallelThread;
	}

	private Connection requireConnection(AutoCloseSet autoCloseSet, boolean canUseNoneMainConnection, String querySQL)
			throws SQLException {
		return requireConnection(null, autoCloseSet, canUseNoneMainConnection, querySQL);
	}

	/**
	 * The connection is always registered in autoCloseSet. When the holder reports it as the main
	 * connection, the tag is marked serial, which only changes how the tag appears in logs.
	 */
	private Connection requireConnection(ParallelTag tag, AutoCloseSet autoCloseSet, boolean canUseNoneMainConnection,
			String querySQL) throws SQLException {
		final ParallelConnectionHolder connectionHolder = ConnectionProvider.get().getConnectionHolder();
		final Connection con = connectionHolder.requireConnection(isForManager(), canUseNoneMainConnection, querySQL);
		autoCloseSet.add(con);
		if (tag != null && connectionHolder.isMainConnection(con)) {// 主连接需要串行执行
			tag.tagSerialExcution();
		}
		return con;
	}

	/**
	 * Worker threads see the caller's stack because setupParallelThreadContext installs the list
	 * captured by ParallelTag.
	 */
	private final boolean isForManager() {
		LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
		return (ctxList != null && !ctxList.isEmpty());
	}

	/**
	 * Only hands the connection back to the holder for sharing; closing remains with autoCloseSet.
	 */
	private void releaseConnectionForQuery(AutoCloseSet autoCloseSet, Connection con) {
		if (con != null) {
			ConnectionProvider.get().getConnectionHolder().releaseForSharing(con);
		}
	}

	private void close(AutoCloseSet autoCloseSet, boolean rollback) throws SQLException {
		autoCloseSet.close(rollback);
	}

	/**
	 * Each prepared statement is dialect-marked, optionally recorded in metrics, and opened
	 * forward-only and read-only with the call's timeout and the configured fetch size. It is
	 * registered in autoCloseSet.
	 */
	private PreparedStatement prepareStatement(AutoCloseSet autoCloseSet, Connection con, String sql,
			int queryTimeoutSeconds,MetricsCollector mc) throws SQLException {
		sql = markDialectSQL(sql);
		if(mc.isActionMetricEnabled()) {
			mc.collectSQL(sql);
		}
		PreparedStatement stmt = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		stmt.setQueryTimeout(queryTimeoutSeconds);
		stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
		stmt.setFetchSize(config.getQueryFetchSize());
		autoCloseSet.add(stmt);
		return stmt;
	}
	
	private Statement createStatement(AutoCloseSet autoCloseSet,Connection con,int queryTimeoutSeconds) throws SQLException{
		Statement stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		stmt.setQueryTimeout(queryTimeoutSeconds);
		stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
		stmt.setFetchSize(config.getQueryFetchSize());
		autoCloseSet.add(stmt);
		return stmt;
	}
	
	/**
	 * A timeout set for the current call through QueryTimeoutImpl overrides the configured
	 * default.
	 */
	private int getQueryTimeoutSeconds() {
		final QueryTimeout to=QueryTimeoutImpl.getTimeout();
		return (to==null)?config.getQueryTimeoutSeconds():to.getSeconds();
	}

	/**
	 * In KSQL mode only the hint is stripped; otherwise the SQL is converted by KSQL.dialect.
	 */
	private String markDialectSQL(String sql) {
		// 清除NoSharding配置
		sql = NoShardingHint.removeNoShardingSQL(sql);
		if (config.isUseKSQL()) {
			return sql;
		}
		return KSQL.dialect(sql);
	}

	/**
	 * 判断表是否存在。
	 * @param tableName 要判断的表名。
	 * @return 存在则返回true，否则返回false。
	 * @exception SQLException 数据库获取表信息异常时抛出。
	*/
	@Override
	public boolean existTable(String tableName) throws SQLException {
		return XDBConfig.getTableManager().existTable(tableName);
	}

	/**
	 * 获取存在的所有分片表列表。
	 * @param tableName 要获取的表名。
	 * @return 返回存在的所有分片表列表。
	 * @exception SQLException 数据库获取表信息异常时抛出。
	*/
	@Override
	public String[] getExistShardingTables(String tableName) throws SQLException{
		return XDBConfig.getTableManager().getShardingTable(tableName);
	}

	/**
	 * Strings are quoted, arrays show at most 10 elements and the top level at most 50. For
	 * example, ["a", int[12] of 1..12, null] renders as 'a',[1,2,3,4,5,6,7,8,9,10...(12)],null.
	 */
	private String toParameterString(Object[] params) {
		if(params==null || params.length==0) {
			return "";
		}
		int len=Math.min(50, params.length);
		StringBuilder s=new StringBuilder(len*8);
		for(int i=0;i<len;i++) {
			if(i>0) {
				s.append(',');
			}
			Object param=params[i];
			if(param instanceof String) {
				//String类型需要加单引号
				s.append('\'').append(param).append('\'');
			}else if(param!=null && param.getClass().isArray()) {
				//数组
				int plen=Array.getLength(param);
				int glen=Math.min(10, plen);
				s.append('[');
				for(int j=0;j<glen;j++) {
					if(j>0) {
						s.append(',');
					}
					s.append(Array.get(param, j));
				}
				if(glen<plen) {
					s.append("...(").append(plen).append(')');
				}
				s.append(']');
			}else {
				s.append(param);
			}
		}
		if(len<params.length) {
			s.append("...(").append(params.length).append(')');
		}
		return s.toString();
	}
	
	/**
	 * Maps the batch positions of each statement back to caller entries. Example: entries 0 and 1
	 * both go to shard SQL A, and entry 1 also goes to B. A's slots 0 and 1 then belong to entries
	 * 0 and 1, and B's slot 0 to entry 1. If A returns [1,1] and B returns [2], the result is
	 * [1,3].
	 */
	private static class BatchUpdateResult {
		/**
		 * One batch slot of a statement; only the first PItem of each statement also carries the
		 * setter and the parameter rows for the whole statement.
		 */
		static class PItem{
			int paramsIndex;
			int batchIndex;
			ParameterSetter.BatchSetter setter0;
			List<Object[]> parmasList0;
		}
		/**
		 * Maps each statement to its next free slot.
		 */
		Map<Statement, Integer> batchIndexMap = new HashMap<>();//每个语句下一个批量索引
		Map<Statement, int[]> resultMap = new ConcurrentHashMap<>();
		Map<Statement, List<PItem>> piitemListMap = new HashMap<>();
		/**
		 * Holds one total per ShardingResult, summed by genBatchResult.
		 */
		final int[] ret;

		BatchUpdateResult(int count) {
			ret = new int[count];
		}

		void bind(Statement stmt, int paramsIndex) {// 绑定索引
			// Starts a statement at slot 0 and stores the incremented index after binding, so
			// slots are numbered 0, 1, 2, ... per statement.
			int batchIndex = batchIndexMap.computeIfAbsent(stmt, t -> 0);
			doBind(stmt, paramsIndex, batchIndex);
			batchIndexMap.put(stmt, ++batchIndex);
		}

		void doBind(Statement stmt, int paramsIndex, int batchIndex) {
			PItem pitem = new PItem();
			pitem.paramsIndex = paramsIndex;
			pitem.batchIndex = batchIndex;

			List<PItem> piitemList = piitemListMap.get(stmt);
			if (piitemList == null) {
				piitemList = new ArrayList<>();
				piitemListMap.put(stmt, piitemList);
			}
			piitemList.add(pitem);
		}

		void addBatch(boolean isShardingSQL,PreparedStatement ps, Object[] params) throws SQLException {
			// Rows of a statement all accumulate in the first PItem's setter; bind must already
			// have been called for ps, or the lookup finds no list.
			PItem pitem = piitemListMap.get(ps).get(0);
			if (pitem.setter0 == null) {// 第一个填写setter
				pitem.setter0 = new ParameterSetter.BatchSetter(isShardingSQL, ps);// 第一次要初始化
				pitem.parmasList0 = new ArrayList<>(256);
			}
			pitem.setter0.fill(params);
			pitem.parmasList0.add(params);
		}

		List<Object[]> getParamsList(Statement stmt){
			return piitemListMap.get(stmt).get(0).parmasList0;
		}
		
		void addBatchResult(Statement stmt, int[] ret) {
			resultMap.put(stmt, ret);
		}

		/**
		 * Adds each statement's count at batchIndex into ret[paramsIndex]; statements that
		 * returned an empty count array are skipped.
		 */
		int[] genBatchResult() {
			Iterator<Map.Entry<Statement, int[]>> iterator = resultMap.entrySet().iterator();
			while (iterator.hasNext()) {
				// 语句的批量执行结果
				Map.Entry<Statement, int[]> e = iterator.next();
				Statement stmt = e.getKey();
				int[] uc = resultMap.get(stmt);
				if (uc.length == 0) {
					continue;
				}
				// 子语句的更新次数累加到所属参数
				List<PItem> piitemList = piitemListMap.get(stmt);
				for (PItem item : piitemList) {
					ret[item.paramsIndex] += uc[item.batchIndex];
				}
			}
			return ret;
		}
	}
	
	/**
	 * Pool core size is the CPU count with an unbounded maximum, and the SynchronousQueue holds no
	 * tasks. Each submission therefore goes to an idle thread or a new one, and threads beyond the
	 * core stop after 60 idle seconds. With parallelism disabled, the callable runs inline and a
	 * completed Future is returned.
	 */
	private static class ParallelExecutor{
		private static final ThreadFactory tf=new ThreadFactory() {
			private final ThreadGroup g=new ThreadGroup(ParallelExecutor.class.getSimpleName());
			@Override
			public Thread newThread(Runnable r) {
				return new ParallelThread(g, r);
			}
		};
		private static final ExecutorService es=new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),Integer.MAX_VALUE, 60L,TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),tf);
		public static<V> Future<V> submit(Callable<V> callable){
			if(config.isEnableParallelExecute()) {
				return es.submit(()->{
					try {
						return callable.call();
					}finally {
						// Thread-local state is released after every pooled task, so nothing leaks
						// into the next task on the same thread.
						ThreadLocals.release();
					}
				});
			}else {
				Object value;
				try {
					value=callable.call();
				}catch(Throwable t) {
					// Any Throwable is captured, so get rethrows it wrapped in ExecutionException
					// just as a pooled future would.
					value=t;
				}
				final Object ret=value;
				return new Future<V>() {
					@Override
					public boolean cancel(boolean mayInterruptIfRunning) {
						return false;
					}
					@Override
					public boolean isCancelled() {
						return false;
					}
					@Override
					public boolean isDone() {
						return true;
					}
					@SuppressWarnings("unchecked")
					@Override
					public V get() throws InterruptedException, ExecutionException {
						if(ret instanceof Throwable) {
							throw new ExecutionException((Throwable) ret);
						}
						return (V) ret;
					}

					@Override
					public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
						return get();
					}
				};
			}
		}
	}
	
	/**
	 * Pool threads are daemon threads named XDB-ParallelThread-n, where n is a global counter.
	 */
	private static class ParallelThread extends Thread {
		private static AtomicInteger seq = new AtomicInteger();
		public ParallelThread(ThreadGroup g, Runnable r) {
			super(g, r);
			this.setName("XDB-"+ParallelThread.class.getSimpleName()+'-'+seq.incrementAndGet());
			this.setDaemon(true);
		}
	}
	
	/**
	 * Label for one parallel task, formatted as P<id>#<total>-<round>; for example, P7#4-2 is
	 * round 2 of 4. It captures the creating thread's manage-context list so that workers inherit
	 * manager mode.
	 */
	private static class ParallelTag{
		private final int roundCount;
		private final AtomicInteger completedCount;
		private final String tag;
		private final LinkedList<XDBManageContext> manageContextList;
		private boolean asSerialExecution=false;
		private ParallelTag(int parallelId,int round,int roundCount,AtomicInteger completedCount) {
			this.roundCount=roundCount;
			this.completedCount=completedCount;
			this.tag="P"+parallelId+'#'+roundCount+'-'+round;
			this.manageContextList=manageContextListTH.get();
		}
		private String completeAndGetPercent() {
			synchronized(completedCount) {
				// Computes integer percent under a lock on the shared counter; the 3rd of 4
				// completions gives 75%. It is only called when info logging is on, so otherwise
				// the counter does not advance.
				int c=(completedCount.incrementAndGet() * 100) / roundCount;
				return c+"%";
			}
		}
		private void tagSerialExcution() {
			asSerialExecution=true;
		}
		@Override
		public String toString() {
			if(asSerialExecution) {
				return this.tag+" serial execution ";
			}
			return this.tag;
		}
	}
	
	/**
	 * The parallel-query count is incremented under the metric's own lock, since several workers
	 * share one collector.
	 */
	private void setupParallelThreadContext(ParallelTag tag,ParallelExecuteContext pec,MetricsCollector mc) {
		if(mc.isPerformanceMetricEnabled()) {
			PerformanceMetric pm=mc.performanceMetric();
			synchronized(pm) {
				pm.setParallelQuery(pm.getParallelQuery()+1);
			}
		}
		if(log.isInfoEnabled()) {
			log.info(Thread.currentThread()+tag.toString()+"开始执行...");
		}
		parallelTimestampTH.set(System.currentTimeMillis());
		if(pec!=null) {//设置Ext的Context
			pec.setup();
		}
		// Installs the caller's manage-context list so that isForManager on this worker matches
		// the caller.
		manageContextListTH.set(tag.manageContextList);
	}
	
	private void clearParallelThreadContext(ParallelTag tag) {
		manageContextListTH.remove();
		// Reads the extension context that setup installed on this worker and clears it.
		ParallelExecuteContext pec=ExtContext.getParallelExecuteContext();
		if(pec!=null) {//清理Ext的Context
			pec.clear();
		}
		if(log.isInfoEnabled()) {
			String percent=tag.completeAndGetPercent();
			// Relies on setupParallelThreadContext having set the timestamp on this thread; both
			// methods are called under the same isEnableParallelExecute condition.
			long ts=System.currentTimeMillis()-parallelTimestampTH.get();
			log.info(Thread.currentThread()+tag.toString()+"执行完毕"+percent+", 用时"+ts+"ms.");
		}
	}
	
	/**
	 * Translation applies only outside KSQL mode and when a transfer is configured; the result is
	 * wrapped by genNoShardingSQL for the database type of the current holder.
	 */
	private String trans(String sql) throws SQLException {
		if (!config.isUseKSQL()) {
			KSQLTransfer sqlTransfer = config.getKSqlTransfer();
			if (sqlTransfer != null) {
				DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
				sql = NoShardingHint.genNoShardingSQL(sqlTransfer.trans(sql, dbType));
			}
		}
		return sql;
	}

	@Override
	public QueryTimeout timeout(int seconds) {
		return QueryTimeoutImpl.timeout(seconds);
	}
	
	private void logSharding(SQLInfo si) throws SQLException {
		logSharding(si, isForManager(),null);
	}
	
	private void logSharding(SQLInfo si,boolean forManager,String appendMessage) throws SQLException {
		// Logs only sharding SQL, manager-mode SQL, or all SQL when no-sharding logging is
		// enabled. The prefix shows which case applies, and a sharding SQL's hint context is added
		// when present.
		if(si.isShardingSQL() || forManager || config.isEnableLogNoShardingSQL()) {
			if(sqlLogger!=null || log.isInfoEnabled()) {
				String prefix;
				if(si.isShardingSQL()) {
					prefix="[Sharding-SQL]\n";
					ShardingHintContext ctx=si.getShardingHintContext();
					if(ctx!=null) {
						prefix+=ctx.toString()+'\n';
					}
				}else {
					if(forManager){
						prefix="[Sharding-Manager-SQL]\n";
					}else {
						prefix="[NoSharding-SQL]\n";
					}
				}
				StringBuilder sb=new StringBuilder(1024).append(prefix).append(si.getSql());
				if(logWithParameter) {
					Object[] params=si.getParams();
					if(params!=null && params.length>0) {
						sb.append('\n');
						sb.append(toParameterString(params));
					}
				}
				if(appendMessage!=null) {
					sb.append('\n').append(appendMessage);
				}
				sb.append('\n');
				if(sqlLogger!=null) {
					sqlLogger.logMessage(sb.toString());
				}else {
					log.info(sb.toString());
				}
			}
		}
	}
}
