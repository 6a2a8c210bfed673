/*
 * Turns a query's nested subqueries into plain in / not in filters on the parent query.
 * rebuildQuery runs each child query of a subquery node and collects the first column of every
 * row. It then works out the parent-side property with getUpFullName and builds a filter from the
 * collected values with generateRoleUpCP. generateRoleUpQFilter merges that filter into the
 * parent's where filter, rewriting a matching exists condition in place or ANDing it otherwise.
 * rebuildRecursion applies this down a QueryTreeNode tree, and the remaining helpers build
 * empty-value filters, rename clashing subquery aliases, resolve property types and detect exists
 * conditions.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.multi.SingleQuery.QueryParameter;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class QueryUtils {

	public static SingleQuery rebuildQuery(String algoKey, SingleQuery query){
		// A null query or one without subquery nodes is returned unchanged, which also makes a
		// second call on an already rebuilt query a no-op.
		if (query == null || CollectionUtils.isEmpty(query.getSubQueryNodes()))
			return query;
		List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();
		for (QueryTreeNode node : subQueryNodes) {
			SingleQuery childQuery = node.getQuery();
			DataSet result = childQuery.query(algoKey, true);
			Set<Object> pkValueSet = new HashSet<>(16);
			try {
				while (result.hasNext()) {
					// Only column 0 of each row is kept as the key value, and the set drops
					// duplicates.
					pkValueSet.add(result.next().get(0));
				}
			} finally {
				// Closing in finally releases the DataSet even when reading a row throws.
				result.close();
			}

			String downFullName = getUpFullName(childQuery, query);
			// Drops the leading entity segment, e.g. "myentity.multibaseData" becomes
			// "multibaseData"; a name without a dot is used whole.
			int dot = downFullName.indexOf('.');
			if (dot != -1) {
				downFullName = downFullName.substring(dot + 1);
			}
			QFilter addFilter = generateRoleUpCP(query, childQuery, downFullName, pkValueSet);
			QFilter filter = query.getWhereFilter();

			if (filter == null) {
				filter = addFilter;
			} else {
				// When the parent has no where filter, the new filter is used directly; otherwise
				// it is merged so an exists condition can be replaced rather than duplicated.
				filter = generateRoleUpQFilter(filter, addFilter);
			}
			// The query is reassigned, so each later node merges its filter into the result of the
			// previous one.
			query = query.optResetFilter(filter);
		}
		// Clears the list fetched at the start so these subqueries are not run again.
		subQueryNodes.clear();
		return query;
	}

	/**
	 * Pre-order walk: the node's own query is rebuilt before any of its children.
	 */
	public static void rebuildRecursion(String algoKey, QueryTreeNode node) {
		rebuildQuery(algoKey, node.getQuery());
		List<QueryTreeNode> children = node.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		for (QueryTreeNode childNode : children) {
			rebuildRecursion(algoKey, childNode);
		}
	}

	/**
	 * 获取上层实体对应的属性字段名
	 * 
	 * @param childrenQuery
	 * @param parentQuery
	 * @return String
	 */
	public static String getUpFullName(SingleQuery childrenQuery, SingleQuery parentQuery) {
		// Default result when neither an exists subquery nor a multi-base-data filter applies.
		String childFullObjName = childrenQuery.getFullObjName();
		// 字查询中包含exists
		QFilter existsQFilter = childrenQuery.getExistsQFilter();
		if (childrenQuery.isExistsSubquery() && existsQFilter != null) {
			// A top-level exists condition wins over nested ones; if none is found, the exists
			// filter's own property is used as the fallback.
			String cp = existsQFilter.getCP().toLowerCase();
			// 第一个条件为exists或者not exists
			if ("exists".equals(cp) || "not exists".equals(cp)) {
				return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + "." + existsQFilter.getProperty();
			}
			// exists 条件可能在nests中
			List<QFilterNest> nests = existsQFilter.getNests(true);
			for (QFilterNest nest : nests) {
				String nestCp = nest.getFilter().getCP();
				if (nestCp.toLowerCase().equals("not exists") || nestCp.toLowerCase().equals("exists")) {
					return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + "." + nest.getFilter().getProperty();
				}
			}
			return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + "." + childrenQuery.getExistsQFilter().getProperty();
		}
		// 多选基础资料过滤
		QFilter childFilter = childrenQuery.getGenQueryParameterWhereQFilter();
		// For a multi-base-data filter, the parent side is the join property on the parent's main
		// entity.
		if (childFilter != null) {
			Object value = childFilter.getValue();
			if (value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
				String joinProperty = multi.getJoinProperty();
				// 例：myentity.multibaseData
				return parentQuery.getAllCtx().getMainEntityItem().getFullObjectName() + "." + joinProperty;
			}
		}
		return childFullObjName;
	}

	/**
	 * 获取下层子查询对应的字段名
	 * 
	 * @param childQFilter
	 * @param childQueryFullObjectName
	 * @param pkName
	 * @return downFullName
	 *  String
	 */
	public static String getDownFullName(QFilter childQFilter, String childQueryFullObjectName, String pkName) {
		String downFullName;
		if (childQFilter != null) {
			Object value = childQFilter.getValue();
			if (value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
				//例：baseDataName.c_id
				return multi.getBaseDataName() + "." + pkName;
			}
		}
		// Example: object name "myentity.entry" with pkName "id" gives "entry.id"; "myentity"
		// alone gives "id".
		int dot = childQueryFullObjectName.indexOf('.');
		if (dot == -1) {
			downFullName = pkName;
		} else {
			// 例：subEntityName.c_id
			downFullName = childQueryFullObjectName.substring(dot + 1) + '.' + pkName;
		}
		return downFullName;
	}

	/**
	 * 根据子查询结果生成上层查询的 in / not in 条件
	 * 
	 * @param parentQuery
	 * @param childrenQuery
	 * @param downFullName
	 * @param pkValueSet
	 * @return QFilter
	 */
	public static QFilter generateRoleUpCP(SingleQuery parentQuery, SingleQuery childrenQuery,
			String downFullName, Set<Object> pkValueSet) {
		String cp = "in";
		String newCp = null;
		// The exists operator is taken from the parent's generated where filter, first at top
		// level and then in its nests, and only falls back to the child's exists filter when none
		// is found.
		QFilter filter = parentQuery.getGenQueryParameterWhereQFilter();
		if (childrenQuery.isExistsSubquery() && filter != null) {
			if (!"exists".equals(filter.getCP()) && !"not exists".equals(filter.getCP())) {
				List<QFilterNest> nests = filter.getNests(true);
				for (QFilterNest nest : nests) {
					QFilter nestFilter = nest.getFilter();
					if (nestFilter != null
							&& (nestFilter.getCP().toLowerCase().equals("not exists") || nestFilter.getCP().toLowerCase().equals("exists"))) {
						newCp = nest.getFilter().getCP();
						break;
					}
				}
			} else {
				newCp = filter.getCP().toLowerCase();
			}
			if (newCp == null && childrenQuery.getExistsQFilter() != null) {
				newCp = childrenQuery.getExistsQFilter().getCP();
			}
		}
		if (childrenQuery.isExistsSubquery()) {
			// Only "not exists" yields "not in"; "exists" and non-exists subqueries stay "in".
			if (newCp != null && newCp.toLowerCase().equals("not exists")) {
				cp = "not in";
			}
			QFilter returnFilter = new QFilter(downFullName, cp, pkValueSet);
			// The flag tells generateRoleUpQFilter to overwrite the matching exists condition
			// instead of ANDing.
			returnFilter.setExistsFilter(true);
			// With "not exists" and no child rows, the empty "not in" set is ORed with
			// getQEmptyValueSql so rows whose property is null, zero or blank also match.
			if (newCp != null && newCp.toLowerCase().equals("not exists") && pkValueSet != null && pkValueSet.isEmpty()) {
				QFilter zeroQFilter = getQEmptyValueSql(downFullName, parentQuery.getAllCtx());
				returnFilter.or(zeroQFilter);
			}
			return returnFilter;
		}
		return new QFilter(downFullName, cp, pkValueSet);
	}

	/**
	 * 将新增的filter添加到oldFilter中，嵌套where条件
	 * 
	 * @param oldFilter
	 * @param inFilter
	 * @return QFilter
	 */
	public static QFilter generateRoleUpQFilter(QFilter oldFilter, QFilter inFilter) {
		// An exists-flagged filter replaces the exists condition whose property equals the new
		// filter's property (the downFullName from rebuildQuery).
		if (inFilter.isExistsFilter()) {
			String cp = oldFilter.getCP();
			String filterProperty = oldFilter.getProperty();
			if (("exists".equals(cp) || "not exists".equals(cp)) && filterProperty.equals(inFilter.getProperty())) {
				// Masks the old condition, then overwrites its property, operator and value; the
				// new filter's first nest, such as the empty-value OR, becomes the first OR nest.
				oldFilter.maskCurrent();
				oldFilter.__setProperty(inFilter.getProperty());
				oldFilter.__setCP(inFilter.getCP());
				oldFilter.__setValue(inFilter.getValue());
				List<QFilterNest> nests = inFilter.getNests(false);
				if (!CollectionUtils.isEmpty(nests))
					oldFilter.addFirstNest(nests.get(0).getFilter(), "OR");
			} else {
				// Every nested exists condition with a matching property is rewritten, not only
				// the first.
				List<QFilterNest> nests = oldFilter.getNests(true);
				for (QFilterNest nest : nests) {
					QFilter nestFilter = nest.getFilter();
					cp = nestFilter.getCP();
					filterProperty = nestFilter.getProperty();
					if (("exists".equals(cp) || "not exists".equals(cp)) && filterProperty.equals(inFilter.getProperty())) {
						nestFilter.maskCurrent();
						nestFilter.__setProperty(inFilter.getProperty());
						nestFilter.__setCP(inFilter.getCP());
						nestFilter.__setValue(inFilter.getValue());
						List<QFilterNest> inFilterNests = inFilter.getNests(false);
						if (!CollectionUtils.isEmpty(inFilterNests))
							nestFilter.addFirstNest(inFilterNests.get(0).getFilter(), "OR");
					}
				}
			}
			return oldFilter;
		} else {
			// Plain subquery results are ANDed onto the existing filter.
			return oldFilter.and(inFilter);
		}
	}

	public static boolean isNumber(IDataEntityProperty propertyType) {
		Class<?> typeClass = null;
		// For a base-data style complex property, the check uses the type of the referenced
		// entity's primary key; other kinds of property fall back to String.class.
		if (propertyType instanceof DynamicComplexProperty) {
			DynamicComplexProperty basedataProp = (DynamicComplexProperty) propertyType;
			IDataEntityType complexType = basedataProp.getComplexType();
			ISimpleProperty primaryKey = complexType.getPrimaryKey();
			typeClass = primaryKey.getPropertyType();
		} else if (propertyType instanceof DynamicSimpleProperty) {
			typeClass = propertyType.getPropertyType();
		} else {
			typeClass = String.class;
		}
		return QFilterUtil.isNumber(typeClass);
	}

	// 获取空值的sql语句
	public static QFilter getQEmptyValueSql(String downFullName, QContext ctx) {
		// Example: "entry.qty" resolves property "qty" on entity item mainName + ".entry"; a name
		// without a dot is looked up on the main entity.
		int index = downFullName.lastIndexOf(".");
		IDataEntityProperty type = null;
		if (index > -1) {
			type = ctx.getEntityItem(ctx.getMainEntityItem().getFullObjectName() + "." + downFullName.substring(0, index))
					.getPropertyItem(downFullName.substring(index + 1)).getPropertyType();
		} else {
			type = ctx.getMainEntityItem().getPropertyItem(downFullName).getPropertyType();
		}
		QFilter filter = new QFilter(downFullName, "is null", null);
		Class<?> cls;
		// The class checked is the joined property's type for a join property, the primary key
		// type for a complex property, and the property's own type otherwise.
		if (type instanceof IJoinProperty) {
			cls = ((IJoinProperty) type).getJoinProperty().getPropertyType();
		} else if (type instanceof IComplexProperty) {
			cls = ((IComplexProperty) type).getComplexType().getPrimaryKey().getPropertyType();
		} else if (type.getParent().getPrimaryKey() == type) {
			cls = type.getPropertyType();
		} else {
			cls = type.getPropertyType();
		}
		// Integer-like keys add "= 0", date types keep only "is null", decimal and double add "=
		// 0d", and any other class adds "= ''" or "= ' '".
		if (cls == int.class || cls == Integer.class || cls == byte.class || cls == Byte.class || cls == short.class || cls == Short.class
				|| cls == long.class || cls == Long.class) {
			filter.or(new QFilter(downFullName, "=", 0));
		} else if (cls == Date.class || cls == Timestamp.class || cls == java.sql.Date.class) {
			// 日期类型只保留 is null 条件
		} else if (cls == BigDecimal.class || cls == Number.class || cls == double.class || cls == Double.class) {
			filter.or(new QFilter(downFullName, "=", 0d));
		} else {
			filter.or(new QFilter(downFullName, "=", "")).or(new QFilter(downFullName, "=", " "));
		}
		return filter;
	}

	/**
	 * 替换子查询表别名
	 * 是否有别名交叉重叠，如果交叉，修改子查询别名
	 * @param parentAliasMap
	 * @param subQuery
	 * @return String
	 */
	public static String replayceTalbAilas(Map<String, String> parentAliasMap, SingleQuery subQuery) {
		QueryParameter subQueryParameter = subQuery.getQueryParameter();
		String sql = subQueryParameter.getSql();
		// Each subquery table mapped to an entity is checked; tables with no entity name are
		// skipped.
		Set<String> subTables = subQuery.getTables(true, true, true, true);
		String newSql = sql.toUpperCase();
		for (String table : subTables) {
			String entityName = subQuery.getTableToEntity().get(table.toLowerCase());
			if (StringUtils.isEmpty(entityName))
				continue;
			String alias = subQuery.getCtx().getSimpleEntityAliasMap().get(entityName).toUpperCase();
			// A clash is resolved by doubling the alias, e.g. "A" becomes "AA".
			String entityAlias = alias + alias;
			if (parentAliasMap.containsValue(alias)) {
				// Qualified references "A." are rewritten first, then the table declaration is
				// located in the upper-cased copy of the sql.
				sql = sql.replace(alias + ".", entityAlias + ".");
				newSql = sql.toUpperCase();
				table = table.toUpperCase();
				int talbeIndex = newSql.indexOf(table);
				// The three characters after the table name are dropped and replaced with " TABLE
				// AA "; a table found at position 0 is left as it is.
				if (talbeIndex > 0) {
					sql = sql.substring(0, talbeIndex) + " " + table + " " + entityAlias + " "
							+ sql.substring(talbeIndex + table.length() + 3);
					newSql = sql.toUpperCase();
				}
			}
		}
		QueryParameter queryParameter = subQuery.getQueryParameter();
		// The rewritten sql is stored back on the subquery's parameter as well as returned.
		queryParameter.sql = sql;
		return sql;
	}

	public static IDataEntityProperty getPropertyType(PropertyField field, QFilter filter, QContext allContext, String rootName,
			String fullObjectName) {
		IDataEntityProperty propertyType = null;
		// A missing field or field type triggers reparsing the filter property against rootName;
		// if that still gives no type, the entity item for fullObjectName is searched, and an
		// IllegalArgumentException is thrown when that item is absent.
		if (field == null || field.getPeropertyType() == null) {
			field = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootName).get(0);
			propertyType = field.getPeropertyType();
			if (propertyType == null) {
				EntityItem entityItem = allContext.getEntityItem(fullObjectName);
				if (entityItem == null) {
					throw new IllegalArgumentException("the property '" + filter.getProperty() + "' corresponding entity '" + fullObjectName
							+ "' not exists");
				}
				String propertyName = "";
				// For expressions, the first referenced full property name is used; with none,
				// null is returned.
				if (field.isExpress() || filter.isExpressValue()) {
					List<String> fullPropertyNames = field.getPropertySegExpress().getFullPropertyNames();
					if (CollectionUtils.isEmpty(fullPropertyNames))
						return propertyType;
					propertyName = fullPropertyNames.get(0);
				} else {
					propertyName = filter.getProperty();
				}
				// Only the segment after the last dot is looked up on the entity item, e.g.
				// "entry.qty" looks up "qty".
				int index = propertyName.lastIndexOf(".");
				if (index == -1) {
					propertyType = entityItem.getPropertyItem(propertyName).getPropertyType();
				} else {
					propertyType = entityItem.getPropertyItem(propertyName.substring(index + 1)).getPropertyType();
				}
			}
		} else {
			propertyType = field.getPeropertyType();
		}
		return propertyType;
	}

	// 判断过滤条件里面是否包含exists
	public static boolean containsExists(QFilter filter) {
		if (filter == null) {
			return false;
		}
		// The operator is trimmed and lower-cased before comparison, so "EXISTS " matches; then
		// the top level and each non-null nest are checked.
		String cp = filter.getCP().trim().toLowerCase();
		if ("not exists".equals(cp) || "exists".equals(cp)) {
			return true;
		} else {
			List<QFilterNest> nests = filter.getNests(true);
			if (CollectionUtils.isEmpty(nests)) {
				return false;
			}
			for (QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				if (nestFilter == null) {
					continue;
				}
				cp = nestFilter.getCP().trim().toLowerCase();
				if ("not exists".equals(cp) || "exists".equals(cp)) {
					return true;
				}
			}
		}
		return false;
	}

}
