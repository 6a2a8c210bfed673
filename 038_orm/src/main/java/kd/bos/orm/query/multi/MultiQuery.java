/*
 * Runs a query over a business entity that the builder may split into several single queries, and
 * derives row metadata, counts and aggregates from it. create packs the arguments into a
 * MultiQueryParameter and lets MultiQueryBuilder produce the instance. query passes the single
 * queries to QueryOptimizater, records whether the root query used top, and reselects the columns
 * into the caller's order. Counts and aggregates use a direct SQL shortcut when there is one
 * query. Otherwise, or when counting with a positive top, they run the full query and count or
 * fold its rows in memory. queryWithTop is set only inside query, so isQueryWithTop reflects the
 * most recent call to query.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.optimize.QueryOptimizater;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeVisitor;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 统一抽象业务对象查询接口
 *
 */
public class MultiQuery {

    /** 包含所有单独的查询对象 **/
	private final SingleQuery[] queries;
	/** 所有要选择的字段 **/
	private final PropertyField[] selectFields;
	/** ORM优化 **/
	private final ORMOptimization optimization;
	/** 执行上下文 **/
	private final QContext allCtx;
	/** 查询顶层是否带top***/
	private boolean queryWithTop;
	
	public static MultiQuery create(DBRoute dbRoute, IDataEntityType entityType, String selectFields, 
			boolean shouldSelectPK, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys,
			int top, int start, int limit, Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint,
			ORMOptimization optimization, Distinctable distinctable) {
		
		MultiQueryParameter mp = new MultiQueryParameter(dbRoute, entityType, selectFields, shouldSelectPK, 
				filters, groupBys, havings, orderBys, top, start, limit, entityTypeCache, ormHint, optimization,
				distinctable);
		return new MultiQueryBuilder(mp).build();
	}

	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, ORMOptimization optimization, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}

	public SingleQuery[] getQueries() {
		return queries;
	}
	
	public boolean isQueryWithTop() {
		return queryWithTop;
	}

	/**
	 * 生成查询结果的全选时候的表的结构
	 * 
	 * @return 返回表的结果
	 */
	public RowMeta genRowMeta() {
		// Complex properties are typed by their primary key. Fields with no property type get the
		// unknown type instead of failing, so the meta always has one field per select field.
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (dp instanceof IComplexProperty) {
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			DataType dt = dp == null ? DateType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			fs[i++] = new Field(name, dt);
		}
		return new RowMeta(fs);
	}

	/**
	 * 查询结果集大小
	 * 
	 * @param algoKey
	 *            算法标识
	 * @param customSelectFields
	 *            是否有自定义字段
	 * @param top
	 *            top值
	 * @return 返回结果集大小
	 */
	public int queryForCount(String algoKey, boolean customSelectFields, int top) {
		// A positive top skips every SQL shortcut below: the full query runs and its rows are
		// counted after distinct.
		if (top > 0) {
			return getCount0(algoKey);
		}

		if (queries.length == 1) {
			if (customSelectFields) {
				SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
				// Custom selects are wrapped as derived table C, so the count sees the same rows
				// the select would return, including its own distinct or grouping.
				String sql = "select count(1) c from(" + qp.getSql() + ") C";
				DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams());
				try {
					return ds.iterator().next().getInteger(0);
				} finally {
					if (ds != null) {
						ds.close();
					}
				}
			} else {
				// When no two select fields share a path prefix, a count-specific rebuild of the
				// query is used. Otherwise the query's rows are counted as they come.
				if (allLevelSingle(queries[0])) {
					return getCountForAllLevelSingle(algoKey);
				} else {
					SingleQuery query = queries[0];
					// 如果在Filter中有子查询表达式，需要对Query重新生成。
					if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
						query = QueryUtils.rebuildQuery(algoKey,query);
					}
					return getCountSingle(query, algoKey);
				}
			}
		} else {
			return getCount0(algoKey);
		}
	}

	/**
	 * Picks the count expression. A single select that is the primary key of a root entity, in a
	 * query over one object, gives "count(p) c". A single field named "0" with alias c gives
	 * "count(1) c". Any other single field gives "count(distinct alias) c". With no fields it is
	 * "count(1) c". Several fields give a plain column list, for example "id,name", and the caller
	 * then counts rows instead of reading a value.
	 */
	private String getCountSelectField(SingleQuery query) {
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0) {
			if (selectFields.length == 1 && query.getQueryObjectCount() == 1) {
				PropertySegExpress pei = selectFields[0].getPropertySegExpress();
				if (pei != null && pei.isProperty()) {
					IDataEntityType entityType = selectFields[0].getEntityType();
					String p = selectFields[0].getPropertyItem().getPropertyName();
					if (entityType.getParent() == null && entityType.getPrimaryKey().getName().equalsIgnoreCase(p)) {
						return "count(" + p + ") c";
					}
				}
			}
			if (selectFields.length == 1) {
				PropertyField selectField = selectFields[0];
				String name = selectField.getName();
				String alias = selectField.getAlias();
				if ("0".equals(name) && "c".equalsIgnoreCase(alias))
					return "count(1) c";
				return "count(distinct " + selectField.getAlias() + ") c";
			} else {
				StringBuilder countField = new StringBuilder();
				for (int i = 0; i < selectFields.length; i++) {
					countField.append(selectFields[i].getAlias());
					if (i < selectFields.length - 1) {
						countField.append(",");
					}
				}
				return countField.toString();
			}
		}
		return "count(1) c";
	}

	/**
	 * Returns false as soon as two aliases share the text before their last dot; aliases without a
	 * dot all share the key "root". Example: "entry.qty" and "entry.price" both map to "entry",
	 * giving false, while "id" and "entry.qty" give true. A null or empty select list gives true.
	 */
	private boolean allLevelSingle(SingleQuery query) {
		Map<String, Integer> map = new HashMap<>();
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0) {
			for (PropertyField field : selectFields) {
				String alias = field.getAlias();
				int index = alias.lastIndexOf(".");
				if (index > 0) {
					String prefix = alias.substring(0, index);
					Integer c = map.get(prefix);
					if (c != null) {
						return false;
					} else {
						map.put(prefix, 1);
					}
				} else {
					Integer c = map.get("root");
					if (c != null) {
						return false;
					} else {
						map.put("root", 1);
					}
				}
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * 所有字段的聚合查询。
	 * 
	 * @param algoKey
	 *            算法标识
	 * @param aggregateFuncs
	 *            聚合方式
	 * @return 返回聚合结果
	 */
	@SuppressWarnings("resource")
	public Object[] queryForAggregate(String algoKey, AggregateFuncs aggregateFuncs) {
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		int len = funcs.length;
		Object[] result;
		if (queries.length == 1) {
			result = new Object[len];
			StringBuilder sql = new StringBuilder(128);
			sql.append("SELECT ");
			// Builds one aggregate call per function over its alias, e.g. "SELECT
			// sum(a),count(b)".
			for (int i = 0; i < len; i++) {
				if (i > 0) {
					sql.append(',');
				}

				sql.append(funcs[i]).append('(').append(aliasFields[i]).append(')');
			}
			SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
			SingleQuery query = null;
			// 如果在Filter中有子查询表达式，需要对Query重新生成。
			if(QueryUtils.containsExists(queries[0].getGenQueryParameterWhereQFilter())) {
				query = queries[0].optResetFilter(queries[0].getGenQueryParameterWhereQFilter());
				qp = query.getQueryParameter();
			}
			// 如果在Filter中有子查询表达式，需要对Query重新生成。
			if (!CollectionUtils.isEmpty(queries[0].getSubQueryNodes())) {
				if(query == null) {
					query = queries[0];
				}
				query = QueryUtils.rebuildQuery(algoKey,query);
				qp = query.getQueryParameter();
			}

			String innerSql = qp.getSql().trim();
			// The inner select is forced to DISTINCT so rows repeated by joins are aggregated
			// once; "SELECT x ..." becomes "SELECT DISTINCT x ...".
			if (!innerSql.toUpperCase().startsWith("SELECT DISTINCT")) {
				innerSql = "SELECT DISTINCT " + innerSql.substring("SELECT".length());
			}
			sql.append(" FROM (").append(innerSql).append(") C");
			Object[] params = qp.getParams();
			DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql.toString(), params );
			try {
				// Only the first row is read: aggregates with no GROUP BY return one row, holding
				// one value per function in the order of funcs.
				Row row = ds.iterator().next();
				for (int i = 0; i < len; i++) {
					result[i] = row.get(i);
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		} else {
			// With several single queries there is no single SQL to wrap, so the merged result is
			// aggregated in memory.
			DataSet ds = query(algoKey);
			try {
				result = aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields,
						ds);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		return result;
	}

	/**
	 * 多标段统一查询
	 * 
	 * @param algoKey
	 *            算法标识
	 * @return 返回查询集
	 */
	public DataSet query(String algoKey) {
		QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
		DataSet root = opt.query(algoKey, queries);
		queryWithTop = opt.isQueryRootWithTop();

		// 当最后的Select字段和用户想要的Select字段有顺序差值时，需要按用户要的顺序进行一次优化
		RowMeta rm = root.getRowMeta();
		// A reselect is needed when the field counts differ, or when any position's alias differs,
		// compared without regard to case.
		boolean reSelect = rm.getFieldCount() != selectFields.length;// 字段数量不同肯定需要一次重新选择
		if (!reSelect) {
			for (int i = 0; i < selectFields.length; i++) {
				if (!rm.getField(i).getAlias().equalsIgnoreCase(selectFields[i].getAlias())) {
					reSelect = true;
					break;
				}
			}
		}
		if (reSelect) {
			String[] alias = new String[selectFields.length];
			for (int i = 0; i < alias.length; i++) {
				alias[i] = selectFields[i].getAlias();
			}
			root = root.select(alias);
		}
		
		return root;
	}
	
	public SqlTreeNode getQuerySql() {
		return SqlTreeNode.create(queries);
	}

	/** 最大Join表的数量 **/
	private static class MaxCountVisitor implements QueryTreeNodeVisitor {
		
		/**
		 * Largest join-table list size seen anywhere in the tree; the visitor descends into every
		 * child, depth first.
		 */
		int maxCount;

		@Override
		public void visit(QueryTreeNode node) {
			List<JoinTableInfo> joinTableInfoList = node.getQuery().getCtx().getJoinTableList();
			if(joinTableInfoList != null && joinTableInfoList.size() > maxCount) {
				maxCount = joinTableInfoList.size();
			}
			
			for(QueryTreeNode child : node.getChildren()) {
				child.accept(this);
			}
		}
		
	}
	
	/**
	 * Builds the optimal query tree without running it and reports the largest number of joined
	 * tables in any of its nodes.
	 */
	public int getMaxQueryJoinTableCount() {
		QueryOptimizater opt = new QueryOptimizater(optimization, selectFields, allCtx);
		QueryTreeNode treeNode = opt.getOptimalQueryTreeNode(queries);
		MaxCountVisitor v = new MaxCountVisitor();
		treeNode.accept(v);
		return v.maxCount;
	}

	@Override
	public String toString() {
		return Arrays.toString(queries);
	}

	/**
	 * 根据数据集聚合
	 * 
	 * @param funcs
	 *            聚合函数
	 *  
	 * @param fields
	 *            字段
	 * @param aliasFields
	 *            别名
	 * @param ds
	 *            数据集
	 * @return 返回聚合结果
     */
    private Object[] aggregateByDataSet(String[] funcs, String[] fields, String[] aliasFields, DataSet ds) {
    	int len = funcs.length;
        Object[] result = new Object[len];
        // Keys are "index:idColumn", so each function keeps its own seen-id set even when two
        // functions share an id column; e.g. function 0 on "entry.qty" uses "0:entry.id".
        Map<String, LongBitSet> map = new HashMap<>(len);
        String[] ids = getIds(fields);
        RowMeta rowMeta = ds.getRowMeta();
		int fieldCount = rowMeta.getFieldCount();
        // A function adds a row only when that row's id has not yet been seen by that function
        // under its id column, so rows repeated by joins are not added twice. With a single column, the value
        // itself acts as the id.
        for (Row row : ds) {
        	for (int i = 0; i < len; i++) {
        		String func = funcs[i];
        		Object fieldValue = row.get(aliasFields[i]);
        		Object idValue;
        		if(fieldCount == 1){
        			idValue = fieldValue;
				} else {
        			idValue = row.get(ids[i]);
				}
        		// idExists is consulted only for sum and count, so other function names leave
        		// their result slot null. Each check also records the id, so a later row with the
        		// same id is skipped for that function.
        		if ("sum".equals(func) && !idExists(map, i + ":" + ids[i], idValue)) {
        			sumFunc(result, i, fieldValue);
        		} else if ("count".equals(func) && !idExists(map, i + ":" + ids[i], idValue)) {
        			countFunc(result, i, fieldValue);
        		}
        	}
        }
        return result;
    }
    
    /**
     * 根据不同的原始值类型进行不同的sum运算
     * 
     * @param result
     *              结果集
	 * @param index
	 *            坐标索引
     * @param fieldValue
     *             字段值
     */
    private void sumFunc(Object[] result, int index, Object fieldValue) {
    	// Null values are skipped, and the first non-null value is stored as is. Later values are
    	// added after casting the running total to the new value's type. Types other than
    	// BigDecimal, Integer, Long or Double are concatenated as text.
    	if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = fieldValue;
			} else if (fieldValue instanceof BigDecimal) {
				result[index] = ((BigDecimal) fieldValue).add((BigDecimal) result[index]);
			} else if (fieldValue instanceof Integer) {
				result[index] = (Integer) result[index] + (Integer) fieldValue;
			} else if (fieldValue instanceof Long) {
				result[index] = (Long) result[index] + (Long) fieldValue;
			} else if (fieldValue instanceof Double) {
				result[index] = (Double) result[index] + (Double) fieldValue;
			} else {
				result[index] = result[index].toString() + fieldValue;
			}
		}
    }
    
    /**
     * count计算逻辑
     * 
     * @param result
     *            结果集
	 * @param index
	 *            坐标索引
     * @param fieldValue
     *              字段值
     */
    private void countFunc(Object[] result, int index, Object fieldValue) {
    	// Counts only non-null values, as an Integer starting at 0; a function that never sees a
    	// non-null value stays null.
    	if (fieldValue != null) {
    		if (result[index] == null) {
    			result[index] = 0;
    		}
    		result[index] = (Integer) result[index] + 1;
    	}
    }

    /**
     * ID是否存在
     * 
     * @param map
     *           值集合
     * @param field
     *             字段名称
     * @param value
     *             字段值
     * @return 返回ID是否存在
     */
    private boolean idExists(Map<String, LongBitSet> map, String field, Object value) {
    	// The id is turned into text and parsed as a Long. Null or empty text maps to 0, so all
    	// such rows share one slot. Text that is not an integer makes Long.valueOf throw
    	// NumberFormatException.
    	LongBitSet bitSet = map.get(field);
		String text = value == null ? "" : String.valueOf(value);
    	Long id = null;
    	if(StringUtils.isEmpty(text)){
    		id = 0L;
		}else{
			id = Long.valueOf(text);
		}
    	// The first id seen for a key creates that key's bit set, marks the id, and reports it as
    	// not seen.
    	if (bitSet == null) {
    		bitSet = BitSetFactory.createLong();
    		bitSet.set(id);
    		map.put(field, bitSet);
    		return false;
    	} 
    	if (!bitSet.get(id)) {
    		bitSet.set(id);
    		return false;
    	} else {
    		return true;
    	}
    }

    /**
     * 拼装ID
     * 
     * @param fields
     *              字段
     * @return 返回ID值
     */
    private String[] getIds(String[] fields) {
        // Derives each field's id column from its path: "entry.qty" gives "entry.id", and "qty"
        // gives "id".
        String[] ids = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int dotIndex = fields[i].lastIndexOf(".");
            if (dotIndex == -1) {
                ids[i] = "id";
            } else {
                ids[i] = fields[i].substring(0, dotIndex) + ".id";
            }
        }
        return ids;
    }

	/**
	 * 统计
	 * 
	 * @param algoKey
	 *               算法标识
	 * @return 返回统计结果
	 */
	private int getCount0(String algoKey) {
		// Counts the distinct rows of the full merged query by iterating them, so rows repeated by
		// joins across queries count once.
		int count = 0;
		DataSet ds = query(algoKey);
		try {
			DataSet distinctDataSet = ds.distinct();
			for (@SuppressWarnings("unused")Row row : distinctDataSet) {
				count++;
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		return count;
	}

	/**
	 * 统计
	 * 
	 * @param query
	 *              查询句柄
	 * @param algoKey
	 *               算法标识
	 * @return 返回查询结果
	 */
	@SuppressWarnings("resource")
	private int getCountSingle(SingleQuery query, String algoKey) {
		// Counts by iterating every returned row. This is used when the count select is a column
		// list or the query was not rewritten into a count.
		DataSet ds = query.query(algoKey, true);
		try {
			Iterator<Row> iterator = ds.iterator();
			int count = 0;
			while (iterator.hasNext()) {
				@SuppressWarnings("unused")
				Row row = iterator.next();
				count++;
			}
			return count;
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * 所有字段单层次查询
	 * 
	 * @param algoKey
	 *            算法标识
	 * @return 返回统计结果
	 */
	@SuppressWarnings("resource")
	private int getCountForAllLevelSingle(String algoKey) {
		// With more than one select field, the count select is a column list, so the rebuilt query
		// returns rows that are then counted. With one field or none it returns a single count
		// row, whose first column is read directly.
		PropertyField[] selectFields = queries[0].getSelectFields();
		List<QueryTreeNode> subQueryNodes = queries[0].getSubQueryNodes();
		if (selectFields != null && selectFields.length > 1) {
			String countSelectField = getCountSelectField(queries[0]);
			SingleQuery query = queries[0].optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				// Subquery nodes of the original are attached to the count query and it is rebuilt
				// again, as queryForCount does for the non-count path.
				query.addSubQueryNodes(subQueryNodes);
				query = QueryUtils.rebuildQuery(algoKey,query);
			}
			return getCountSingle(query, algoKey);
		} else {
			String countSelectField = getCountSelectField(queries[0]);
			SingleQuery query = queries[0].optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				query.addSubQueryNodes(subQueryNodes);
				query = QueryUtils.rebuildQuery(algoKey,query);
			}
			DataSet ds = query.query(algoKey, true);
			try {
				return ds.iterator().next().getInteger(0);
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
	}

}
