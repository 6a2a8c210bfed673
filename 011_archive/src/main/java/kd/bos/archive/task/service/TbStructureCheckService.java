/*
 * Brings the archive database's copy of each configured table in line with its source table. For
 * each ArchiveConfig, doArchive creates the logical table on the archive route when it is absent.
 * Otherwise it compares the two column lists by case-insensitive name, adds the columns the
 * archive lacks and only logs the extra ones. When the index flag is set, checkIndexSame also
 * compares primary keys and secondary indexes, and drops and re-adds those that differ. Both
 * routes are read from the inherited configuration and shared by every method.
 */
package kd.bos.archive.task.service;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.IndexColumnString;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.Configuration;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

public class TbStructureCheckService extends TaskServiceAbst {

	private final DBRoute route = configuration.getRoute(); // 源数据库
	private final DBRoute archiveRoute = configuration.getArchiveRoute(); // 归档数据库

	public TbStructureCheckService(ArchiveTaskEntity taskEntity, Configuration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK, configuration);
	}

	@Override
	public boolean doArchive() throws Exception {

		boolean isCheckIndex = false;

		if (configuration.isXdb()) {
			DBType dbType = DB.getDBType(route);
			if (dbType != DBType.MySQL) {
				isCheckIndex = false;
			}
		}

		for (ArchiveConfig archiveConfig : configuration.getConfigs()) {
			String oriTable = archiveConfig.getTable();
			String logicTable = archiveConfig.getLogicTable();
			// A missing archive table is built from the source table, so the column and index
			// checks are skipped for it by the continue below.
			boolean isExist = TableManager.get().existTable(archiveRoute, logicTable);
			if (!isExist) {
				TableManager.get().createCrossTable(route, archiveRoute, oriTable, logicTable,
						configuration.getConfigEntity().getLogicSuffix());
				continue;
			}

			// 检查字段是否一致
			checkCloumnSame(oriTable, logicTable);

			if (isCheckIndex) {
				// 索引检查
				checkIndexSame(oriTable, logicTable);
			}
		}

		return false;
	}

	/**
	 * 字段结构检查
	 * 
	 * @param oriTable
	 * @param logicTable
	 * @throws SQLException
	 */
	private void checkCloumnSame(String oriTable, String logicTable) throws SQLException {
		// Both column lists are read fresh on every call, so columns added by an earlier table in
		// the loop do not affect this one.
		List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
		List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
		// 找出缺少的字段
		List<Column> lackerColumn = findLackedColumn(oriColumns, archiColumns);
		// Each missing column is added separately, in source-table order.
		if (lackerColumn.size() > 0) {
			for (Column column : lackerColumn) {
				TableManager.get().addColumn(archiveRoute, logicTable, column);
			}
		}
		// 默认多余字段不做处理，只做日志记录
		List<Column> surplusColumn = findSurplusColumn(oriColumns, archiColumns);
		if (surplusColumn.size() > 0) {
			if (log.isInfoEnabled()) {
				try {
					log.warn(MessageFormat.format(
							"TbStructureCheckService checkCloumnSame archiveRoute:{0},oriTable,{1},surplusColumn:{2}",
							archiveRoute.getRouteKey(), oriTable, JSONUtils.toString(surplusColumn)));
				} catch (IOException e) {
					DisCardUtil.discard();
				}
			}
		}
	}

	/**
	 * Returns the source columns whose names match no archive column, ignoring case, by a nested
	 * scan. For example, source (FID, FNAME) against archive (fid) gives [FNAME]. An empty source
	 * list gives an empty result.
	 */
	private List<Column> findLackedColumn(List<Column> oriColumns, List<Column> archiColumns) {
		List<Column> lackerColumn = new ArrayList<>();
		for (Column outer : oriColumns) {
			boolean isLacked = true;
			for (Column inner : archiColumns) {
				if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
					isLacked = false;
					break;
				}
			}
			if (isLacked) {
				lackerColumn.add(outer);
			}
		}
		return lackerColumn;
	}
	
	/**
	 * Mirror of findLackedColumn: returns the archive columns whose names match no source column.
	 * For example, archive (fid, fold) against source (FID) gives [fold].
	 */
	private List<Column> findSurplusColumn(List<Column> oriColumns, List<Column> archiColumns) {
		List<Column> surplusColumn = new ArrayList<>();
		for (Column outer : archiColumns) {
			boolean isSurplus = true;
			for (Column inner : oriColumns) {
				if (inner.getColumnName().equalsIgnoreCase(outer.getColumnName())) {
					isSurplus = false;
					break;
				}
			}
			if (isSurplus) {
				surplusColumn.add(outer);
			}
		}
		return surplusColumn;
	}

	/**
	 * 索引结构检查 检查规则 1.主键是否有变化，有变化先删除归档的主键，添加新的主键 2.检查索引是否有删除
	 * 
	 * @param oriTable
	 * @param logicTable
	 * @throws SQLException
	 */
	private void checkIndexSame(String oriTable, String logicTable) throws SQLException {
		// The primary key counts as changed if the index names differ, the column counts differ,
		// or any column at the same position differs in name or sort direction. In that case the
		// archive key is dropped and rebuilt from the source key.
		PkInfo oriPkInfo = TableManager.get().getPkInfo(route, oriTable);
		PkInfo archiPkInfo = TableManager.get().getPkInfo(archiveRoute, logicTable);

		if (log.isInfoEnabled()) {
			try {
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriPkInfo:{2}",
						route.getRouteKey(), oriTable, JSONUtils.toString(oriPkInfo)));
				log.info(MessageFormat.format(
						"TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiPkInfo:{2}",
						archiveRoute.getRouteKey(), logicTable, JSONUtils.toString(archiPkInfo)));
			} catch (IOException e) {
				DisCardUtil.discard();
			}
		}

		boolean isPkModify = false; // 主键是否变更
		// 主键名称不一致
		if (!oriPkInfo.getIndexName().equalsIgnoreCase(archiPkInfo.getIndexName())) {
			isPkModify = true;
		}
		if (!isPkModify) {
			List<IndexColumnString> oriPkColumnList = oriPkInfo.getColumnNameList();
			List<IndexColumnString> archiPkColumnList = archiPkInfo.getColumnNameList();
			// A null column list is treated as size 0, so a null list and an empty list compare as
			// equal.
			int oriSize = null != oriPkColumnList ? oriPkColumnList.size() : 0;
			int archiSize = null != archiPkColumnList ? archiPkColumnList.size() : 0;

			if (oriSize != archiSize) {
				isPkModify = true;
			}
			if (!isPkModify && null != oriPkColumnList && null != archiPkColumnList) {
				int n = oriSize;
				IndexColumnString outerColumn, innerColumn;
				// Columns are compared by position, so the same columns in a different order count
				// as a change. For example, (fid, fseq) against (fseq, fid) sets isPkModify.
				for (int i = 0; i < n; i++) {
					outerColumn = oriPkColumnList.get(i);
					innerColumn = archiPkColumnList.get(i);
					// 获取升降排序是否有不一致
					if (outerColumn.isAsc() ^ innerColumn.isAsc()) {
						isPkModify = true;
						break;
					}
					if (!outerColumn.getColumn().equalsIgnoreCase(innerColumn.getColumn())) {
						isPkModify = true;
						break;
					}
				}
			}

		}

		if (isPkModify) {
			// The drop is attempted only when the archive table reports a primary key name, and
			// the create then runs in either case.
			if (null != archiPkInfo.getIndexName()) {
				TableManager.get().dropPkIndex(archiveRoute, logicTable, archiPkInfo.getIndexName());
			}
			TableManager.get().createPkIndex(archiveRoute, logicTable, oriPkInfo, -1L,
					configuration.getConfigEntity().getLogicSuffix());
		}

		List<IndexInfo> oriIndexs = TableManager.get().getIndexInfos(route, oriTable);
		List<IndexInfo> archiIndexs = TableManager.get().getIndexInfos(archiveRoute, logicTable);

		if (log.isInfoEnabled()) {
			try {
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriIndexs:{2}",
						route.getRouteKey(), oriTable, JSONUtils.toString(oriIndexs)));
				log.info(MessageFormat.format(
						"TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiIndexs:{2}",
						archiveRoute.getRouteKey(), logicTable, JSONUtils.toString(archiIndexs)));
			} catch (IOException e) {
				DisCardUtil.discard();
			}
		}

		// Shared output list: findDelIndex puts the source version of each changed index into it,
		// and findLackerIndex appends the source indexes that are missing from the archive.
		List<IndexInfo> modifyIndexs = new ArrayList<>(3);
		List<IndexInfo> delIndexs = findDelIndex(oriIndexs, archiIndexs, modifyIndexs);

		// The return value is not needed, because the method fills modifyIndexs in place.
		findLackerIndex(oriIndexs, archiIndexs, modifyIndexs);

		// Drops run before adds, so a changed index can be re-added under the same name it was
		// dropped under.
		if (delIndexs.size() > 0) {
			for (IndexInfo indexInfo : delIndexs) {
				// Indexes named like the source primary key are left out, because the key was
				// already handled above.
				if (indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
					continue;
				}
				TableManager.get().dropIndex(archiveRoute, logicTable, indexInfo.getIndexName());
			}
		}

		if (modifyIndexs.size() > 0) {
			for (IndexInfo indexInfo : modifyIndexs) {
				if (indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
					continue;
				}
				TableManager.get().addIndex(archiveRoute, logicTable, indexInfo);
			}
		}

	}

	/**
	 * 查找删除的索引
	 * 
	 * @param oriIndexs
	 * @param archiIndexs
	 * @param modifyIndex 变更的索引记录
	 * @return
	 */
	private List<IndexInfo> findDelIndex(List<IndexInfo> oriIndexs, List<IndexInfo> archiIndexs,
			List<IndexInfo> modifyIndex) {
		// For each archive index, finds the source index with the same name, ignoring case. A
		// mismatch in uniqueness, column count, or the name or direction of any column at the same
		// position puts the source index into modifyIndex and the archive index into the result.
		// Archive indexes with no same-name source index are also returned.
		List<IndexInfo> delIndex = new ArrayList<>();
		for (IndexInfo outer : archiIndexs) {
			boolean isSurplus = true;
			boolean idModify = false;

			for (IndexInfo inner : oriIndexs) {
				if (!inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
					continue;
				}
				isSurplus = false;
				if (outer.isUnique() ^ inner.isUnique()) { // 索引唯一性变更，也要重加索引
					idModify = true;
					modifyIndex.add(inner);
					break;
				}
				List<IndexColumnString> outerColumnList = outer.getColumnNameList();
				List<IndexColumnString> innerColumnList = inner.getColumnNameList();

				if (outerColumnList.size() != innerColumnList.size()) {
					idModify = true;
					modifyIndex.add(inner);
					break;
				}
				IndexColumnString outerColumn, innerColumn;
				for (int i = 0, n = outerColumnList.size(); i < n; i++) {
					outerColumn = outerColumnList.get(i);
					innerColumn = innerColumnList.get(i);
					if (outerColumn.isAsc() ^ innerColumn.isAsc()) { // 异或找不一致
						idModify = true;
						modifyIndex.add(inner);
						break;
					}
					if (!outerColumn.getColumn().equalsIgnoreCase(innerColumn.getColumn())) {
						idModify = true;
						modifyIndex.add(inner);
						break;
					}
				}
				// Only the first same-name source index is compared.
				break;
			}

			// The two flags never both hold: isSurplus is cleared whenever a same-name match is
			// found, so each archive index is added at most once.
			if (idModify) {
				delIndex.add(outer);
			}
			if (isSurplus) {
				delIndex.add(outer);
			}
		}
		return delIndex;
	}

	/**
	 * 缺少的索引
	 * 
	 * @param oriIndexs
	 * @param archiIndexs
	 * @param modifyIndexs
	 * @return
	 */
	private List<IndexInfo> findLackerIndex(List<IndexInfo> oriIndexs, List<IndexInfo> archiIndexs,
			List<IndexInfo> modifyIndexs) {
		// Appends every source index whose name, ignoring case, matches no archive index. Its
		// changed index never lands here, because its name still exists in the archive.
		for (IndexInfo outer : oriIndexs) {
			boolean isLacked = true;
			for (IndexInfo inner : archiIndexs) {
				if (inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
					isLacked = false;
					break;
				}
			}
			if (isLacked) {
				modifyIndexs.add(outer);
			}
		}
		return modifyIndexs;
	}
}
