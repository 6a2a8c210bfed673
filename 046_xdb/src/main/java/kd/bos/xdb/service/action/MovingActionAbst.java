/*
 * Base for the steps that move sharded data. It keeps the task and its entity number, and gives
 * subclasses keyset-paged primary key reads on a table. It can split a key list into fixed-size
 * ranges, pick the temp-table key type from the entity's primary key type, and group sharding
 * configs under their parent table. Page sizes come from system properties when the class loads.
 */
package kd.bos.xdb.service.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.orm.ORM;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public abstract class MovingActionAbst {

	/**
	 * Read once from system properties, with defaults of 100000, 10000 and 500. A value that is
	 * not an integer makes parseInt throw while the class is being initialised.
	 */
	public static final int PAGE_SIZE = Integer
	        .parseInt(System.getProperty("xdb.manager.query.pagesize", "100000"));

	// insert表的pagesize
	public static final int INSERT_PAGE_SIZE = Integer
	        .parseInt(System.getProperty("xdb.manager.insert.pagesize", "10000"));

	// delete表的pagesize
	public static final int DELETE_PAGE_SIZE = Integer
	        .parseInt(System.getProperty("xdb.manager.delete.pagesize", "500"));


	protected ShardTaskEntity taskEntity;
	protected String entitynumber;

	public static class MovingRange {
		// 起始id
		public Object fromPK;
		// 结束id
		public Object toPK;
		// ids
		public List<Object> pks;
		// 分表列值
		public List<Object[]> segValuesList;
		// ids size，包括起始id
		public int size;
	}

	/**
	 * One row: its primary key and the values of its shard columns.
	 */
	public static class MovingRow {
		public Object pk;
		public Object[] segValues;
	}

	public MovingActionAbst(ShardTaskEntity taskEntity) {
		this.entitynumber = taskEntity.getEntitynumber();
		this.taskEntity = taskEntity;
	}

	/**
	 * 判断PK是否存在
	 */
	protected boolean existsPK(DBRoute route, String tableName, String pkField, Object pkValue) {
		String sql = "select 1 from " + tableName + " where " + pkField + "=?";
		sql = ActionUtil.wrapSQL(sql, true, true);
		// True when at least one row has the given key value.
		return DB.query(route, sql, new Object[] { pkValue }, ResultSet::next);
	}

	/**
	 * 按照pageSize查询ID范围
	 * 
	 * @param tableName
	 *            数据表名
	 * @param pkField
	 *            主键
	 * @param fromPK
	 *            为空表示从最小ID开始
	 * @param route
	 *            路由
	 */
	@SuppressWarnings("unchecked")
	protected MovingRange queryPageRangePK(String tableName, String pkField, Object fromPK,
	        DBRoute route) {
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(PAGE_SIZE).append(" ").append(pkField).append(" from ")
		        .append(tableName);
		Object[] params = null;
		if (fromPK != null) {
			params = new Object[] { fromPK };
			sql.append(" where ").append(pkField).append(">?");
		}
		sql.append(" order by ").append(pkField);

		String s = ActionUtil.wrapSQL(sql.toString(), false, true);

		return DB.query(route, s, params, rs -> {
			// The rows are read from the internal result set taken from the KD wrapper.
			rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
			MovingRange range = new MovingRange();
			range.pks = new ArrayList<>(PAGE_SIZE);
			int size = 0;
			if (rs.next()) {//first
				range.fromPK = rs.getObject(1);
				range.pks.add(range.fromPK);
				size++;
			}
			Object last = range.fromPK;
			while (rs.next()) {
				Object pk = rs.getObject(1);
				last = pk;
				range.pks.add(pk);
				size++;
			}
			range.toPK = last;
			range.size = size;

			return range;
		});
	}

	/**
	 * 将主键id按照pageSize进行分页处理
	 */
	protected List<MovingRange> splitRange(List<Object> pks, int pageSize) {
		List<MovingRange> ranges = new ArrayList<MovingRange>(pageSize);
		if (pks.size() <= pageSize) {//数量不足时 直接取出
			MovingRange range = new MovingRange();
			range.fromPK = pks.get(0);
			range.toPK = pks.get(pks.size() - 1);
			range.pks = pks;
			range.size = pks.size();
			ranges.add(range);
		} else {
			int total = pks.size();
			int i = 0;
			int toIndex;
			do {
				int fromIndex = i;
				i += pageSize;
				toIndex = Math.min(i, total) - 1;

				MovingRange range = new MovingRange();
				range.fromPK = pks.get(fromIndex);
				range.toPK = pks.get(toIndex);
				range.pks = pks.subList(fromIndex, toIndex + 1);
				range.size = toIndex - fromIndex + 1;
				ranges.add(range);
			} while (toIndex != total - 1);
		}
		return ranges;
	}

	/**
	 * Any primary key whose property type is not String, for example an int, maps to pk_long.
	 */
	protected PkTypeEnum getPkTypeEnum() {
		// 根据entitynumber返回pktemptable表的pktype
		ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
		PkTypeEnum type = null;
		if (property.getPropertyType() == String.class) {
			type = PkTypeEnum.pk_string;
		} else {
			type = PkTypeEnum.pk_long;
		}
		return type;
	}

	protected PKTempTableType getPKTempTableTypeEnum() {
		// 根据entitynumber返回pktemptable表的pktype
		PkTypeEnum pkTypeEnum = getPkTypeEnum();
		if (pkTypeEnum == PkTypeEnum.pk_string) {
			return PKTempTableType.PK_BIGSTRING;
		}
		return PKTempTableType.PK_LONG;
	}

	protected String getProgressType() {
		// The string is built from the task type and the task node joined by '#', and identifies
		// this step's progress.
		return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
	}

	/**
	 * Language, group and lk child configs are filed under their parent config. Every other config
	 * is filed under itself, so each key collects a main table with its children. The order within
	 * a key follows the input list.
	 */
	public static Multimap<ShardingConfig, ShardingConfig> getGroupConfigs(
	        List<ShardingConfig> shardingConfigs) {
		Multimap<ShardingConfig, ShardingConfig> multimap = ArrayListMultimap.create();
		for (ShardingConfig sc : shardingConfigs) {
			if (ShardConfigEntity.isLangOrGroupTableShardingDBConfig(sc)
			        || ShardConfigEntity.isLkTableShardingDBConfig(sc)) {
				multimap.put(((ChildrenTableConfig) sc).getParent(), sc);
			} else {
				multimap.put(sc, sc);
			}
		}
		return multimap;
	}
}
