/*
 * Turns one logical SQL statement and its parameters into a ShardingResult of physical SQL texts.
 * sharding first filters out SQL that needs no routing: XDB off, the no-sharding hint, no enabled
 * config, a cached FALSE, a failed parse or no sharded table. It then opens a ShardingContext and
 * dispatches on the statement type. Select, update and delete go through route, which combines
 * each table group's indexes, and then toSQLInfos, which prints the statement once per
 * combination; insert groups its value rows by index itself. Printing swaps table expressions and
 * value lists in the parsed AST and restores them after each print.
 */
package kd.bos.xdb.engine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.KSQLTop;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.parser.ParserException;

import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.engine.spec.SpecUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.dml.update.PrepareUpdate;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Routes logical SQL to the physical tables of sharded tables. The tables of one group (a main
 * table and its children) share the sharding index; each group's indexes come from its tables'
 * strategies over the WHERE clause, and the statement is printed once per combination of group
 * indexes with the sharding table names put in. Inserts go row by row to the index of their values
 * (creating the table and recording the PK index); an update that changes sharding fields first
 * moves its rows. SQL without sharded tables, or marked with the no-sharding hint, runs as it is.
 */
public class ShardingEngine implements XDBLogable {
	private static final Pattern hint_pattern = Pattern.compile("/\\*XDB:SHARDING:.*?\\*/", Pattern.DOTALL);
	/** KSQL's TOP n[, offset] right after the leading SELECT, as the KSQL driver reads it. */
	private static final Pattern top_pattern = Pattern.compile("^(\\s*select\\s+)top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?", Pattern.CASE_INSENSITIVE);
	/** The comments before the statement (BaseDB's algoKey hint, the dialect mark): kept as written for each sharding table's SQL. */
	private static final Pattern head_pattern = Pattern.compile("^\\s*(?:/\\*.*?\\*/\\s*)+", Pattern.DOTALL);
	/**
	 * Attribute key under which parse stores the leading comments on the statement; every printed
	 * SQL gets them prepended again.
	 */
	private static final String HEAD_COMMENTS = "xdb.headComments";

	ShardingEngine() {
	}

	public ShardingConfigProvider getShardingConfigProvider() {
		return ShardingEngineFactory.getShardingConfigProvider();
	}

	public ShardingResult sharding(String sql, Object[] params) {
		ShardingConfigProvider scp = getShardingConfigProvider();
		// The cheap checks run before any parsing, and each returns the text unchanged as a single
		// SQLInfo flagged not sharded.
		if (!XDBConfig.isXDBEnabled() || NoShardingHint.isNoShardingSQL(sql) || !scp.hasEnabledShardingConfig()) {
			return none(sql, params);
		}
		ShardingSQLCache cache = ShardingEngineFactory.getShardingSQLCache();
		// A FALSE entry marks a text already found to touch no sharded table. The key is the full
		// text, hints included, and ShardingEngineFactory clears the cache when configs change.
		if (Boolean.FALSE.equals(cache.get(sql))) {
			return none(sql, params);
		}
		ShardingHintContext hint = null;
		String body = sql;
		Matcher m = hint_pattern.matcher(sql);
		if (m.find()) {
			hint = ShardingHintContext.fromShardingHintString(m.group());
			body = m.replaceAll("");
		}
		DbType dbType = dbType();
		SQLStatement stmt = parse(body, dbType);
		// Null when parsing failed while unsupported statements are ignored, or when the text
		// holds more than one statement.
		if (stmt == null) {
			return none(sql, params);
		}
		StatementInfo si = new StatementInfo(stmt);
		if (!hasShardingTable(si, scp)) {
			// Only the negative outcome is cached; a routed statement is parsed again on every
			// call.
			cache.put(sql, Boolean.FALSE);
			return none(sql, params);
		}
		MetricsCollector.getCurrent().sqlFeature().setSharding(true);
		if (hint != null) {
			// The hint becomes the thread's current ShardingHintContext while routing runs, and
			// the finally block closes it even when routing throws.
			hint.set();
		}
		// Contexts stack across nested calls; close puts the outer one back.
		try (ShardingContext ctx = ShardingContext.create()) {
			ctx.setStatementType(si.getStatementType());
			ShardingResult sr;
			switch (si.getStatementType()) {
			case select:
				sr = select((SQLSelectStatement) stmt, params, dbType);
				break;
			case insert:
				sr = insert(si, params, dbType);
				break;
			case update:
				// PrepareUpdate runs only when the UPDATE's own target table has an enabled
				// config. It is given the original text with its hint, not the stripped body.
				ShardingConfig uc = scp.getConfig(SQLUtil.unWrapSQLTableName(((SQLUpdateStatement) stmt).getTableName().toString()));
				if (uc != null && uc.isEnabled()) {
					new PrepareUpdate(new UpdateShardingSQL(new SQLInfo(sql, params, false), si)).prepare();
				}
				sr = ShardingResult.shardingResult(toSQLInfos(stmt, si, params, dbType), si, null);
				break;
			case delete:
				sr = ShardingResult.shardingResult(toSQLInfos(stmt, si, params, dbType), si, null);
				break;
			default:
				// Any other statement type on a sharded table is an error, unless the config says
				// to ignore unsupported statements; then it runs unchanged.
				if (!XDBConfig.get().isIgnoreUnsupportedStatement()) {
					throw new XdbException("Unsupported statement on sharded table: " + sql);
				}
				return none(sql, params);
			}
			// Reads the thread's current hint, which a caller may have set even when this text
			// carried none. The hint is stamped on every SQLInfo of each chained union branch.
			ShardingHintContext current = ShardingHintContext.get();
			if (current != null) {
				for (ShardingResult r = sr; r != null; r = r.getUnionShardingResult()) {
					for (SQLInfo i : r.getSQLInfos()) {
						i.setShardingHintContext(current);
					}
				}
			}
			return sr;
		} catch (SQLException e) {
			// A SQLException from routing or table creation surfaces as XDB's unchecked wrapper.
			throw ExceptionUtil.wrap(e);
		} finally {
			if (hint != null) {
				hint.close();
			}
		}
	}

	/**
	 * One result per parameter row; null when the SQL needs no sharding.
	 */
	public ShardingResult[] batchSharding(String sql, List<Object[]> paramsList) {
		// Only the first row decides whether the SQL is sharded, since a non-sharded result has no
		// StatementInfo. paramsList needs at least one row, or get(0) throws. Later rows are
		// routed one by one, so they can land in different sharding tables.
		ShardingResult first = sharding(sql, paramsList.get(0));
		if (first.getStatementInfo() == null) {
			return null;
		}
		ShardingResult[] ret = new ShardingResult[paramsList.size()];
		ret[0] = first;
		for (int i = 1; i < ret.length; i++) {
			ret[i] = sharding(sql, paramsList.get(i));
		}
		return ret;
	}

	private static ShardingResult none(String sql, Object[] params) {
		return ShardingResult.noShardingResult(new SQLInfo[] { new SQLInfo(sql, params, false) });
	}

	private static DbType dbType() {
		// The dialect comes from the current connection holder, so a ConnectionProvider must be
		// set; an unknown id falls back to mysql.
		DbType t = DbType.of(ConnectionProvider.get().getConnectionHolder().getDBType().getId());
		return t == null ? DbType.mysql : t;
	}

	/**
	 * Druid knows no KSQL TOP: it is taken out before parsing and kept as a KSQLTop on the first
	 * query block, which the merge pages by and the printed SQL carries again.
	 */
	private static SQLStatement parse(String sql, DbType dbType) {
		try {
			// The leading comment blocks are cut off first so that the TOP pattern, anchored at
			// the start, can see the SELECT.
			Matcher head = head_pattern.matcher(sql);
			String comments = head.find() ? head.group() : null;
			sql = comments == null ? sql : sql.substring(head.end());
			Matcher top = top_pattern.matcher(sql);
			boolean hasTop = top.find();
			// With TOP the text is rebuilt as the select prefix plus everything after the TOP
			// clause. For example, 'select top 10, 20 a from t' parses as 'select  a from t', with
			// row count 10 and offset 20 kept aside.
			List<SQLStatement> list = SQLUtils.parseStatements(hasTop ? top.group(1) + sql.substring(top.end()) : sql, dbType);
			if (hasTop && list.size() == 1) {
				((SQLSelectStatement) list.get(0)).getSelect().getFirstQueryBlock().putAttribute(KSQLTop.class.getName(), new KSQLTop(
						new SQLIntegerExpr(Integer.parseInt(top.group(2))), top.group(3) == null ? null : new SQLIntegerExpr(Integer.parseInt(top.group(3)))));
			}
			if (comments != null && list.size() == 1) {
				list.get(0).putAttribute(HEAD_COMMENTS, comments);
			}
			// Several statements in one text are not routed; null makes the caller run the text as
			// it is.
			return list.size() == 1 ? list.get(0) : null;
		} catch (ParserException e) {
			// Only when unsupported statements are ignored is the parse error logged and the SQL
			// run unrouted; otherwise the ParserException propagates.
			if (XDBConfig.get().isIgnoreUnsupportedStatement()) {
				log.warn("XDB can not parse, run as it is: " + sql + " (" + e.getMessage() + ')');
				return null;
			}
			throw e;
		}
	}

	private static boolean hasShardingTable(StatementInfo si, ShardingConfigProvider scp) {
		// Returns true at the first table with an enabled config; a disabled config counts as not
		// sharded.
		for (TableInfo ti : si.getTableInfos()) {
			ShardingConfig c = scp.getConfig(ti.getTable());
			if (c != null && c.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	// ---- select ----

	private ShardingResult select(SQLSelectStatement stmt, Object[] params, DbType dbType) throws SQLException {
		SQLSelectQuery query = stmt.getSelect().getQuery();
		// A plain query is routed once; a UNION is split into branches, and each branch is routed
		// on its own.
		if (!(query instanceof SQLUnionQuery)) {
			return selectOne(stmt, params, dbType);
		}
		List<SQLSelectQuery> branches = new ArrayList<>();
		List<UnionType> ops = new ArrayList<>();
		// The union tree is flattened left to right. For 'a UNION b UNION ALL c' the branches are
		// [a, b, c] and ops is [UNION, UNION_ALL], so ops.get(i) joins branch i to branch i+1.
		flattenUnion(query, branches, ops);
		ShardingResult next = null;
		// The loop builds back to front, so each branch's result links to the rest already built
		// and branch 0 comes out as the head. The last branch has no operator after it and becomes
		// the plain tail.
		for (int i = branches.size() - 1; i >= 0; i--) {
			SQLSelectStatement bs = new SQLSelectStatement(new SQLSelect(branches.get(i)), dbType);
			// Each branch statement carries the head comments, so every printed branch SQL starts
			// with them.
			bs.putAttribute(HEAD_COMMENTS, stmt.getAttribute(HEAD_COMMENTS));
			ShardingResult r = selectOne(bs, params, dbType);
			next = next == null ? r
					: ShardingResult.shardingResultWithUnion(r.getSQLInfos(), r.getStatementInfo(), ops.get(i), next, stmt,
							r.getSelectFeature());
		}
		return next;
	}

	private static void flattenUnion(SQLSelectQuery q, List<SQLSelectQuery> branches, List<UnionType> ops) {
		if (q instanceof SQLUnionQuery) {
			SQLUnionQuery u = (SQLUnionQuery) q;
			flattenUnion(u.getLeft(), branches, ops);
			ops.add(u.getOperator() == SQLUnionOperator.UNION_ALL ? UnionType.UNION_ALL : UnionType.UNION);
			flattenUnion(u.getRight(), branches, ops);
		} else {
			branches.add(q);
		}
	}

	private ShardingResult selectOne(SQLSelectStatement stmt, Object[] params, DbType dbType) throws SQLException {
		StatementInfo si = new StatementInfo(stmt);
		Optional<SelfSharding> spec = SpecUtil.specSharding(si, getShardingConfigProvider());
		// A special statement shape is rewritten in place first. The StatementInfo is then rebuilt
		// because its table sources may have changed.
		if (spec.isPresent()) {
			spec.get().rewrite();
			si = new StatementInfo(stmt);
		}
		MergeFeatureVisitor mfv = new MergeFeatureVisitor(stmt);
		// A KSQL TOP stored on the first query block is fed to the same visitor, so the merge
		// features include the paging.
		KSQLTop top = top(stmt);
		if (top != null) {
			top.accept(mfv);
		}
		SelectFeature sf = mfv.getSelectFeature();
		return ShardingResult.shardingResult(toSQLInfos(stmt, si, params, dbType), si, sf);
	}

	// ---- insert ----

	private ShardingResult insert(StatementInfo si, Object[] params, DbType dbType) throws SQLException {
		SQLInsertStatement stmt = (SQLInsertStatement) si.getSQLStatement();
		// Only VALUES inserts are routed; INSERT ... SELECT is rejected.
		if (stmt.getQuery() != null) {
			throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon, "insert ... select into a sharded table: " + stmt);
		}
		TableInfo ti = new TableInfo(stmt.getTableSource());
		ShardingConfig config = getShardingConfigProvider().getConfig(ti.getTable());
		AbstractShardingStrategy strategy = (AbstractShardingStrategy) config.getShardingStrategy();
		String[] fields = config.getShardingFields();
		// Holds the column names in column order, so position k in this list lines up with value k
		// of each row.
		List<String> columns = new ArrayList<>(stmt.getColumns().size());
		for (SQLExpr c : stmt.getColumns()) {
			columns.add(PropertyInfo.of(c, true).getField());
		}
		// fieldColumns[i] is the column position of sharding field i. For example, fields [fid]
		// with columns [fname, fid] give [1]. A missing sharding field is refused, since no index
		// could be computed without it.
		int[] fieldColumns = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			fieldColumns[i] = columns.indexOf(fields[i]);
			if (fieldColumns[i] < 0) {
				throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
						"insert into " + ti.getTable() + " without its sharding field " + fields[i]);
			}
		}
		// Each sharding field acts as an equality filter on the row's value.
		FilterType[] fts = FilterTypeUtil.getEqFilterTypes(fields.length);
		// A LinkedHashMap keeps the indexes in the order their first rows appear, so the output
		// SQL follows that order.
		Map<Long, List<SQLInsertStatement.ValuesClause>> byIndex = new LinkedHashMap<>();
		try {
			for (SQLInsertStatement.ValuesClause vc : stmt.getValuesList()) {
				ParamsGroup pg = new ParamsGroup();
				List<SQLExpr> values = vc.getValues();
				// pg collects every column value of the row, by name and position, for the PK
				// index record; values beyond the column list are skipped.
				for (int k = 0; k < values.size() && k < columns.size(); k++) {
					pg.add(columns.get(k), k, valueOf(values.get(k), params));
				}
				Object[] vs = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					vs[i] = valueOf(values.get(fieldColumns[i]), params);
				}
				long[] indexies = strategy.shardingIndex(fts, vs);
				// Each row must map to exactly one index; zero or several indexes for a row is an
				// error.
				if (indexies.length != 1) {
					throw new XdbException("No single sharding index for the row of " + ti.getTable() + ": " + java.util.Arrays.toString(vs));
				}
				long index = indexies[0];
				// The group's sharding tables at this index are created before any SQL targets
				// them.
				ensureGroupTables(config, index);
				// Only a main table whose strategy uses an index PK records the row's PK. flush
				// runs only after every row has succeeded, while discard runs in finally either
				// way.
				if (config instanceof MainTableConfig && strategy.isIndexPK()) {
					strategy.getIndexPKStore().insertPKShardingIndex(config.getTable(), index, strategy.getPKField(),
							config.getOptions().getIndexDefines(), pg);
				}
				byIndex.computeIfAbsent(index, k -> new ArrayList<>()).add(vc);
			}
			BatchInsertIndexPKAction.flush();
		} finally {
			BatchInsertIndexPKAction.discard();
		}
		// The shared AST's values list is replaced for each index and restored at the end.
		List<SQLInsertStatement.ValuesClause> all = new ArrayList<>(stmt.getValuesList());
		List<SQLInfo> ret = new ArrayList<>(byIndex.size());
		for (Map.Entry<Long, List<SQLInsertStatement.ValuesClause>> e : byIndex.entrySet()) {
			// For example, rows r1, r2, r3 with indexes 0, 1, 0 give two statements: r1 and r3 go
			// into index 0, and r2 goes into index 1.
			stmt.getValuesList().clear();
			stmt.getValuesList().addAll(e.getValue());
			// Parameters are bound after the swap, so each statement gets only the parameters of
			// the marks in its own rows.
			Object[] bound = bindParams(stmt, params);
			SQLExpr old = stmt.getTableSource().getExpr();
			// The logical table name is replaced by the sharding table at the index for printing,
			// then put back.
			stmt.getTableSource().setExpr(new SQLIdentifierExpr(TableName.of(ti.getTable()).getShardingTable(e.getKey())));
			Object comments = stmt.getAttribute(HEAD_COMMENTS);
			ret.add(new SQLInfo((comments == null ? "" : comments) + SQLUtils.toSQLString(stmt, dbType), bound, true));
			stmt.getTableSource().setExpr(old);
		}
		stmt.getValuesList().clear();
		stmt.getValuesList().addAll(all);
		return ShardingResult.shardingResult(ret.toArray(new SQLInfo[ret.size()]), si, null);
	}

	private static Object valueOf(SQLExpr e, Object[] params) {
		// A mark takes params at its index and unwraps a SelfSetParameter. A literal gives its
		// value. Anything else, or a mark out of range, gives null.
		if (e instanceof SQLVariantRefExpr) {
			int i = ((SQLVariantRefExpr) e).getIndex();
			Object v = params != null && i >= 0 && i < params.length ? params[i] : null;
			return v instanceof SelfSetParameter ? ((SelfSetParameter) v).getValue() : v;
		}
		if (e instanceof SQLValuableExpr) {
			return ((SQLValuableExpr) e).getValue();
		}
		return null;
	}

	/**
	 * Every table of the config's group gets its sharding table at the index.
	 */
	private void ensureGroupTables(ShardingConfig config, long index) throws SQLException {
		// Climbing to the main table means every table of the group gets a table at the index, not
		// just the inserted one.
		ShardingConfig root = config;
		while (root instanceof ChildrenTableConfig) {
			root = ((ChildrenTableConfig) root).getParent();
		}
		TableManager tm = XDBConfig.getTableManager();
		for (ShardingConfig c : getShardingConfigProvider().getConfigs(root.getTable())) {
			// The strategy is initialised before the existence check; the sharding table is
			// created only when it is absent.
			c.getShardingStrategy().ensureTableInited();
			if (!tm.existTable(TableName.of(c.getTable()).getShardingTable(index))) {
				tm.createShardingTable(c.getTable(), index);
			}
		}
	}

	// ---- routing and printing ----

	private SQLInfo[] toSQLInfos(SQLStatement stmt, StatementInfo si, Object[] params, DbType dbType) throws SQLException {
		// Gives one assignment per combination of group indexes, and each assignment is printed as
		// one SQL.
		List<Map<TableInfo, ShardingGroupTable>> assigns = route(si, params);
		// Parameters are bound once and the same array is shared by every printed SQL. bindParams
		// may first expand list marks in the AST, so it runs before any printing.
		Object[] bound = bindParams(stmt, params);
		SQLInfo[] ret = new SQLInfo[assigns.size()];
		boolean select = stmt instanceof SQLSelectStatement;
		KSQLTop top = top(stmt);
		// TOP is put back as text. The printed query is taken to start with SELECT, and those six
		// characters are replaced; for example, row count 10 and offset 20 give 'SELECT TOP 10, 20
		// ...'.
		String topText = top == null ? null : "SELECT TOP " + top.getRowCount() + (top.getOffset() == null ? "" : ", " + top.getOffset());
		Object comments = stmt.getAttribute(HEAD_COMMENTS);
		for (int k = 0; k < ret.length; k++) {
			Map<TableInfo, ShardingGroupTable> assign = assigns.get(k);
			List<Object[]> saved = new ArrayList<>(assign.size());
			for (Map.Entry<TableInfo, ShardingGroupTable> e : assign.entrySet()) {
				SQLExprTableSource ts = e.getKey().getTableSource();
				// Each table's original expression and alias are saved so the AST can be restored
				// after each print.
				saved.add(new Object[] { ts, ts.getExpr(), ts.getAlias() });
				ts.setExpr(new SQLIdentifierExpr(e.getValue().getShardingTable(e.getKey().getTable())));
				// In a SELECT, an unaliased table gets its logical name as alias, so columns
				// qualified by that name still refer to the renamed sharding table.
				if (ts.getAlias() == null && select) {
					ts.setAlias(e.getKey().getTable());
				}
			}
			String text = SQLUtils.toSQLString(stmt, dbType);
			if (topText != null) {
				text = topText + text.substring("SELECT".length());
			}
			ret[k] = new SQLInfo((comments == null ? "" : comments) + text, bound, true);
			for (Object[] s : saved) {
				((SQLExprTableSource) s[0]).setExpr((SQLExpr) s[1]);
				((SQLExprTableSource) s[0]).setAlias((String) s[2]);
			}
		}
		return ret;
	}

	private static KSQLTop top(SQLStatement stmt) {
		return stmt instanceof SQLSelectStatement
				? (KSQLTop) ((SQLSelectStatement) stmt).getSelect().getFirstQueryBlock().getAttribute(KSQLTop.class.getName())
				: null;
	}

	/**
	 * Each table group's indexes, combined over the groups; a group no row can match reads its
	 * prototype tables.
	 */
	private List<Map<TableInfo, ShardingGroupTable>> route(StatementInfo si, Object[] params) throws SQLException {
		ShardingConfigProvider scp = getShardingConfigProvider();
		// Tables are grouped by the main table at the root of their config chain; tables without
		// an enabled config keep their names.
		Map<String, List<TableInfo>> groups = new LinkedHashMap<>();
		Map<String, ShardingConfig> roots = new LinkedHashMap<>();
		for (TableInfo ti : si.getTableInfos()) {
			ShardingConfig c = scp.getConfig(ti.getTable());
			if (c == null || !c.isEnabled()) {
				continue;
			}
			ShardingConfig root = c;
			while (root instanceof ChildrenTableConfig) {
				root = ((ChildrenTableConfig) root).getParent();
			}
			groups.computeIfAbsent(root.getTable(), k -> new ArrayList<>()).add(ti);
			roots.put(root.getTable(), root);
		}
		List<Map<TableInfo, ShardingGroupTable>> ret = new ArrayList<>();
		ret.add(new LinkedHashMap<>());
		for (Map.Entry<String, List<TableInfo>> g : groups.entrySet()) {
			// A group's indexes are the intersection over its tables. For example, table A
			// allowing {1,2,3} and its child B allowing {2,3,4} give {2,3}.
			Set<Long> indexies = null;
			for (TableInfo ti : g.getValue()) {
				ShardingConfig c = scp.getConfig(ti.getTable());
				Set<Long> s = new HashSet<>();
				for (ShardingGroupTable sgt : c.getShardingStrategy().shardingGroups(ti, whereOf(ti), params)) {
					// Prototype entries returned by a strategy add no index.
					if (!sgt.isPrototype()) {
						s.add(sgt.getShardingIndex());
					}
				}
				if (indexies == null) {
					indexies = s;
				} else {
					indexies.retainAll(s);
				}
			}
			List<ShardingGroupTable> sgts = new ArrayList<>();
			// A TreeSet puts the indexes in ascending order, so the printed SQLs follow index
			// order.
			for (Long i : new TreeSet<>(indexies)) {
				sgts.add(ShardingGroupTable.of(g.getKey(), i));
			}
			// For example, {1} and {2} intersect to nothing, which leaves a single prototype
			// assignment for the group.
			if (sgts.isEmpty()) {
				sgts.add(ShardingGroupTable.prototype(g.getKey()));
			}
			// This forms the cross product with the groups so far. Two groups with 2 and 3 indexes
			// give 6 assignments; with no sharded group, the single empty map is returned.
			List<Map<TableInfo, ShardingGroupTable>> next = new ArrayList<>(ret.size() * sgts.size());
			for (Map<TableInfo, ShardingGroupTable> a : ret) {
				for (ShardingGroupTable sgt : sgts) {
					Map<TableInfo, ShardingGroupTable> b = new LinkedHashMap<>(a);
					for (TableInfo ti : g.getValue()) {
						b.put(ti, sgt);
					}
					next.add(b);
				}
			}
			ret = next;
		}
		return ret;
	}

	/**
	 * The WHERE clause that filters a table: that of its query block or statement.
	 */
	private static SQLExpr whereOf(TableInfo ti) {
		// Walks up to the nearest query block, UPDATE or DELETE, so a table inside a subquery is
		// filtered by the subquery's WHERE and not the outer one.
		for (SQLObject x = ti.getTableSource().getParent(); x != null; x = x.getParent()) {
			if (x instanceof SQLSelectQueryBlock) {
				return ((SQLSelectQueryBlock) x).getWhere();
			}
			if (x instanceof SQLUpdateStatement) {
				return ((SQLUpdateStatement) x).getWhere();
			}
			if (x instanceof SQLDeleteStatement) {
				return ((SQLDeleteStatement) x).getWhere();
			}
		}
		return null;
	}

	/**
	 * The parameters of the statement's marks in order. A list parameter of "x in (?)" or "x like ?"
	 * gets one mark per element (the statement is changed so) and passes its elements.
	 */
	private static Object[] bindParams(SQLObject stmt, Object[] params) {
		// Null or empty params are returned as they are, without walking the AST.
		if (params == null || params.length == 0) {
			return params;
		}
		List<SQLVariantRefExpr> refs = new ArrayList<>();
		// a PostgreSQL insert shows its values only to a PostgreSQL visitor
		stmt.accept(new StatementInfo.AnyDialectVisitor() {
			@Override
			public boolean visit(SQLVariantRefExpr x) {
				// Only '?' marks count; named variables are skipped.
				if ("?".equals(x.getName())) {
					refs.add(x);
				}
				return true;
			}
		});
		// Parameters were given but the statement has no marks, so nothing is bound.
		if (refs.isEmpty()) {
			return new Object[0];
		}
		List<Object> ret = new ArrayList<>(params.length);
		for (SQLVariantRefExpr ref : refs) {
			// Marks keep their original parameter index, so after an insert's values list is cut
			// down only the remaining rows' parameters are collected. An index out of range is
			// skipped.
			int i = ref.getIndex();
			if (i < 0 || i >= params.length) {
				continue;
			}
			Object p = params[i];
			List<Object> list = SQLUtil.listValues(p);
			if (list != null && ref.getParent() instanceof SQLExpr) {
				SQLObject parent = ref.getParent();
				SQLUtil.expandInOrLike((SQLExpr) parent, p);
				// An empty list still binds one null to its single mark; a list whose mark has no
				// expression parent is bound as the list object itself.
				ret.addAll(list.isEmpty() ? Collections.singletonList(null) : list);
			} else {
				ret.add(p);
			}
		}
		return ret.toArray();
	}
}
