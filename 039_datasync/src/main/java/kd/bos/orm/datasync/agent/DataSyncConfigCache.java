/*
 * Keeps one data-sync configuration cache per account: enabled config rows from
 * t_dts_datasyncconfig are grouped by entity number, and each synced entity's table names are
 * mapped back to that entity. A marker key in a shared local memory cache shows whether this
 * account's config is loaded. When the marker is missing, getConfig reloads it through initConfig.
 * For each entity the load also resolves table names through getTableNamesByEntityNumber, which
 * combines default tables and relation tables. Default tables come from stored config type "1", or
 * are derived from entity metadata and then inserted. Relation tables come from config type "0".
 * Callers force a reload on the next access by clearing the marker with removeCache.
 */
package kd.bos.orm.datasync.agent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DataSyncConfigItem;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.orm.datasync.DtsPower;

public class DataSyncConfigCache {

	/**
	 * Shared by every account instance; each instance stores only its own marker key in it, so
	 * expiry or removal affects one account at a time.
	 */
	private static LocalMemoryCache cache;

	private static Log logger = LogFactory.getLog(DataSyncConfigCache.class);

	/**
	 * Keyed by account id; entries are only added, never replaced, so an account keeps the same
	 * instance for the life of the class.
	 */
	private static Map<String, DataSyncConfigCache> instances = new ConcurrentHashMap<>(2);

	/**
	 * Maps entity number to its config items; volatile so that readers see the whole replacement
	 * map once initConfig swaps it in.
	 */
	private volatile Map<String, List<DataSyncConfigItem>> dataSyncConfigMap = new ConcurrentHashMap<String, List<DataSyncConfigItem>>(16);

	/**
	 * Per-account marker key, so accounts sharing the one local cache do not mark each other as
	 * loaded.
	 */
	private final String hasInitConfig;

	private String accountId;

	/**
	 * Keys are lower-cased table names, written by initConfig for each entity that has an enabled
	 * config.
	 */
	private ConcurrentHashMap<String, String> tableNameMap = new ConcurrentHashMap<>(8); // 表名与实体编码映射缓存

	/**
	 * Filled per entity by reloadRelationTableConfig with rows of config type "0".
	 */
	private ConcurrentHashMap<String, Set<TableInfo>> relationTablesMap = new ConcurrentHashMap<>(8); // 关联表

	/**
	 * Filled lazily per entity by getEntityTableInfos and then kept for the life of the instance.
	 */
	private ConcurrentHashMap<String, Set<TableInfo>> defaultRelationTablesMap = new ConcurrentHashMap<>(8); // 默认关联表

	static {
		try {
			// The timeout and time-to-live settings govern how long a marker survives, and so how
			// often a running account reloads its config.
			CacheConfigInfo cc = new CacheConfigInfo();
			cc.setMaxItemSize(5000);
			cc.setTimeout(300);
			cc.setTimeToLive(true);
			cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("bos", "dts", cc);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private DataSyncConfigCache() {
		hasInitConfig = "hasInitConfig";
	}

	private DataSyncConfigCache(String accountId) {
		this.accountId = accountId;
		this.hasInitConfig = "hasInitConfig" + accountId;
	}

	/**
	 * computeIfAbsent makes concurrent first callers for the same account share one instance.
	 */
	public static DataSyncConfigCache get() {
		String accountId = RequestContext.get().getAccountId();
		return instances.computeIfAbsent(accountId, (key -> new DataSyncConfigCache(key)));
	}

	/***
	 * 初始化配置数据
	 */
	public void initConfig() {
		// Rows that are disabled, or whose status is not prepare, working or suspend, are never
		// loaded and so look the same as entities with no config.
		final String sql = "select fid,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,"
		        + "fstatus,ftables,fbusinesstype from t_dts_datasyncconfig "
		        + "where fenable='1' "
		        + " and fstatus in ('prepare','working','suspend')";
		// Built apart from the live map and swapped in only after the query succeeds, so readers
		// never see a half-filled map, and a failed load leaves the previous map in place.
		final Map<String, List<DataSyncConfigItem>> newConfigMap = new ConcurrentHashMap<String, List<DataSyncConfigItem>>(16);
		// The query runs inside a new transaction, and both resources are closed when the block
		// ends.
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();
				TXHandle txHandle = TX.requiresNew()) {
			DB.query(DBRoute.basedata, sql, new Object[0], new ResultSetHandler<Map<String, DataSyncConfigItem>>() {
				@Override
				public Map<String, DataSyncConfigItem> handle(ResultSet rs) throws Exception {
					try {
						DataSyncConfigItem configItem = null;
						Map<String, Boolean> businessTypeEnableMap = new HashMap<>(4);
						while (rs.next()) {
							String bussinesstype = rs.getString("fbusinesstype");
							// Remembers the result per business type for this load, so DtsPower is
							// asked, and the warning logged, once per distinct type; rows whose
							// type is disabled are skipped entirely.
							boolean isBusinessTypeEnable = businessTypeEnableMap.computeIfAbsent(bussinesstype, key -> {
								boolean bussinessEnable = DtsPower.isBusinessTypeEnable(bussinesstype);
								if (!bussinessEnable) {
									logger.warn("dts businesstype disabled: " + bussinesstype);
								}
								return bussinessEnable;
							});
							if (!isBusinessTypeEnable) {
								continue;
							}
							configItem = new DataSyncConfigItem();
							DestinationTransRule rule = new DestinationTransRule();
							configItem.setDestinationRule(rule);
							configItem.setId(rs.getLong("fid"));
							configItem.setEntityNumber(rs.getString("fentitynumber"));
							configItem.setEntityfields(rs.getString("fentityfields"));
							rule.setType(DestinationType.getType(rs.getString("fdestinationtype")));
							rule.setRegion(getRegion(rs.getString("fregion")));
							rule.setMappingrule(rs.getString("fmappingrule"));
							rule.setBusinessType(bussinesstype);
							configItem.setStatus(rs.getString("fstatus"));
							String entityNumber = configItem.getEntityNumber();
							// The first row for an entity creates its list and registers its table
							// names; later rows only append. For example, two rows for one entity
							// give a list of two items and a single table lookup.
							List<DataSyncConfigItem> ls = newConfigMap.get(entityNumber);
							if (ls == null) {
								ls = new ArrayList<DataSyncConfigItem>(2);
								newConfigMap.put(entityNumber, ls);
								Set<String> tableNames = getTableNamesByEntityNumber(entityNumber);
								for (String tableName : tableNames) {
									tableNameMap.put(tableName.toLowerCase(), entityNumber);
								}
							}
							ls.add(configItem);
						}
						return null;
					} catch (SQLException e) {
						throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
					}
				}

				// Normalises a comma-separated region list by trimming and dropping blanks: " a,
				// ,b " becomes "a,b"; null stays null and an all-blank value becomes an empty
				// string.
				private String getRegion(String region) {
					if (region == null) {
						return null;
					}
					String[] details = region.split(",");
					List<String> detailSet = new ArrayList<>();
					for (String detail : details) {
						if (detail.trim().length() > 0) {
							detailSet.add(detail.trim());
						}
					}
					return detailSet.stream().collect(Collectors.joining(","));
				}
			});
			// The marker is set only after a successful swap; on an exception it stays unset, the
			// error is logged rather than thrown, and the next getConfig tries again.
			dataSyncConfigMap = newConfigMap;
			cache.put(hasInitConfig, hasInitConfig);
		} catch (Exception ex) {
			final String msg = String.format("dtserror:%s;  sql:%s", ex.getMessage(), sql);
			logger.error(msg, ex);
		}
	}

	private List<DataSyncConfigItem> getConfig(String entityNumber) {
		// Loading uses a double-checked lock on a marker in the shared local cache. That marker
		// expires after the configured timeout of 300, so the next call after expiry reloads every
		// config for this account into a new map.
		if (!cache.contains(hasInitConfig)) {
			synchronized (this) {
				if (!cache.contains(hasInitConfig)) {
					// During an upgrade the marker is set without loading, so calls skip the
					// database until the marker expires and read whatever map is already there,
					// which is empty before the first load.
					if (UpgraderStatus.status.isUpgradering()) {
						cache.put(hasInitConfig, hasInitConfig);
					} else {
						// Only the config map is replaced. The table-name map and both table-info
						// maps keep their entries across reloads.
						initConfig();
					}
				}
			}
		}
		return dataSyncConfigMap.get(entityNumber);
	}

	/***
	 * 清缓存
	 */
	public void removeCache() {
		// Only the marker is removed; the current map keeps serving getWorkingDestinationType
		// until the next getConfig reloads it.
		cache.remove(hasInitConfig);
	}

	/***
	 * 清缓存，实体编码不参与，清除全部配置
	 * 
	 * @param entityNumber 实体编码
	 */
	public void removeCache(String entityNumber) {
		cache.remove(hasInitConfig);
	}

	public DestinationTransRule[] getEntitySyncDestinationType(String entityNumber) {
		return getDestinationType(entityNumber, false);
	}

	/**
	 * Reads the map directly without triggering a load, so it returns an empty array until some
	 * other call has loaded this account's config.
	 */
	public DestinationTransRule[] getWorkingDestinationType(String entityNumber) {
		return getDestinationType(entityNumber, true);
	}

	/**
	 * Returns an empty array, never null, when the entity has no items; in working-only mode,
	 * items with any status other than working are dropped.
	 */
	private DestinationTransRule[] getDestinationType(String entityNumber, boolean isOnlyWorking) {
		List<DataSyncConfigItem> items;
		if (isOnlyWorking) {
			items = dataSyncConfigMap.get(entityNumber);
		} else {
			items = getConfig(entityNumber);
		}
		List<DestinationTransRule> dtype = new ArrayList<>();
		if (items != null && items.size() > 0) {
			items.forEach(item -> {
				DestinationTransRule rule = item.getDestinationRule();
				if (isOnlyWorking) {
					if (ConfigureItemStatus.working == item.getStatus()) {
						dtype.add(rule);
					}
				} else {
					dtype.add(rule);
				}
			});
		}
		return dtype.toArray(new DestinationTransRule[0]);
	}

	public DestinationTransRule[] getTransRuleByTableName(String tableName) {
		String entityNumber = getEntityNumberByTableName(tableName);
		if (entityNumber == null) {
			// Null means the table is not mapped to any configured entity, which callers can tell
			// apart from an entity that has no rules.
			return null;
		}
		return getEntitySyncDestinationType(entityNumber);
	}

	/**
	 * True when at least one rule of the table's entity targets BUSINESSDB; an unknown table gives
	 * false.
	 */
	public boolean isContainBDSyncRule(String tableName) {
		DestinationTransRule[] rules = getTransRuleByTableName(tableName);
		if (rules != null) {
			for (DestinationTransRule rule : rules) {
				if (rule.getType() == DestinationType.BUSINESSDB) {
					return true;
				}
			}
		}
		return false;
	}

	public String getEntityNumberByTableName(String tableName) {
		if (tableName == null) {
			return null;
		}
		if (!cache.contains(hasInitConfig)) {
			// Called only to trigger loading; the table name is passed as an entity key and the
			// returned list is ignored.
			getConfig(tableName);
		}
		// The name is lower-cased here, and the keys are lower-cased when stored.
		return tableNameMap.get(tableName.toLowerCase());
	}

	/**
	 * 获取指定实体全文检索同步配置的字段
	 * 没有配置则返回null
	 *
	 * @param entityName 实体类型
	 * @return 字段
	 */
	public String getFieldsByEntityName(String entityName) {
		if (entityName == null || "".equals(entityName)) {
			return null;
		}
		// The name is lower-cased before the lookup, so it matches only config entries stored
		// under lower-case entity numbers; the first FULLTEXT item in load order wins.
		List<DataSyncConfigItem> dataSyncConfigItems = getConfig(entityName.toLowerCase());
		if (dataSyncConfigItems != null && !dataSyncConfigItems.isEmpty()) {
			for (DataSyncConfigItem dataSyncConfigItem : dataSyncConfigItems) {
				if (DestinationType.FULLTEXT == dataSyncConfigItem.getDestinationRule().getType()) {
					return dataSyncConfigItem.getEntityfields();
				}
			}
		}
		return null;
	}

	/***
	 * 实体下的所有表
	 */
	public Set<String> getTableNamesByEntityNumber(String entityNumber) {
		// Default tables are added first and relation tables second; the set removes duplicates.
		// On any exception the error is logged and whatever names were collected so far are
		// returned.
		Set<String> tables = new HashSet<>(16);
		try {
			Set<TableInfo> tableInfos = getEntityTableInfos(entityNumber);
			for (TableInfo tableInfo : tableInfos) {
				tables.add(tableInfo.getTableName());
			}
			tableInfos = getRelationTableInfos(entityNumber);
			for (TableInfo tableInfo : tableInfos) {
				tables.add(tableInfo.getTableName());
			}
		} catch (Exception e) {
			ExceptionLogger.error(DataSyncConfigCache.class, String.format("dts getTableNamesByEntityNumber %s error", entityNumber), e);
		}
		return tables;
	}

	public Set<TableInfo> getEntityTableInfos(String entityNumber) {
		// The default table set is computed once per entity per instance, including any database
		// query and insert.
		return defaultRelationTablesMap.computeIfAbsent(entityNumber, key -> getDefaultTableInfos(entityNumber));
	}

	private Set<TableInfo> getDefaultTableInfos(String entityNumber) {
		// Stored defaults of type "1" take precedence; derivation from metadata runs only when
		// none are stored, and the derived set is then inserted so later loads read it back.
		Set<TableInfo> tableInfoSet = getRelationTableConfig(entityNumber, "1");
		if (tableInfoSet.isEmpty()) {
			DynamicObjectType entityType = DataCacheReader.get().getDataEntityType(entityNumber);
			Set<String> tables = new HashSet<String>();
			// Example: alias T_X gives "t_x"; a property with table group A adds "t_x_a"; any
			// multilingual text property adds "t_x_l"; an entry whose alias is T_Y with a property
			// in group B adds "t_y" and "t_y_b".
			String tableName = entityType.getAlias().toLowerCase();
			tables.add(tableName);
			AtomicBoolean hasMultiFiled = new AtomicBoolean(false);
			entityType.getProperties().forEach((property) -> {
				if (!(property instanceof DynamicCollectionProperty)) {
					try {
						// The property class is looked up by name; if that fails, the error is
						// wrapped in a KDException that aborts the derivation.
						if (Class.forName("kd.bos.entity.property.MuliLangTextProp").isAssignableFrom(property.getClass())) {
							hasMultiFiled.set(true);
						}
						String alias = property.getAlias();
						if (alias != null && alias.length() > 0) {
							String tableGroup = property.getTableGroup();
							if (tableGroup != null) {
								tables.add(tableName + "_" + tableGroup.toLowerCase());
							}
						}
					} catch (Exception e) {
						throw new KDException(e, BosErrorCode.findPropertyFailed, new Object[] { "MuliLangTextProp not found" });
					}
				} else {
					try {
						if (Class.forName("kd.bos.entity.property.EntryProp").isAssignableFrom(property.getClass())) {
							// Only entry properties with a non-null item alias contribute;
							// collection properties nested inside an entry are skipped.
							if (((DynamicCollectionProperty) property).getItemType().getAlias() != null) {
								DynamicCollectionProperty entry = ((DynamicCollectionProperty) property);
								String entryTableName = entry.getItemType().getAlias().toLowerCase();
								if (entryTableName.length() > 0) {
									tables.add(entryTableName);
								}
								entry.getItemType().getProperties().forEach((entryProperty) -> {
									String alias = entryProperty.getAlias();
									if (!(entryProperty instanceof DynamicCollectionProperty)) {
										if (alias != null && alias.length() > 0) {
											String tableGroup = entryProperty.getTableGroup();
											if (tableGroup != null) {
												tables.add(entryTableName + "_" + tableGroup.toLowerCase());
											}
										}
									}
								});
							}
						}
					} catch (Exception e) {
						throw new KDException(e, BosErrorCode.findPropertyFailed, new Object[] { "EntryProp not found" });
					}
				}
			});
			if (hasMultiFiled.get()) {
				tables.add(tableName + "_l");
			}
			// 主键字段
			String relationField = entityType.getPrimaryKey().getAlias().toLowerCase();
			for (String table : tables) {
				tableInfoSet.add(new TableInfo(table, relationField));
			}
			insertDefaultTablesConfig(entityNumber, tableInfoSet);
		}
		return tableInfoSet;
	}

	/**
	 * Searches default tables before relation tables, comparing names case-insensitively; returns
	 * null when neither set lists the table.
	 */
	public String getRelationField(String entityNumber, String tableName) {
		Set<TableInfo> tableInfos = getEntityTableInfos(entityNumber);
		for (TableInfo info : tableInfos) {
			if (info.getTableName().equalsIgnoreCase(tableName)) {
				return info.getRelationField();
			}
		}
		tableInfos = getRelationTableInfos(entityNumber);
		for (TableInfo info : tableInfos) {
			if (info.getTableName().equalsIgnoreCase(tableName)) {
				return info.getRelationField();
			}
		}
		return null;
	}

	public Set<TableInfo> getRelationTableInfos(String entityNumber) {
		// Loaded once per entity; callers that change the stored config can call
		// reloadRelationTableConfig to refresh it.
		if (!relationTablesMap.containsKey(entityNumber)) {
			reloadRelationTableConfig(entityNumber);
		}
		return relationTablesMap.get(entityNumber);
	}

	public void reloadRelationTableConfig(String entityNumber) {
		relationTablesMap.put(entityNumber, getRelationTableConfig(entityNumber, "0"));
	}

	/**
	 * True only when the table is among its entity's relation tables of type "0"; default tables
	 * do not count.
	 */
	public boolean isRelationtable(String tableName) {
		String entityNumber = getEntityNumberByTableName(tableName);
		if (entityNumber != null) {
			Set<TableInfo> tableInfos = getRelationTableInfos(entityNumber);
			for (TableInfo info : tableInfos) {
				if (info.getTableName().equalsIgnoreCase(tableName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a new set for every call, empty when no entry rows match the entity and config type.
	 */
	private Set<TableInfo> getRelationTableConfig(String entityNumber, String configType) {
		final String sql = "SELECT B.FRELATIONTABLE,B.FRELATIONFIELD FROM T_DTS_TABLE_CONFIG A JOIN T_DTS_TABLE_CONFIG_ENTRY B ON A.fid = B.fid "
				+ " WHERE A.FENTITYNUMBER = ? AND B.FCONFIGTYPE = ?";
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();
				TXHandle txHandle = TX.requiresNew()) {
			return DB.query(DBRoute.basedata, sql, new Object[] { entityNumber, configType }, new ResultSetHandler<Set<TableInfo>>() {
				@Override
				public Set<TableInfo> handle(ResultSet rs) throws Exception {
					Set<TableInfo> tempTableSet = new HashSet<>(5);
					while (rs.next()) {
						TableInfo info = new TableInfo();
						info.setTableName(rs.getString("FRELATIONTABLE"));
						info.setRelationField(rs.getString("FRELATIONFIELD"));
						tempTableSet.add(info);
					}
					return tempTableSet;
				}
			});
		}
	}

	/**
	 * Writes one header row and one entry row per table, all of type "1", in a new transaction.
	 * FSEQ counts from 1 in the set's iteration order; for example, three tables get 1, 2 and 3.
	 */
	private void insertDefaultTablesConfig(String entityNumber, Set<TableInfo> tableSet) {
		final String mainSql = "INSERT INTO T_DTS_TABLE_CONFIG(FID, FENTITYNUMBER) VALUES(?, ?)";
		final String entrySql = "INSERT INTO T_DTS_TABLE_CONFIG_ENTRY(FID, FENTRYID, FSEQ, FRELATIONTABLE, FRELATIONFIELD, FCONFIGTYPE) VALUES(?, ?, ?, ?, ?, ?)";
		long mainId = DB.genGlobalLongId();
		try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();
				TXHandle txHandle = TX.requiresNew()) {
			DB.execute(DBRoute.basedata, mainSql, new Object[] { mainId, entityNumber });
			long[] entryIds = DB.genGlobalLongIds(tableSet.size());
			List<Object[]> paramsList = new ArrayList<>(tableSet.size());
			int index = 0;
			for (TableInfo tableInfo : tableSet) {
				paramsList.add(new Object[] { mainId, entryIds[index], (index + 1), tableInfo.getTableName(), tableInfo.getRelationField(),
						"1" });
				index++;
			}
			DB.executeBatch(DBRoute.basedata, entrySql, paramsList);
		}
	}

}
