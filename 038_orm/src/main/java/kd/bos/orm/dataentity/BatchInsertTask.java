/*
 * Inserts a batch of rows into one table with a single parameterized INSERT, converting each row
 * into an ordered SQL parameter array and running the batch on the given route. For sharded tables
 * that are not main tables, rows are grouped by the primary key of their main entity, and each
 * group runs under its own hint context. If any row has no main entity, or a hint for the table is
 * already active, the whole batch runs once. A DTS thread context is opened around the write and
 * closed afterwards. Only a successful insert may be followed by an account-sync message
 * describing the inserted rows.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.xdb.hint.ShardingHintContext;

public class BatchInsertTask implements IDatabaseTask {

	protected String tableName;
	/**
	 * Index-aligned with oids: psList.get(i) is built from rows.get(i) and is paired with
	 * oids.get(i) when grouping.
	 */
	protected List<Object[]> rows;
	protected List<IColumnValuePair> oids;
	private int level;
	/**
	 * Their order fixes both the SQL column list and the order of each row's parameters.
	 */
	protected DbMetadataColumn[] columns;
	protected DBRoute dbRoute;

	public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns, int level,
						   List<Object[]> rows, List<IColumnValuePair> oids) {

		this.dbRoute = dbRoute;
		this.tableName = tableName;
		this.rows = rows;
		this.oids = oids;
		this.level = level;
		this.columns = columns;
	}

	@Override
	public int execute() {

		// 获取列、占位符
		final int cols = columns.length;
		final StringBuilder fields = new StringBuilder(cols * 10);
		final StringBuilder parList = new StringBuilder(cols * 2);
		for (DbMetadataColumn column : columns) {
			fields.append(column.getName()).append(',');
			parList.append(column.getPlaceholder()).append(',');
		}
		// Drops the trailing comma; columns must be non-empty, or setLength(-1) throws.
		fields.setLength(fields.length() - 1);
		parList.setLength(parList.length() - 1);

		// 拼接SQL脚本
		String sql = "/*ORM*/ INSERT INTO " + tableName + "(" + fields + ") VALUES (" + parList + ")";

		// 生成参数列表
		final List<Object[]> psList = new ArrayList<>(rows.size());
		// psList keeps the row order, so its index matches the index into oids below.
		for (Object[] row : rows) {
			List<SqlParameter> sqlPsList = new ArrayList<>(cols);
			for (DbMetadataColumn column : columns) {
				column.addSqlParameter(sqlPsList, row);
			}
			psList.add(sqlPsList.toArray());
		}

		DtsThreadContext dtsContext = DtsThreadContext.create();
		Throwable error = null;
		try {
			// 处理分库
			if (ShardingHinter.isSharding(tableName)) {
				if (!ShardingHinter.isMainTable(tableName)) {

					// Grouping example: if the main-entity keys of rows 0, 1 and 2 are A, A and B,
					// the groups are {A: [0, 1], B: [2]}. tryHint is called once per key, using
					// the first row that has that key.
					boolean skipHint = false;
					Map<Object, List<Object[]>> paramsListMap = new HashMap<>();
					Map<Object, ShardingHintContext> ctxMap = new HashMap<>();
					AtomicReference<String> parentPKNameRef = new AtomicReference<>();
					int n = oids.size();
					for (int i = 0; i < n; i++) {
						IColumnValuePair oid = oids.get(i);
						final DynamicObject mainEntity = ShardingHinter.getMainEntity(oid, parentPKNameRef);
						if (mainEntity == null) {
							// If one row cannot be traced to its main entity, grouping is
							// abandoned and the full psList is executed in one batch instead.
							skipHint = true;
							break;
						}
						Object pk = mainEntity.getPkValue();
						if (!ctxMap.containsKey(pk)) {
							ctxMap.put(pk, ShardingHinter.tryHint(oid));
						}
						paramsListMap.computeIfAbsent(pk, k -> new ArrayList<>()).add(psList.get(i));
					}

					// Groups run separately only when no current context already hints this table;
					// otherwise the existing hint governs and the whole batch runs once.
					if (!skipHint && !ctxMap.isEmpty() && (ShardingHintContext.get() == null
							|| !ShardingHintContext.get().isHintForTable(tableName))) {
						for (Map.Entry<Object, ShardingHintContext> entry : ctxMap.entrySet()) {
							ShardingHintContext ctx = entry.getValue();
							List<Object[]> paramsList = paramsListMap.get(entry.getKey());
							if (ctx != null) {
								// The context is set just for this group and closed in finally, so
								// it cannot carry over to the next group or outlive a failed
								// batch.
								ctx.set();
								try {
									DB.executeBatch(dbRoute, sql, paramsList);
								} finally {
									ctx.close();
								}
							} else {
								DB.executeBatch(dbRoute, sql, paramsList);
							}
						}
					} else {
						DB.executeBatch(dbRoute, sql, psList);

					}
				} else {
					ShardingHintContext ctx = ShardingHintContext.get();
					// For a main table, an active non-barrier context is replaced for the duration
					// of the batch by a newly created barrier context, which is closed afterwards.
					if (ctx != null && !ctx.isBarrier()) {
						ctx = ShardingHintContext.createBarrierAndSet();
						try {
							DB.executeBatch(dbRoute, sql, psList);
						} finally {
							ctx.close();
						}
					} else {
						DB.executeBatch(dbRoute, sql, psList);

					}
				}

			} else {
				DB.executeBatch(dbRoute, sql, psList);
			}
		} catch (Throwable e) {
			error = e;
			// Recording the error lets the finally block tell a failed insert from a successful
			// one.
			throw e;
		} finally {
			if (dtsContext != null) {
				if (error != null) {
					try {
						dtsContext.close();
					} catch (Throwable closeError) {
						// Attaching the close failure as suppressed keeps the insert's own
						// exception as the one that propagates.
						error.addSuppressed(closeError);
					}
				} else {
					dtsContext.close();
				}
			}
		}
		// DTS 账套同步处理
		if (DtsAccountPower.isAccountDtsEnable() && DataSyncAgent.checkTable(tableName)) {
			// Table metadata comes from the first column, which again needs a non-empty columns
			// array.
			DbMetadataTable table = columns[0].getTable();
			boolean isLocal = table.isLocale();
			IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
			String entityNumber = det.getName();
			String pk = det.getPrimaryKey().getAlias();
			String mainPkName = det.getPrimaryKey().getName();
			String parentPk = null;
			// For a locale table under a parent entity, the parent's name and key are reported,
			// and the parent-relation child column is passed as parentPk.
			if (isLocal && det.getParent() != null) {
				entityNumber = det.getParent().getName();
				mainPkName = det.getParent().getPrimaryKey().getName();
				parentPk = table.getParentRelation().getChildColumn().getName();
			}
			InsertDataSyncValue value = new InsertDataSyncValue(tableName, entityNumber, isLocal);
			value.setColumnsLs(columns, pk, parentPk);
			value.setRows(rows);
			value.setMainPKName(mainPkName);
			value.setCount(rows.size());

			DataSyncAgent.get().send(dbRoute, OperationType.INSERT, value);
		}
		// Reports the number of rows submitted, not counts returned by the driver.
		return rows.size();
	}

	@Override
	public int getLevel() {
		return level;
	}
}
