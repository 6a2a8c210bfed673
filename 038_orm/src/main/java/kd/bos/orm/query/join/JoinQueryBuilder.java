/*
 * Runs a query over a main entity joined with further entities by loading each entity as its own
 * DataSet, then joining, filtering, projecting, sorting and paging them in memory.
 * analyzeParameter first rewrites the JoinQueryParameter and gives every referenced field a column
 * alias under its entity alias. It also splits the filters: those touching only the main entity go
 * into the main database query, and those spanning entities stay on the parameter. crossDBQuery
 * then chains the per-entity DataSets with joins, applies the remaining filters as expressions
 * built by filterToExp, and maps aliases back to the requested names. Every later lookup reads the
 * alias maps filled during analysis, so analysis must run first.
 */
package kd.bos.orm.query.join;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.JoinQueryParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Alias maps, counters and split filters are instance state that analyzeParameter fills on each
 * query call and never clears.
 */
public class JoinQueryBuilder {

	/**
	 * Each per-entity DataSet uses this prefix followed by the entity name as its algo key.
	 */
	private String algoKey;
	/**
	 * analyzeParameter overwrites its select and filter lists, so after analysis getFilter returns
	 * only the filters that span entities.
	 */
	private JoinQueryParameter jqp;
	/**
	 * Numbers generated column aliases jq_ala_N; one counter is shared by all entities, so
	 * generated aliases do not repeat within this builder.
	 */
	private int aliasIndex = 0;
	/**
	 * Numbers expression parameter keys jq_param_N across all filters, so keys stay distinct
	 * within this builder.
	 */
	private int paramIndex = 0;
	/**
	 * Keyed by the main entity name and by each join alias; each set holds the fields read from
	 * that entity with their column aliases. Whether a field's prefix is a key here is how the
	 * code tells an alias-qualified field from a plain main-entity field.
	 */
	private Map<String, Set<FieldAlias>> entityAlaisSelectFieldsMap = new HashMap<>();
	/**
	 * Per join alias, true when its and-expression references another entity, so it cannot go into
	 * that entity's own query and is applied after an inner join instead.
	 */
	private Map<String, Boolean> isCombineAndExpMap = new HashMap<>();
	/**
	 * Filters whose fields all belong to the main entity; they are passed to the main entity's
	 * database query.
	 */
	private List<QFilter> mainEntityfilters = new ArrayList<>(4);

	public JoinQueryBuilder(String algoKey, JoinQueryParameter jqp) {
		this.algoKey = algoKey;
		this.jqp = jqp;
	}

	public DataSet query() {
		return crossDBQuery();
	}

	public int count() {
		// A limit of 0 fails the limit > 0 check in crossDBQuery, so no range is applied and every
		// row is counted; the DataSet is closed in finally even if iteration fails.
		jqp.limit(0);
		DataSet ds = query();
		int count = 0;
		try {
			Iterator<Row> itor = ds.iterator();
			while (itor.hasNext()) {
				itor.next();
				count++;
			}
		} finally {
			ds.close();
		}
		return count;
	}

	private DataSet sameDBQuery() {
		List<QFilter> filters = getFilters();
		int start = jqp.getStart();
		int limit = jqp.getLimit();
		if (start >= 0 && limit > 0) {
			return ORM.create().queryDataSet(algoKey, jqp.getMainEntity(), jqp.getSelect(),
					filters.toArray(new QFilter[0]), jqp.getOrderBy(), start, limit, null);
		}
		return ORM.create().queryDataSet(algoKey, jqp.getMainEntity(), jqp.getSelect(),
				filters.toArray(new QFilter[0]), jqp.getOrderBy(), -1);
	}

	private List<QFilter> getFilters() {
		String mainEntityName = jqp.getMainEntity();
		List<QFilter> filters = new ArrayList<>(16);

		QFilter[] filterArray = jqp.getFilter();
		if (filterArray != null) {
			for (QFilter filter : jqp.getFilter()) {
				filters.add(filter);
			}
		}

		Set<String> joinEntityNameSet = new HashSet<>(jqp.getJoinQueryList().size());
		for (JoinQueryParameter.JoinQuery joinQuery : jqp.getJoinQueryList()) {
			joinEntityNameSet.add(joinQuery.getJoinEntity());
		}

		for (JoinQueryParameter.JoinQuery joinQuery : jqp.getJoinQueryList()) {
			QFilter andFilter = null;
			String andExp = joinQuery.getAndExp();
			if (!StringUtils.isEmpty(andExp)) {
				andExp = andExp.replaceAll(mainEntityName + ".", "");
				andFilter = QFilter.of(andExp, joinQuery.getAndExpParams());
			}
			String property = joinQuery.getProperty();
			boolean isJoinMainEntity = true;
			if (joinEntityNameSet.contains(property.split("\\.")[0])) {
				isJoinMainEntity = false;
			}
			property = property.replaceAll(mainEntityName + ".", "");

			QFilter joinFilter = QFilter.join(property, joinQuery.getJoinProperty(), andFilter, joinQuery.getJoinHint(),
					isJoinMainEntity);
			filters.add(joinFilter);
		}
		return filters;
	}

	private DataSet crossDBQuery() {
		// Must come first: it fills the alias maps and the filter split that every step below
		// reads.
		analyzeParameter();
		ORM orm = ORM.create();
		String mainEntityName = jqp.getMainEntity();
		DataSet mainDataSet = orm.queryDataSet(algoKey + mainEntityName, mainEntityName,
				getEntitySelectFields(mainEntityName), mainEntityfilters.toArray(new QFilter[0]), null, -1);
		// Running comma list of the aliases of the main entity and of every join processed so far;
		// each join selects this whole list, so columns of earlier joins survive later ones.
		StringBuilder afterJoinSelectFieldAlaiss = new StringBuilder(getEntitySelectAliass(mainEntityName));

		for (JoinQueryParameter.JoinQuery queryJoin : jqp.getJoinQueryList()) {
			String joinEntityName = queryJoin.getJoinEntity();
			String joinEntityNameAlais = queryJoin.getJoinEntityAlias();
			QFilter joinFilter = null;
			String andExp = queryJoin.getAndExp();
			// The and-expression goes into the join entity's own query only when it touches just
			// that entity, with its alias prefix removed because that query sees unqualified field
			// names. Otherwise joinFilter stays null and the array below holds one null entry.
			if (!StringUtils.isEmpty(andExp) && !isCombineAndExpMap.get(joinEntityNameAlais)) {
				andExp = andExp.replace(joinEntityNameAlais + ".", "");
				joinFilter = QFilter.of(andExp, queryJoin.getAndExpParams());
			}

			DataSet joinDataSet = orm.queryDataSet(algoKey + joinEntityName, joinEntityName,
					getEntitySelectFields(joinEntityNameAlais), new QFilter[] { joinFilter });
			afterJoinSelectFieldAlaiss.append(',').append(getEntitySelectAliass(joinEntityNameAlais));

			// Any hint other than LEFT becomes an inner join.
			JoinType joinType = queryJoin.getJoinHint() == ORMHint.JoinHint.LEFT ? JoinType.LEFT : JoinType.INNER;// joinType
			// Join keys are matched by the column aliases registered for both sides during
			// analysis.
			String propertyAlais = getFieldAlias(queryJoin.getProperty());
			String joinPropertyAlais = getFieldAlias(queryJoin.getJoinProperty());

			String[] joinSelectFields = afterJoinSelectFieldAlaiss.toString().split(",");
			// Cross-entity and-expression: join inner first so both sides' columns exist, then
			// filter the joined rows. For LEFT, keep only the join entity's columns and left-join
			// them back so unmatched main rows remain; for INNER the filtered result replaces the
			// main DataSet.
			if (isCombineAndExpMap.get(joinEntityNameAlais)) {
				DataSet tempDataSet = mainDataSet.join(joinDataSet, JoinType.INNER).on(propertyAlais, joinPropertyAlais)
						.select(joinSelectFields).finish();
				Map<String, Object> paramMap = new HashMap<>();
				tempDataSet = tempDataSet
						.filter(filterToExp(QFilter.of(andExp, queryJoin.getAndExpParams()), paramMap), paramMap);
				if (JoinType.LEFT.equals(joinType)) {
					tempDataSet = tempDataSet.select(getEntitySelectAliass(joinEntityNameAlais).split(","));
					mainDataSet = mainDataSet.join(tempDataSet, JoinType.LEFT).on(propertyAlais, joinPropertyAlais)
							.select(joinSelectFields).finish();
				} else {
					mainDataSet = tempDataSet;
				}
			} else {
				mainDataSet = mainDataSet.join(joinDataSet, joinType).on(propertyAlais, joinPropertyAlais)
						.select(joinSelectFields).finish();
			}
		}

		// After analysis these are only the cross-entity filters; each becomes an expression over
		// column aliases with its own parameter map.
		for (QFilter filter : jqp.getFilter()) {// filter
			Map<String, Object> params = new HashMap<>();
			mainDataSet = mainDataSet.filter(filterToExp(filter, params), params);
		}

		// A field given as 'name alias' is already stored under that alias; any other field is
		// selected as 'generatedAlias as field', e.g. b.name stored as jq_ala_3 becomes 'jq_ala_3
		// as b.name'.
		StringBuilder finalSelectFields = new StringBuilder();
		for (String selectField : jqp.getSelect().split(",")) {// select
			String[] selectFieldArr = selectField.split(" ");
			if (selectFieldArr.length == 2 && !StringUtils.isEmpty(selectFieldArr[1])) {
				finalSelectFields.append(selectFieldArr[1]).append(',');
			} else {
				finalSelectFields.append(getFieldAlias(selectField)).append(" as ").append(selectField).append(',');
			}
		}
		mainDataSet = mainDataSet.select(finalSelectFields.substring(0, finalSelectFields.length() - 1).split(","));

		// Order-by fields were added to the select during analysis, so they are present in the
		// projected columns; each entry, including any asc or desc, is passed as written.
		String orderBy = jqp.getOrderBy();
		if (!StringUtils.isEmpty(orderBy)) {// orderby
			List<String> orderByFieldList = new ArrayList<>(4);
			for (String orderByField : orderBy.split(",")) {
				orderByFieldList.add(orderByField);
			}
			mainDataSet = mainDataSet.orderBy(orderByFieldList.toArray(new String[0]));
		}

		// Paging runs last, after sorting; a negative start or a limit of zero or less returns all
		// rows.
		int start = jqp.getStart();
		int limit = jqp.getLimit();
		if (start >= 0 && limit > 0) {// range
			return mainDataSet.range(start, limit);
		}
		return mainDataSet;
	}

	/**
	 * For each nest in turn, the text so far is opened with a parenthesis and the nested filter is
	 * joined with and/or, so nests group left to right. For fields a, b, c: a = 1, nest and b = 2,
	 * then nest or c = 3 gives ((a = jq_param_0 and b = jq_param_1) or c = jq_param_2). A nested
	 * filter with its own nests is converted recursively.
	 */
	private String filterToExp(QFilter filter, Map<String, Object> params) {
		StringBuilder sBuilder = new StringBuilder();
		appendCurrentFilterExp(filter, params, sBuilder);
		for (QFilter.QFilterNest nest : filter.getNests(false)) {
			sBuilder.insert(0, '(');
			if (nest.isAnd()) {
				sBuilder.append(" and");
			} else {
				sBuilder.append(" or");
			}
			QFilter q = nest.getFilter();
			if (!q.getNests(false).isEmpty()) {
				sBuilder.append(' ').append(filterToExp(q, params));
			} else {
				sBuilder.append(' ');
				appendCurrentFilterExp(q, params, sBuilder);
			}
			sBuilder.append(')');
		}
		return sBuilder.toString();
	}

	/**
	 * Writes one comparison for the filter's own property only, ignoring its nests, using the
	 * field's column alias and type.
	 */
	private void appendCurrentFilterExp(QFilter filter, Map<String, Object> params, StringBuilder sBuilder) {
		String property = filter.getProperty();
		DataType datatype = getFieldDataType(property);
		String propertyAlias = getFieldAlias(property);
		Object filterValue = filter.getValue();
		String cp = filter.getCP();
		// The empty-value marker becomes a typed default: 0 for integer, 0L for long, a single
		// space for string, null for any other type.
		if (filterValue == QEmptyValue.value) {
			if (datatype.equals(DataType.IntegerType)) {
				filterValue = 0;
			} else if (datatype.equals(DataType.LongType)) {
				filterValue = 0L;
			} else if (datatype.equals(DataType.StringType)) {
				filterValue = " ";
			} else {
				filterValue = null;
			}
		}
		// Boolean fields accept 1 and 0, alone or inside a list, and turn them into true and
		// false; other values pass unchanged.
		if (datatype.equals(DataType.BooleanType)) {
			if (filterValue instanceof List) {
				List<Object> tempFilterValue = new ArrayList<>(4);
				for (Object obj : (List) filterValue) {
					if ("1".equals(String.valueOf(obj))) {
						tempFilterValue.add(true);
					} else if ("0".equals(String.valueOf(obj))) {
						tempFilterValue.add(false);
					} else {
						tempFilterValue.add(obj);
					}
				}
				filterValue = tempFilterValue;
			} else {
				if ("1".equals(String.valueOf(filterValue))) {
					filterValue = true;
				} else if ("0".equals(String.valueOf(filterValue))) {
					filterValue = false;
				}
			}
		}

		// The value names another field, so it is written as that field's column alias instead of
		// being bound as a parameter.
		if (filter.isExpressValue()) {// 值跟实体字段比较
			sBuilder.append(propertyAlias);
			sBuilder.append(' ').append(cp);
			sBuilder.append(' ').append(getFieldAlias(String.valueOf(filterValue)));
		} else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
			sBuilder.append(propertyAlias);
			sBuilder.append(' ').append(cp);
		} else if (cp.equalsIgnoreCase("like") || cp.equalsIgnoreCase("not like")) {
			sBuilder.append(propertyAlias);
			sBuilder.append(' ').append(cp);
			sBuilder.append(' ').append('"').append(filterValue).append('"');
		} else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
			sBuilder.append('(').append(propertyAlias);
			sBuilder.append(' ').append(cp);
			String paramKey = getParamKey();
			sBuilder.append(' ').append(paramKey).append(')');
			params.put(paramKey, filterValue);
		} else {
			sBuilder.append(propertyAlias);
			sBuilder.append(' ').append(cp);
			String paramKey = getParamKey();
			sBuilder.append(' ').append(paramKey);
			params.put(paramKey, filterValue);
		}
	}

	private String getParamKey() {
		String paramKey = "jq_param_" + paramIndex;
		paramIndex++;
		return paramKey;
	}

	/**
	 * @param oName
	 *            格式为：实体别名.字段编码或普通字段编码
	 */
	private DataType getFieldDataType(String oName) {
		String entityName = null;
		String[] oNameArray = oName.split("\\.");
		String qName = null;
		String mainEntityName = jqp.getMainEntity();
		String entityNameAlais = oNameArray[0];

		// A known prefix is an alias: the main entity name maps to itself, and a join alias is
		// looked up in the join list for its entity name; the part after the dot is the field.
		// Otherwise the whole name is a main-entity field.
		if (entityAlaisSelectFieldsMap.containsKey(entityNameAlais)) {
			if (!mainEntityName.equals(entityNameAlais)) {
				for (JoinQueryParameter.JoinQuery joinQuery : jqp.getJoinQueryList()) {
					if (joinQuery.getJoinEntityAlias().equals(entityNameAlais)) {
						entityName = joinQuery.getJoinEntity();
						break;
					}
				}
			} else {
				entityName = mainEntityName;
			}
			qName = oName.substring(oNameArray[0].length() + 1, oName.length());
		} else {
			entityName = mainEntityName;
			qName = oName;
		}
		// Builds row metadata for this one field only and reads the type of its single column.
		RowMeta rowMeta = ORM.create().createRowMeta(entityName, qName);
		return rowMeta.getFieldDataType(0);
	}

	/**
	 * @param oName
	 *            格式为：实体别名.字段编码 自定别名或普通字段编码 自定别名
	 */
	private String getFieldAlias(String oName) {
		String entityName = null;
		String[] oNameArray = oName.split("\\.");
		String qName = null;
		// Only the first space-separated token of the field part is compared, so 'b.name n' finds
		// the entry stored for name; returns null when the field was never registered.
		if (entityAlaisSelectFieldsMap.containsKey(oNameArray[0])) {
			entityName = oNameArray[0];
			qName = oName.substring(oNameArray[0].length() + 1, oName.length());
		} else {
			entityName = jqp.getMainEntity();
			qName = oName;
		}

		for (FieldAlias fa : entityAlaisSelectFieldsMap.get(entityName)) {
			if (fa.qName.equals(qName.split(" ")[0])) {
				return fa.alias;
			}
		}
		return null;
	}

	private String getEntitySelectFields(String entityName) {
		StringBuilder stringB = new StringBuilder();
		// Produces 'qName alias' pairs such as 'number jq_ala_0,name n', so the database query
		// returns each field under its alias; at least one field must be registered for the name.
		for (FieldAlias fieldAlias : entityAlaisSelectFieldsMap.get(entityName)) {
			stringB.append(fieldAlias.qName).append(' ').append(fieldAlias.alias).append(',');
		}
		return stringB.substring(0, stringB.length() - 1);
	}

	private String getEntitySelectAliass(String entityName) {
		StringBuilder stringB = new StringBuilder();
		// Comma list of aliases only, in the same set order as getEntitySelectFields; at least one
		// field must be registered.
		for (FieldAlias fieldAlais : entityAlaisSelectFieldsMap.get(entityName)) {
			stringB.append(fieldAlais.alias).append(',');
		}
		return stringB.substring(0, stringB.length() - 1);
	}

	/**
	 * 分析参数
	 */
	private void analyzeParameter() {
		String orderByStr = jqp.getOrderBy();
		// Adds order-by fields to the select so they survive the final projection: only the first
		// token of each entry, lowercased. The HashSet drops duplicates but does not keep the
		// select order.
		if (!StringUtil.isEmpty(orderByStr)) {
			Set<String> selectFields = new HashSet<>(16);
			for (String str : jqp.getSelect().split(",")) {
				selectFields.add(str);
			}
			String[] orderByFields = orderByStr.trim().split(",");
			for (String orderByField : orderByFields) {
				selectFields.add(orderByField.trim().split(" ")[0].toLowerCase());
			}
			StringBuilder selectFiledSBuilder = new StringBuilder(64);
			for (String field : selectFields) {
				selectFiledSBuilder.append(field).append(',');
			}
			jqp.select(selectFiledSBuilder.substring(0, selectFiledSBuilder.length() - 1));
		}

		// A filter with cp ftlike carries 'fields#values', with values separated by backspace
		// characters; it becomes an OR of 'field like %value%' for every field and value pair. For
		// example 'name,number#abc' becomes name like %abc% or number like %abc%.
		List<QFilter> filters = new ArrayList<>();
		for (QFilter filter : jqp.getFilter()) {
			if (filter != null && "ftlike".equals(filter.getCP())) {
				String filterValue = String.valueOf(filter.getValue());
				int splitIndex = filterValue.indexOf("#");
				String[] propertys = filterValue.substring(0, splitIndex).split(",");
				String[] values = filterValue.substring(splitIndex + 1, filterValue.length()).split("\b");
				QFilter qf = null;
				for (String property : propertys) {
					for (String value : values) {
						if (qf == null) {
							qf = new QFilter(property, "like", "%" + value + "%");
						} else {
							qf.or(new QFilter(property, "like", "%" + value + "%"));
						}
					}
				}
				filters.add(qf);
			} else {
				filters.add(filter);
			}
		}
		jqp.filter(filters.toArray(new QFilter[0]));

		List<JoinQueryParameter.JoinQuery> joinQuerys = jqp.getJoinQueryList();
		String mainEntityName = jqp.getMainEntity();
		// Every alias set must exist before any field is added, because addSelectField and the
		// prefix tests read this map.
		entityAlaisSelectFieldsMap.put(mainEntityName, new HashSet<>());
		for (JoinQueryParameter.JoinQuery joinQuery : joinQuerys) {
			entityAlaisSelectFieldsMap.put(joinQuery.getJoinEntityAlias(), new HashSet<>());
		}

		for (JoinQueryParameter.JoinQuery queryJoin : joinQuerys) {
			String joinEntityNameAlais = queryJoin.getJoinEntityAlias();
			// The join property always belongs to the join alias; the other key belongs to the
			// alias that prefixes it, or else to the main entity.
			addSelectField(joinEntityNameAlais, queryJoin.getJoinProperty());

			String property = queryJoin.getProperty();
			String split0Str = property.split("\\.")[0];
			if (entityAlaisSelectFieldsMap.containsKey(split0Str)) {
				addSelectField(split0Str, property);
			} else {
				addSelectField(mainEntityName, property);
			}

			// If the and-expression or any of its nests references a field of another entity, the
			// join is marked as combined.
			String andExp = queryJoin.getAndExp();
			boolean includeOtherProperty = false;
			if (andExp != null) {
				QFilter andFilter = QFilter.of(andExp, queryJoin.getAndExpParams());
				includeOtherProperty = analyzeFilter(joinEntityNameAlais, andFilter);
				for (QFilter.QFilterNest qFilterNest : andFilter.getNests(true)) {
					boolean b = analyzeFilter(joinEntityNameAlais, qFilterNest.getFilter());
					if (!includeOtherProperty) {
						includeOtherProperty = b;
					}
				}
			}
			isCombineAndExpMap.put(joinEntityNameAlais, includeOtherProperty);
		}

		// Requested select fields go to the alias set named by their prefix, or else to the main
		// entity.
		for (String selectField : jqp.getSelect().split(",")) {
			String split0Str = selectField.split("\\.")[0];
			if (entityAlaisSelectFieldsMap.containsKey(split0Str)) {
				addSelectField(split0Str, selectField);
			} else {
				addSelectField(mainEntityName, selectField);
			}
		}

		// A top-level filter is routed by whether it or any of its nests touches another alias.
		// Such filters stay on the parameter for in-memory filtering; the rest go to the main
		// entity's database query.
		List<QFilter> otherEntityFilter = new ArrayList<>(4);
		boolean includeOtherProperty;

		QFilter[] filterArray = jqp.getFilter();
		if (filterArray != null) {
			for (QFilter filter : filterArray) {
				if (filter != null) {
					includeOtherProperty = analyzeFilter(mainEntityName, filter);
					for (QFilter.QFilterNest qFilterNest : filter.getNests(true)) {
						boolean b = analyzeFilter(mainEntityName, qFilterNest.getFilter());
						if (!includeOtherProperty) {
							includeOtherProperty = b;
						}
					}
					if (includeOtherProperty) {
						otherEntityFilter.add(filter);
					} else {
						mainEntityfilters.add(filter);
					}
				}
			}
		}
		jqp.filter(otherEntityFilter.toArray(new QFilter[0]));
	}

	private boolean analyzeFilter(String entityName, QFilter filter) {
		// Registers the filter's property under its owning alias, plus the value-side field of a
		// field-to-field comparison. Returns true when either belongs to an alias other than
		// entityName; a null filter gives false, and a value-side field without a known prefix is
		// not registered.
		boolean includeOtherProperty = false;
		if (filter == null) {
			return includeOtherProperty;
		}
		String propertyName = filter.getProperty();
		String split0Str = propertyName.split("\\.")[0];
		if (entityAlaisSelectFieldsMap.containsKey(split0Str)) {
			if (!entityName.equals(split0Str)) {
				includeOtherProperty = true;
			}
			addSelectField(split0Str, propertyName);
		} else {
			addSelectField(jqp.getMainEntity(), propertyName);
		}
		if (filter.isExpressValue()) {// 值跟实体字段比较
			String expValue = String.valueOf(filter.getValue());
			String expSplit0Str = expValue.split("\\.")[0];
			if (entityAlaisSelectFieldsMap.containsKey(expSplit0Str)) {
				if (!includeOtherProperty && !entityName.equals(expSplit0Str)) {
					includeOtherProperty = true;
				}
				addSelectField(expSplit0Str, expValue);
			}
		}
		return includeOtherProperty;
	}

	/**
	 * @param oName
	 *            格式为：实体别名.字段编码 自定别名或普通字段编码 自定别名
	 */
	private void addSelectField(String entityName, String oName) {
		// entityName must already be a key of the map, and its prefix is stripped only when it
		// matches. A 'name alias' pair keeps the given alias; anything else gets jq_ala_N. For
		// example ('b', 'b.name n') stores name as n, and ('main', 'number') with the counter at 0
		// stores number as jq_ala_0.
		String[] oNameArray = oName.split("\\.");
		FieldAlias fa = new FieldAlias();
		String qName = null;
		if (entityName.equals(oNameArray[0])) {
			qName = oName.substring(oNameArray[0].length() + 1, oName.length());
		} else {
			qName = oName;
		}

		String[] qNameArray = qName.split(" ");
		if (qNameArray.length == 2 && !StringUtils.isEmpty(qNameArray[1])) {
			fa.qName = qNameArray[0];
			fa.alias = qNameArray[1];
		} else {
			fa.qName = qName;
			fa.alias = "jq_ala_" + aliasIndex;
			aliasIndex++;
		}
		entityAlaisSelectFieldsMap.get(entityName).add(fa);
	}
}
