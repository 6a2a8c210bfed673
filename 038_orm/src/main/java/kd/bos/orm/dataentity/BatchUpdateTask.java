/*
 * Updates a batch of rows by primary key, reusing the inherited table, columns, rows and route. It
 * builds one UPDATE that sets every column and matches on the key column. Each row's parameters
 * are followed by the id at the same index. The whole batch runs under one hint derived from all
 * save rows, with the same DTS-context handling as the insert. For sync-enabled tables it then
 * sends an update message; for locale child tables it also copies each save row's locale value
 * into the rows and collects parent ids.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.xdb.hint.ShardingHintContext;

public class BatchUpdateTask extends BatchInsertTask {

	private DbMetadataColumn primaryKey;
	/**
	 * Index-aligned with rows; ids.get(j) is the key value for rows.get(j).
	 */
	private List<Object> ids;
	/**
	 * Also index-aligned with rows; the locale sync step reads saveRows.get(ind) for
	 * rows.get(ind).
	 */
	private List<ISaveMetaRow> saveRows;

	public BatchUpdateTask(DBRoute dbRoute, String tableNameWithGroup, DbMetadataColumn[] columns, List<Object[]> rows,
			List<IColumnValuePair> oids, DbMetadataColumn primaryKey, List<Object> ids, List<ISaveMetaRow> saveRows,
			int level) {
		super(dbRoute, tableNameWithGroup, columns, level, rows, oids);
		this.primaryKey = primaryKey;
		this.ids = ids;
		this.saveRows = saveRows;
	}

	@Override
	public int execute() {
		// 设置col=?, col2=?
		StringBuilder fields = new StringBuilder();
		for (DbMetadataColumn column : this.columns) {
			fields.append(column.getName()).append('=').append(column.getPlaceholder()).append(',');
		}
		fields.deleteCharAt(fields.length() - 1);
		String sql = "UPDATE " + tableName + " SET " + fields + " WHERE " + primaryKey.getName() + "=?";
		List<Object[]> listParas = new ArrayList<>(rows.size());

		int j = 0;
		for (Object[] row : rows) {

			List<SqlParameter> sqlPsList = new ArrayList<>(columns.length + 1);
			for (DbMetadataColumn column : columns) {
				column.addSqlParameter(sqlPsList, row);
			}
			// add primary key
			sqlPsList.add(new SqlParameter(primaryKey.getName(), primaryKey.getDbType(), ids.get(j)));
			listParas.add(sqlPsList.toArray());
			j++;
		}

		DtsThreadContext dtsContext = DtsThreadContext.create();
		Throwable error = null;
		try {
			// One context covers the whole batch; a null result means the batch runs without a
			// hint.
			ShardingHintContext ctx = ShardingHinter.tryHint(tableName,saveRows.toArray(new ISaveMetaRow[saveRows.size()]));
			if (ctx != null) {
				ctx.set();
				try {
					DB.executeBatch(dbRoute,"/*ORM*/ " + sql, listParas);
				} finally {
					ctx.close();
				}
			} else {
				DB.executeBatch(dbRoute, "/*ORM*/ " + sql, listParas);
			}

		} catch (Throwable e) {
			error = e;
			// As in the insert, recording the error lets a close failure be added as suppressed
			// rather than replacing it.
			throw e;
		} finally {
			if (dtsContext != null) {
				if (error != null) {
					try {
						dtsContext.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					dtsContext.close();
				}
			}
		}
		// DTS 账套同步处理
		if (DtsAccountPower.isAccountDtsEnable() && DataSyncAgent.checkTable(tableName)) {
			DbMetadataTable table = columns[0].getTable();
			boolean isLocal = table.isLocale();
			IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
			String entityNumber = det.getName();
			String pk = det.getPrimaryKey().getAlias();
			String mainPkName = det.getPrimaryKey().getName();
			if (isLocal && det.getParent() != null) {
				entityNumber = det.getParent().getName();
				mainPkName = det.getParent().getPrimaryKey().getName();
			}
			UpdateDataSyncValue value = new UpdateDataSyncValue(tableName, entityNumber, isLocal);
			// Unlike the insert, no key names are passed here; the row key is supplied separately
			// through setTablePkField and setTablePkFieldStr.
			value.setColumnsLs(columns);
			value.setRows(rows);
			value.setTableOids(ids);
			value.setTablePkField(primaryKey);
			value.setTablePkFieldStr(pk);
			value.setMainPKName(mainPkName);
			value.setCount(rows.size());
			// 多语
			if (isLocal && det.getParent() != null) {
				DbMetadataColumn entityPKColumn = table.getParentRelation().getChildColumn();
				String parentPk = entityPKColumn.getName();
				DbMetadataColumn localCol = saveRows.get(0).getLocale().getColumn();
				List<Object> pids = new ArrayList<>(rows.size());
				for (int ind = 0; ind < rows.size(); ind++) {
					Object[] row = rows.get(ind);
					row[localCol.getColumnIndex()] = saveRows.get(ind).getLocale().getValue();
					pids.add(saveRows.get(ind).getParentOid().getValue());
				}
				value.addColumn(localCol);
				value.setEntityPkFieldStr(parentPk);
				value.setEntityOids(pids);
				value.setEntityPkField(entityPKColumn);
				// Count is reset to the number of parent ids, which equals the row count.
				value.setCount(pids.size());
			}
			DataSyncAgent.get().send(dbRoute, OperationType.UPDATE, value);
		}
		return rows.size();
	}

	@Override
	public int getLevel() {
		// Always 0, whatever level was passed to the constructor.
		return 0;
	}
}
