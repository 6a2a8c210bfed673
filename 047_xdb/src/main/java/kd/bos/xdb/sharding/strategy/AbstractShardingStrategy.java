/*
 * Shared base of the sharding strategies. It maps a WHERE clause to the table indexes a statement
 * must touch, and it keeps caches in step when rows move. shardingGroups gives
 * MixShardingGroupTables the main evaluation, the spare strategies and a fallback to the prototype
 * table. evaluate splits OR and AND, groups comparisons on sharding fields into Leaf objects and
 * asks the subclass's shardingIndex per value. initConfig must run before anything else, since the
 * other methods read config and tableName.
 */
package kd.bos.xdb.sharding.strategy;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.SpareStrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.util.LRUCacheMap;
import kd.bos.xdb.util.Pair;

/**
 * Base of the sharding strategies. Routing reads the WHERE clause as a tree: AND intersects the
 * indexes its parts allow, OR unites them, and a condition on the sharding fields asks
 * shardingIndex; anything else allows every table. The main strategy is narrowed further by its
 * spare strategies (PK index, index fields) and by a sharding hint.
 */
public abstract class AbstractShardingStrategy implements ShardingStrategy {

	/**
	 * A multi-field condition with more value combinations than this reads every table.
	 */
	private static final int max_value_combinations = 10000;

	protected ShardingConfig config;
	protected TableName tableName;
	protected boolean singleShardingField;
	/**
	 * Set in initConfig through an overridable method; clearCache and onShardingDataMoveCommitted
	 * check it for null.
	 */
	protected IndexPKStore indexPKStore;

	private boolean indexPK;
	/**
	 * Defaults to fid; setPKField trims and lowercases it, so it matches the sharding fields
	 * compared in createSpareStrategies.
	 */
	private String pkField = "fid";
	/**
	 * Both fields are volatile to pair with the double-checked locks below, so a thread that sees
	 * true or a list also sees the work done before it.
	 */
	private volatile boolean tableInited;
	private volatile List<SpareStrategy> spareStrategies;
	/**
	 * Maps an equality value to the indexes shardingIndex returned for it. It is LRU-bounded by
	 * the configured size and synchronized for concurrent threads. Keys compare by equals, so 1
	 * and 1L are separate entries.
	 */
	private final Map<Object, long[]> eqCache = Collections.synchronizedMap(new LRUCacheMap<>(
			XDBConfig.get().getCacheShardingFieldValueSize()));

	@Override
	public void initConfig(ShardingConfig config) {
		this.config = config;
		this.tableName = TableName.of(config.getTable());
		// The flag and the PK store are set before onInitConfig, so the subclass hook can already
		// read them.
		this.singleShardingField = config.getShardingFields().length == 1;
		initConfigAssignIndexPKStore();
		onInitConfig();
	}

	protected void initConfigAssignIndexPKStore() {
		indexPKStore = new IndexPKStore(config.getTable());
		indexPKStore.initCacheSize(config.getTable());
	}

	protected abstract void onInitConfig();

	protected abstract boolean isExplicitFilter(FilterType filterType);

	@Override
	public ShardingConfig getConfig() {
		return config;
	}

	public IndexPKStore getIndexPKStore() {
		return indexPKStore;
	}

	public boolean isIndexPK() {
		return indexPK;
	}

	public void setIndexPK(boolean indexPK) {
		this.indexPK = indexPK;
	}

	public String getPKField() {
		return pkField;
	}

	public void setPKField(String pkField) {
		this.pkField = pkField.trim().toLowerCase();
	}

	/**
	 * Whether a != or NOT IN condition may exclude the tables of its values; only where a table
	 * holds exactly one value.
	 */
	public boolean notValueExcludeSharding() {
		return false;
	}

	@Override
	public boolean isSupportBatchShardingIndex() {
		// Batch support is declared by implementing SupportBatchLikeSharding, not by overriding
		// this method.
		return this instanceof SupportBatchLikeSharding;
	}

	protected boolean isUseEqCache() {
		return true;
	}

	@Override
	public void clearCache() {
		eqCache.clear();
		if (indexPKStore != null) {
			indexPKStore.clear(config.getTable());
		}
	}

	/**
	 * The sharding tables, limited to the indexes of the thread's sharding hint when it covers this
	 * table.
	 */
	protected String[] getAllShardingTablesUseHintContext(boolean onlyExists) {
		// With a hint, the result follows the hint's order. With onlyExists, hinted indexes
		// without a table are dropped: a hint of 1 and 5 when only table 1 exists gives just table
		// 1.
		long[] hinted = hintIndexies();
		if (hinted == null) {
			return getAllShardingTables(onlyExists);
		}
		Set<String> all = new HashSet<>();
		Collections.addAll(all, getAllShardingTables(onlyExists));
		List<String> ret = new ArrayList<>(hinted.length);
		for (long i : hinted) {
			String t = tableName.getShardingTable(i);
			if (!onlyExists || all.contains(t)) {
				ret.add(t);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	private long[] hintIndexies() {
		ShardingHintContext ctx = ShardingHintContext.get();
		// Null means no narrowing, because the thread has no hint or its hint does not name this
		// table.
		if (ctx == null || !ctx.isHintForTable(config.getTable())) {
			return null;
		}
		return ctx.tryShardingIndex(config);
	}

	@Override
	public void ensureTableInited() {
		// This unlocked fast path skips the lock once initialization has succeeded.
		if (tableInited) {
			return;
		}
		synchronized (this) {
			if (tableInited) {
				return;
			}
			try {
				TableManager tm = XDBConfig.getTableManager();
				if (!tm.existTable(tableName.getPrototypeTable())) {
					tm.createPrototypeTable(config.getTable());
				}
				// Only a main table with indexed PKs gets a PK table. Its key type is string when
				// the prototype's PK column, matched ignoring case, is not numeric, and long
				// otherwise.
				if (indexPK && config instanceof MainTableConfig) {
					PkTypeEnum type = PkTypeEnum.pk_long;
					for (Column c : MetaFactory.getMeta().queryColumns(tableName.getPrototypeTable())) {
						if (c.getColumnName().equalsIgnoreCase(pkField) && !c.isNumber()) {
							type = PkTypeEnum.pk_string;
						}
					}
					IndexPKStore.ensureCreatePKTable(config, tableName.getPKTable(), type,
							config.getOptions().getDataRowsRange(), config.getOptions().getIndexDefines());
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
			// The flag is set only after success, so an exception leaves it false and the next
			// call tries again.
			tableInited = true;
		}
	}

	/**
	 * Spare strategies that also find sharding indexes: the PK index and the index fields of a main
	 * table whose PKs are indexed.
	 */
	protected List<SpareStrategy> createSpareStrategies() {
		if (!(config instanceof MainTableConfig) || !indexPK) {
			return Collections.emptyList();
		}
		// The list holds the PK spare first, and only when the PK is not a sharding field, then
		// one entry per index define in declared order.
		List<SpareStrategy> ret = new ArrayList<>(4);
		boolean pkIsShardingField = false;
		for (String f : config.getShardingFields()) {
			pkIsShardingField |= f.equals(pkField);
		}
		if (!pkIsShardingField) {
			ret.add(new IndexPKSpareStrategy(pkField, this));
		}
		IndexDefine[] defs = config.getOptions().getIndexDefines();
		if (defs != null) {
			for (IndexDefine def : defs) {
				ret.add(new IndexSpareStrategy(def.getField(), this));
			}
		}
		return ret;
	}

	private List<SpareStrategy> getSpareStrategies() {
		// The list is built once per instance, on first use, and then reused.
		if (spareStrategies == null) {
			synchronized (this) {
				if (spareStrategies == null) {
					spareStrategies = createSpareStrategies();
				}
			}
		}
		return spareStrategies;
	}

	/**
	 * Spare strategies by which new rows could be placed (sharding hints fall back to them); none
	 * by default.
	 */
	public List<ShardingStrategy> getCreateSpareStrategies() {
		return Collections.emptyList();
	}

	@Override
	public ShardingGroupTable[] shardingGroups(TableInfo table, SQLExpr where, Object[] params) throws SQLException {
		// The tables are created if missing before any routing.
		ensureTableInited();
		// Each part is passed as a supplier, so none of them runs until MixShardingGroupTables
		// calls it; the spare list is built only then.
		MixShardingGroupTables mix = new MixShardingGroupTables(this, () -> invoke(this, table, where, params), () -> {
			List<Pair<MixShardingGroupTables.ShardingGroupsInovker, ShardingStrategy>> list = new ArrayList<>();
			for (SpareStrategy ss : getSpareStrategies()) {
				list.add(new Pair<>(() -> invoke(ss, table, where, params), ss));
			}
			return list;
		}, () -> () -> new ShardingGroupTable[] { ShardingGroupTable.prototype(config.getTable()) });
		return mix.shardingGroups();
	}

	private Pair<Boolean, Supplier<ShardingGroupTable[]>> invoke(AbstractShardingStrategy s, TableInfo table,
			SQLExpr where, Object[] params) {
		// The flag tells whether the WHERE clause narrowed the indexes. It is false when there is
		// no WHERE or nothing in it could be used, and the groups then cover every existing table.
		Set<Long> indexies = where == null ? null : s.evaluate(table, where, params);
		if (indexies == null) {
			return new Pair<>(false, () -> toGroups(null));
		}
		return new Pair<>(true, () -> toGroups(indexies));
	}

	/**
	 * The groups of the given indexes (all when null) that may hold rows: indexes without a table
	 * are left out unless rows are being inserted, and the thread's sharding hint narrows them.
	 */
	private ShardingGroupTable[] toGroups(Set<Long> indexies) {
		// When indexes are being generated for inserted rows, the computed indexes are kept even
		// if their tables do not exist yet.
		boolean gen = ShardingContext.get().shouldGenShardingIndex();
		long[] hinted = hintIndexies();
		Set<Long> ret = new LinkedHashSet<>();
		if (indexies == null) {
			for (String t : getAllShardingTables(true)) {
				ret.add(TableName.of(t).getShardingIndex());
			}
		} else if (gen) {
			ret.addAll(indexies);
		} else {
			Set<String> exists = new HashSet<>();
			Collections.addAll(exists, getAllShardingTables(true));
			for (Long i : indexies) {
				if (exists.contains(tableName.getShardingTable(i))) {
					ret.add(i);
				}
			}
		}
		// The hint narrows every case, including the unrestricted one.
		if (hinted != null) {
			Set<Long> h = new HashSet<>();
			for (long i : hinted) {
				h.add(i);
			}
			ret.retainAll(h);
		}
		// Index -1 is never returned as a group. An empty result falls back to the prototype table
		// alone: a hint of {3} with indexes {1, 2} gives just the prototype.
		ret.remove(-1L);
		if (ret.isEmpty()) {
			return new ShardingGroupTable[] { ShardingGroupTable.prototype(config.getTable()) };
		}
		ShardingGroupTable[] gs = new ShardingGroupTable[ret.size()];
		int k = 0;
		for (Long i : ret) {
			gs[k++] = ShardingGroupTable.of(config.getTable(), i);
		}
		return gs;
	}

	// ---- the WHERE clause as a tree of index sets; null stands for "every table" ----

	private Set<Long> evaluate(TableInfo table, SQLExpr e, Object[] params) {
		List<SQLExpr> conj = new ArrayList<>();
		// Every OR branch must narrow; one unrestricted branch makes the whole OR unrestricted. If
		// a = 1 maps to {0} and a = 2 to {1}, then a = 1 or a = 2 gives {0, 1}, while a = 1 or b =
		// 2, with b not a sharding field, gives null.
		if (e instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) e).getOperator() == SQLBinaryOperator.BooleanOr) {
			Set<Long> ret = new HashSet<>();
			for (SQLExpr c : SQLBinaryOpExpr.split((SQLBinaryOpExpr) e)) {
				Set<Long> r = evaluate(table, c, params);
				if (r == null) {
					return null;
				}
				ret.addAll(r);
			}
			return ret;
		}
		if (e instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) e).getOperator() == SQLBinaryOperator.BooleanAnd) {
			conj.addAll(SQLBinaryOpExpr.split((SQLBinaryOpExpr) e));
		} else {
			conj.add(e);
		}
		Set<Long> ret = null;
		Map<String, List<Leaf>> leaves = new HashMap<>();
		Set<String> fields = new HashSet<>();
		Collections.addAll(fields, config.getShardingFields());
		for (SQLExpr c : conj) {
			if (c instanceof SQLBinaryOpExpr && (((SQLBinaryOpExpr) c).getOperator() == SQLBinaryOperator.BooleanOr
					|| ((SQLBinaryOpExpr) c).getOperator() == SQLBinaryOperator.BooleanAnd)) {
				// Nested AND and OR parts are evaluated recursively and intersected with the rest.
				ret = intersect(ret, evaluate(table, c, params));
			} else {
				Leaf leaf = Leaf.parse(c, params);
				// Comparisons on other columns or another table's alias, and ones that cannot be
				// parsed, are left out, which means they allow every table.
				if (leaf != null && fields.contains(leaf.field) && table.isOwner(leaf.owner)) {
					leaves.computeIfAbsent(leaf.field, k -> new ArrayList<>(2)).add(leaf);
				}
			}
		}
		return intersect(ret, evaluateLeaves(leaves));
	}

	private Set<Long> evaluateLeaves(Map<String, List<Leaf>> leaves) {
		String[] fields = config.getShardingFields();
		// With no usable comparison, the result is null, which allows every table.
		if (leaves.isEmpty()) {
			return null;
		}
		if (singleShardingField) {
			Set<Long> ret = null;
			// Leaves hold only sharding fields, so with a single field the key is always present.
			// Each comparison narrows further: a >= 10 and a <= 20 intersects the results for ge
			// and le.
			for (Leaf leaf : leaves.get(fields[0])) {
				ret = intersect(ret, leafIndexies(leaf));
			}
			return ret;
		}
		// several fields: each needs an equality (or IN); every combination of values is asked
		List<List<Object>> valueLists = new ArrayList<>(fields.length);
		long combinations = 1;
		for (String f : fields) {
			List<Leaf> list = leaves.get(f);
			Leaf eq = null;
			if (list != null) {
				for (Leaf l : list) {
					// The first explicit eq or IN comparison on each field is used; any other
					// comparison on that field is ignored here.
					if ((l.ft == FilterType.eq || l.ft == FilterType.in_range) && isExplicitFilter(l.ft)) {
						eq = l;
						break;
					}
				}
			}
			// A field without such a comparison leaves the combination open, so every table is
			// allowed.
			if (eq == null) {
				return null;
			}
			// The count is the product of the list sizes: IN lists of 200 and 60 values give
			// 12000, which is above the limit, so every table is read.
			combinations *= eq.values.size();
			if (combinations > max_value_combinations) {
				return null;
			}
			valueLists.add(eq.values);
		}
		Set<Long> ret = new HashSet<>();
		FilterType[] fts = FilterTypeUtil.getEqFilterTypes(fields.length);
		combine(valueLists, 0, new Object[fields.length], vs -> {
			// combine reuses one array for every combination, so each call gets its own copy.
			for (long i : shardingIndex(fts, vs.clone())) {
				ret.add(i);
			}
		});
		return ret;
	}

	/**
	 * Fills cur depth-first, with the last field varying fastest: [[1, 2], [x]] gives (1, x) and
	 * then (2, x). An empty list yields no combinations, and the caller's set then stays empty.
	 */
	private static void combine(List<List<Object>> lists, int k, Object[] cur, java.util.function.Consumer<Object[]> c) {
		if (k == lists.size()) {
			c.accept(cur);
			return;
		}
		for (Object v : lists.get(k)) {
			cur[k] = v;
			combine(lists, k + 1, cur, c);
		}
	}

	private Set<Long> leafIndexies(Leaf leaf) {
		FilterType ft = leaf.ft;
		// The leaf does not narrow when its filter is not explicit for this strategy, when it has
		// no values, or when any value is null, such as a null parameter.
		if (!isExplicitFilter(ft) || leaf.values.isEmpty() || leaf.values.contains(null)) {
			return null;
		}
		switch (ft) {
		case not_eq:
		case not_in_range:
			if (!notValueExcludeSharding()) {
				return null;
			}
			// Each value of NOT IN is asked as not_eq, and the results are intersected: NOT IN (1,
			// 2) keeps the indexes allowed by both.
			Set<Long> not = null;
			for (Object v : leaf.values) {
				not = intersect(not, index(FilterType.not_eq, v));
			}
			return not;
		case between_and:
			// x between 10 and 20 is the indexes for >= 10 intersected with those for <= 20.
			return intersect(index(FilterType.ge, leaf.values.get(0)), index(FilterType.le, leaf.values.get(1)));
		case not_between_and:
		case not_like:
			return null;
		case eq:
		case in_range:
		case like:
			if (isSupportBatchShardingIndex()) {
				// With batch support, all values go to shardingIndex in one call with a single
				// filter type.
				return toSet(shardingIndex(new FilterType[] { ft }, leaf.values.toArray()));
			}
			Set<Long> ret = new HashSet<>();
			// IN (1, 2), and also = ? with a list parameter, unites the indexes of each value.
			for (Object v : leaf.values) {
				Set<Long> r = index(ft, v);
				if (r == null) {
					return null;
				}
				ret.addAll(r);
			}
			return ret;
		default:
			// The remaining filters (gt, ge, lt, le) use their one value.
			return index(ft, leaf.values.get(0));
		}
	}

	private Set<Long> index(FilterType ft, Object value) {
		// Only eq results are cached, and only when the subclass allows it. While indexes are
		// being generated, the cache is neither read nor written.
		boolean cache = ft == FilterType.eq && isUseEqCache() && !ShardingContext.get().shouldGenShardingIndex();
		if (cache) {
			long[] hit = eqCache.get(value);
			if (hit != null) {
				return toSet(hit);
			}
		}
		long[] ret = shardingIndex(new FilterType[] { ft }, new Object[] { value });
		if (cache) {
			eqCache.put(value, ret);
		}
		return toSet(ret);
	}

	private static Set<Long> toSet(long[] a) {
		Set<Long> s = new HashSet<>(a.length * 2);
		for (long v : a) {
			s.add(v);
		}
		return s;
	}

	private static Set<Long> intersect(Set<Long> a, Set<Long> b) {
		// Null means every table, so it acts as the identity; either operand may be returned
		// itself rather than a copy.
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		Set<Long> r = new HashSet<>(a);
		r.retainAll(b);
		return r;
	}

	/**
	 * One comparison of a column with values.
	 */
	private static final class Leaf {
		String owner;
		String field;
		FilterType ft;
		List<Object> values = new ArrayList<>(2);

		/**
		 * Accepts a column and a value in either order: 5 < a is read as a > 5 through reverse.
		 * Operators outside filterType give null. So does any value that is neither a '?' with an
		 * in-range index nor a non-null literal.
		 */
		static Leaf parse(SQLExpr e, Object[] params) {
			Leaf l = new Leaf();
			SQLExpr column;
			if (e instanceof SQLBinaryOpExpr) {
				SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
				FilterType ft = filterType(b.getOperator());
				if (ft == null) {
					return null;
				}
				column = b.getLeft();
				SQLExpr value = b.getRight();
				// If the left side is not a property, the sides are swapped. If neither side is
				// one, the PropertyInfo check after the branches returns null.
				if (PropertyInfo.of(column, false) == null) {
					column = b.getRight();
					value = b.getLeft();
					ft = reverse(ft);
				}
				l.ft = ft;
				if (!l.addValue(value, params)) {
					return null;
				}
			} else if (e instanceof SQLInListExpr) {
				SQLInListExpr in = (SQLInListExpr) e;
				column = in.getExpr();
				l.ft = in.isNot() ? FilterType.not_in_range : FilterType.in_range;
				for (SQLExpr v : in.getTargetList()) {
					if (!l.addValue(v, params)) {
						return null;
					}
				}
			} else if (e instanceof SQLBetweenExpr) {
				SQLBetweenExpr b = (SQLBetweenExpr) e;
				column = b.getTestExpr();
				l.ft = b.isNot() ? FilterType.not_between_and : FilterType.between_and;
				if (!l.addValue(b.getBeginExpr(), params) || !l.addValue(b.getEndExpr(), params)) {
					return null;
				}
			} else {
				return null;
			}
			PropertyInfo pi = PropertyInfo.of(column, false);
			if (pi == null) {
				return null;
			}
			l.owner = pi.getOwner();
			l.field = pi.getField();
			return l;
		}

		/**
		 * SelfSetParameter values are unwrapped, both as the parameter and as its elements. A
		 * collection, or an array other than byte[], adds each element. It returns false only when
		 * the value cannot be read.
		 */
		private boolean addValue(SQLExpr v, Object[] params) {
			Object value;
			if (v instanceof SQLVariantRefExpr && "?".equals(((SQLVariantRefExpr) v).getName())) {
				int i = ((SQLVariantRefExpr) v).getIndex();
				if (params == null || i < 0 || i >= params.length) {
					return false;
				}
				value = params[i];
			} else if (v instanceof SQLValuableExpr && !(v instanceof SQLNullExpr)) {
				value = ((SQLValuableExpr) v).getValue();
			} else {
				return false;
			}
			if (value instanceof SelfSetParameter) {
				value = ((SelfSetParameter) value).getValue();
			}
			if (value instanceof Collection) {
				for (Object o : (Collection<?>) value) {
					values.add(o instanceof SelfSetParameter ? ((SelfSetParameter) o).getValue() : o);
				}
			} else if (value != null && value.getClass().isArray() && value.getClass() != byte[].class) {
				for (int i = 0, n = Array.getLength(value); i < n; i++) {
					Object o = Array.get(value, i);
					values.add(o instanceof SelfSetParameter ? ((SelfSetParameter) o).getValue() : o);
				}
			} else {
				values.add(value);
			}
			return true;
		}

		private static FilterType filterType(SQLBinaryOperator op) {
			switch (op) {
			case Equality:
				return FilterType.eq;
			case NotEqual:
			case LessThanOrGreater:
				return FilterType.not_eq;
			case GreaterThan:
				return FilterType.gt;
			case GreaterThanOrEqual:
				return FilterType.ge;
			case LessThan:
				return FilterType.lt;
			case LessThanOrEqual:
				return FilterType.le;
			case Like:
				return FilterType.like;
			case NotLike:
				return FilterType.not_like;
			default:
				return null;
			}
		}

		/**
		 * Only the ordering operators flip; eq, not_eq, like and the others stay as they are.
		 */
		private static FilterType reverse(FilterType ft) {
			switch (ft) {
			case gt:
				return FilterType.lt;
			case ge:
				return FilterType.le;
			case lt:
				return FilterType.gt;
			case le:
				return FilterType.ge;
			default:
				return ft;
			}
		}
	}

	// ---- rows moved by an update of sharding fields ----

	/**
	 * Points the moved PKs at their new index and forgets cached indexes.
	 */
	@Override
	public void onShardingDataMoved(List<ShardingDataMoveMeta> dmList) {
		// The whole equality cache is dropped, not only the moved values. With indexed PKs, each
		// moved PK is then pointed at its to index in the store.
		eqCache.clear();
		if (indexPK) {
			for (ShardingDataMoveMeta m : dmList) {
				indexPKStore.updatePKShardingIndex(config.getTable(), m.getToIndex(), m.getPk());
			}
		}
	}

	/**
	 * After commit the other nodes are told to forget the moved PKs; a node told so clears them.
	 */
	@Override
	public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall) {
		// A node that receives the event clears its local caches. The moving node instead
		// publishes the event and marks it to be ignored by itself, since onShardingDataMoved has
		// already updated it. Publishing is skipped when the system property xdb.env.unittest is
		// true.
		if (receivedEventCall) {
			eqCache.clear();
			if (indexPKStore != null) {
				indexPKStore.clear(config.getTable());
			}
		} else if (!Boolean.getBoolean("xdb.env.unittest")) {
			ShardingDataMoveCommittedEvent event = new ShardingDataMoveCommittedEvent(config.getTable(), dmList);
			event.setIgnoreConsumeByMySelf(true);
			EventBus.publish(ShardingDataMoveCommittedEvent.channel, event);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (config == null ? "" : "(" + config.getTable() + ")");
	}

	/**
	 * The config the children of a table group hang on.
	 */
	protected static MainTableConfig rootConfig(ShardingConfig config) {
		// Walks up the parents to the root, which must be a MainTableConfig; otherwise the cast
		// throws ClassCastException.
		while (config instanceof ChildrenTableConfig) {
			config = ((ChildrenTableConfig) config).getParent();
		}
		return (MainTableConfig) config;
	}
}
