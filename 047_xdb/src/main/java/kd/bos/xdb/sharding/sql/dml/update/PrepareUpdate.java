/*
 * Before a sharded UPDATE runs, this keeps the partition index table and the physical placement of
 * rows in step with the change. The constructor reads the statement, its parameters and the
 * updated table's sharding config, and rejects joins with any other sharded table. It then chooses
 * which preparations apply: both for a main table, only the index step for a group child table of
 * a main table, and neither otherwise. prepare() runs the index step and then the field step. Each
 * step counts the SET placeholders to find where the WHERE parameters begin, reruns the WHERE as a
 * SELECT to find the affected rows, and then updates the PK table or moves the rows.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.action.sharding.index.UpdateIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public final class PrepareUpdate {
    private Object[] updatePatameters;
    private StatementInfo stmtInfo;
    private SQLUpdateStatement stmt;
    /**
     * Set for a main table or a group child table, and null otherwise; its sharding fields and PK
     * field drive the field step.
     */
    private ShardingConfig config;// need update sharding fields
    /**
     * The main table whose index names and PK table the index step uses; for a group child table
     * this is the parent config.
     */
    private MainTableConfig mainConfig; // need update sharding index
    /**
     * Caches the parsed PropertyInfo for each SET column expression; it is null exactly when both
     * flags are false, so it is only read after a flag has been checked.
     */
    private Map<SQLExpr, PropertyInfo> updateItemPropertyMap;
    private boolean tryPrepareUpdateShardingIndex=false;
    private boolean tryPrepareUpdateShardingField=false;
    public PrepareUpdate(UpdateShardingSQL uss) {
        this.updatePatameters = uss.getSQLInfo().getParams();
        this.stmtInfo = uss.getStatementInfo();
        this.stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();

        // The table name as text serves both for the config lookup and for comparison with each
        // joined table's text.
        String updateTable =  stmt.getTableName().toString();
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
        // Joining is allowed only with tables that have no sharding config; any joined sharded
        // table makes the whole update fail before any preparation is done.
        if (stmtInfo.getTableInfos().size() > 1) {
            for (TableInfo tableInfo : stmtInfo.getTableInfos()) {
                String joinedTable = tableInfo.toString();
                if (updateTable.equals(joinedTable)) {
                    continue;
                }
                ShardingConfig joinedConfig = XDBConfig.getShardingConfigProvider().getConfig(joinedTable);
                if (joinedConfig != null) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
                        BosRes.get("bos-xdb", "UpdateShardingFields_2",
                            "分片表不支持关联表更新:{0} ", new Object[] {joinedTable}));

                }
            }
        }
        // A main table needs both steps, because its sharding fields decide placement and it owns
        // the partition indexes.
        if (config instanceof MainTableConfig) {
            this.config= this.mainConfig = (MainTableConfig) config;
            this.updateItemPropertyMap = new HashMap();
            tryPrepareUpdateShardingIndex=true;
            tryPrepareUpdateShardingField=true;
        } else {
            ChildrenTableConfig childrenConfig = (ChildrenTableConfig)config;
            // A group child table can only change partition index values held for its main table,
            // so only the index step is enabled.
            if (childrenConfig.isGroupTableConfig() && childrenConfig.getParent() instanceof MainTableConfig) {
                this.mainConfig = (MainTableConfig)childrenConfig.getParent();
                this.config = childrenConfig;
                this.updateItemPropertyMap = new HashMap();
                tryPrepareUpdateShardingIndex=true;
            } else {
                // With both flags left false, prepare() does nothing for this statement.
                this.mainConfig = null;
                this.config = null;
                this.updateItemPropertyMap = null;
            }
        }
    }

    /**
     * The index step runs first. The field step may move rows, so running it first would change
     * what the index step's SELECT finds.
     */
    public void prepare() {
        if(tryPrepareUpdateShardingIndex) {
            this.prepareUpdateShardingIndex();
        }
        if(tryPrepareUpdateShardingField) {
            this.prepareUpdateShardingField();
        }
    }

    private void prepareUpdateShardingIndex() {
        // An empty set means partition indexes are not enabled for this table.
        Set<String> indexSet = this.mainConfig.getOptions().getIndexNameSet();
        if (indexSet.isEmpty()) { // 判断是否启用分区索引功能
            return;
        } else {
            final String pkField = ((AbstractShardingStrategy) this.mainConfig.getShardingStrategy()).getPKField();
            AtomicInteger pc = new AtomicInteger();
            // Expressions are allowed here. pc ends up holding the number of placeholders used by
            // all SET items, matched or not, which is where the WHERE parameters start.
            Map<String, UpdateItemValue> updateIndexFieldValueMap = getUpdateFieldValueMap(indexSet, pc, true);
            if (updateIndexFieldValueMap.isEmpty()) { // 判断是否有分区索引字段的更改
                return;
            }
            // 进入分区索引更新逻辑，先查出所有待更新记录pk，然后进行一次性更新
            MetricsCollector mc = MetricsCollector.getCurrent();
            mc.sqlFeature().setWithUpdateIndexField(true);
            final int parameterFrom = pc.get();
            // The SELECT runs on this config's own table, which is the group child table in the
            // child case. The PK table, however, always comes from the main config.
            StringBuilder sql = new StringBuilder(256).append("SELECT ").append(pkField).append(" FROM ")
                .append(this.config.getTable());
            Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
            String pkTable = TableName.of(this.mainConfig.getTable()).getPKTable();
            StringBuilder updateSQL = new StringBuilder(256).append("UPDATE ").append(pkTable).append(" SET ");
            List<Object> updateParams = new ArrayList<>(updateIndexFieldValueMap.size() + 8);
            int i = 0;
            // Parameters are collected in the same order as the placeholders: SET values first,
            // then the PKs found, then the values for the inequality tests.
            for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
                if (i > 0) {
                    updateSQL.append(',');
                }
                UpdateItemValue uv = entry.getValue();
                updateSQL.append(entry.getKey()).append('=').append(uv.getExpr());
                switch (uv.getValueType()) {
                    case SINGLE:
                        updateParams.add(uv.getParam());
                        break;
                    case MULTI:
                        for (Object p : (Object[])uv.getParam()) {
                            updateParams.add(p);
                        }
                        break;
                }
                i++;
            }
            try (XDBManageContext xm = XDB.get().withManageContext()){
                // n marks the point in updateParams where the queried PK values begin.
                int n = updateParams.size();
                try(ResultSet rs = XDB.get().query(sql.toString(), queryParameters)) {
                    while (rs.next()) {
                        updateParams.add(rs.getObject(1));
                    }
                } 
                // If the SELECT matched no rows, nothing is written to the PK table.
                if (updateParams.size() > n) {
                    updateSQL.append(" WHERE FPK IN (");
                    int m = updateParams.size() - n;
                    for (i = 0; i < m; i++) {
                        if (i > 0) {
                            updateSQL.append(',');
                        }
                        updateSQL.append('?');
                    }
                    updateSQL.append(") AND (");
                    // 只更新分区索引值不同的数据
                    i = 0;
                    // For example, SET fa=? with params [x], and PKs 11 and 12 found, gives params
                    // [x,11,12,x] for "... WHERE FPK IN (?,?) AND (fa!=? OR fa IS NULL)".
                    for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
                        if (i > 0) {
                            updateSQL.append(" OR ");
                        }
                        UpdateItemValue uv = entry.getValue();
                        updateSQL.append(entry.getKey()).append("!=").append(uv.getExpr());
                        switch (uv.getValueType()) {
                            case SINGLE:
                                updateParams.add(uv.getParam());
                                // In SQL a comparison with a NULL column is never true, so without
                                // this test rows whose stored index value is NULL would be
                                // skipped.
                                if (uv.isOnlyVarRef()) {
                                    updateSQL.append(" OR ").append(entry.getKey()).append(" IS NULL");
                                }
                                break;
                            case MULTI:
                                for (Object p : (Object[])uv.getParam()) {
                                    updateParams.add(p);
                                }
                                break;
                        }
                        i++;
                    }
                    updateSQL.append(')');
                    if (mc.isActionMetricEnabled()) {
                        mc.actionMetric().stat(new UpdateIndexSpan(pkTable, updateSQL.toString(), updateParams));
                    }
                    mc.sqlFeature().setDoUpdateIndexField(true);
                    // The statement is marked as not sharded so it goes to the PK table unchanged.
                    XDB.get().update(NoShardingHint.genNoShardingSQL(updateSQL.toString()), updateParams.toArray());
                }
            }
            catch (SQLException e) {
                // SQLExceptions from both the query and the update are rethrown in wrapped form.
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    private void prepareUpdateShardingField() {
        final String[] fields = this.config.getShardingFields();
        Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
        List<SQLUpdateSetItem> items = stmt.getItems();
        Set<SQLUpdateSetItem> updateShardingFieldSet = new HashSet();

        // Only SET items whose column is a sharding field count here; if there are none, the
        // method returns without querying anything.
        for (SQLUpdateSetItem updateItem : items) {
            PropertyInfo pi = this.parsePropertyInfo(updateItem.getColumn());
            if (fieldSet.contains(pi.getField())) {
                updateShardingFieldSet.add(updateItem);
            }
        }

        if (updateShardingFieldSet.isEmpty()) {
            return;
        }
        MetricsCollector mc = MetricsCollector.getCurrent();
        mc.sqlFeature().setWithUpdateShardingField(true);
        if (mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
            pm.setUpdateShardingField(true);
            // The field names are put in a TreeSet, so the logged list comes out in a stable
            // sorted order.
            if (XpmConfig.isAlarmupdateShardingField()) {
                Set<String> udpateFields = new TreeSet<>();
                for (SQLUpdateSetItem updateItem : updateShardingFieldSet) {
                    udpateFields.add(this.parsePropertyInfo(updateItem.getColumn()).getField());
                }
                pm.logCallStack(
                    "Update sharding field: " + udpateFields + "\n\tSQL:\n\t" + stmtInfo.toString().replaceAll("\n", "\n\t"));
                pm.setMetricFlag(MetricFlagEnum.updateSharingField);
            }
        }
        final String pkField = ((AbstractShardingStrategy) this.config.getShardingStrategy()).getPKField();
        AtomicInteger pc = new AtomicInteger();
        // With allowExpress false, setting a sharding field to a binary expression throws, because
        // the new value must be a plain bound value.
        Map<String, UpdateItemValue> updateShardingFieldValueMap = getUpdateFieldValueMap(fieldSet, pc, false);
        final int parameterFrom = pc.get();
        StringBuilder sql = new StringBuilder(256).append("SELECT ");
        int i = 0;
        for (String field : fields) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append(field);
            i++;
        }
        // The SELECT lists every sharding field and adds the PK column only when it is not already
        // one of them. For example, fields {fa,fb} with PK fb give "SELECT fa,fb" and PK index 1,
        // while PK fc gives "SELECT fa,fb,fc".
        boolean shardingFieldWithPK = fieldSet.contains(pkField);
        int shardingFieldIndex = -1;
        if (shardingFieldWithPK) {
            for (i = 0; i < fields.length; i++) {
                if (pkField.equals(fields[i])) {
                    shardingFieldIndex = i;
                    break;
                }
            }
        } else {
            sql.append(',').append(pkField);
            shardingFieldIndex = fields.length;
        }
        sql.append(" FROM ").append(stmt.getTableName());
        Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
        // The cast holds because the field step is enabled only for a MainTableConfig.
        ShardingDataMover mover = new ShardingDataMover((MainTableConfig)this.config);
        final int N = fields.length;
        try (XDBManageContext xm = XDB.get().withManageContext()){
            try(ResultSet rs = XDB.get().query(sql.toString(), queryParameters)) {
                // The same two arrays are reused for every row, and their contents are overwritten
                // on each pass.
                Object[] oldValues = new Object[N];
                Object[] newValues = new Object[N];
                boolean hasMoveData = false;
                boolean doUpdate = false;
                while (rs.next()) {
                    if (!doUpdate) {
                        mc.sqlFeature().setDoUpdateShardingField(true);
                        doUpdate = true;
                    }
                    for (i = 0; i < N; i++) {
                        oldValues[i] = rs.getObject(i + 1);
                        if (updateShardingFieldValueMap.containsKey(fields[i])) {
                            // The new value is the SET item's parameter value; sharding fields
                            // that are not being set keep their old value.
                            newValues[i] = updateShardingFieldValueMap.get(fields[i]).getParam();
                        } else {
                            newValues[i] = oldValues[i];
                        }
                    }
                    // With the PK among the sharding fields this is the existing PK value read from
                    // the row.
                    Object pk = shardingFieldWithPK ? oldValues[shardingFieldIndex] : rs.getObject(N + 1);
                    // moveRow returns true when a row was moved. The flag and the metric are set
                    // only once, so onShardingDataMoved runs a single time after all rows.
                    if (mover.moveRow(pk, oldValues, newValues) && !hasMoveData) {
                        mc.sqlFeature().setDoUpdateShardingFieldMoveData(true);
                        hasMoveData = true;
                    }
                }
                if (hasMoveData) {
                    mover.onShardingDataMoved();
                }
            } 
        }
        catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private PropertyInfo parsePropertyInfo(final SQLExpr updateItemExpr) {
        // The key is the column expression object, so each SET column is parsed once and shared by
        // both steps.
        return this.updateItemPropertyMap.computeIfAbsent(updateItemExpr, (k) -> PropertyInfo.of(k, true));
    }

    /**
     * Each SET value is visited against the whole parameter array, and the result maps matched
     * field names to their values.
     */
    private Map<String, UpdateItemValue> getUpdateFieldValueMap(Set<String> fieldSet, AtomicInteger parameterFrom,
        boolean allowExpress) {
        Map<String, UpdateItemValue> updateValueMap = new HashMap(2);
        UpdateItemRefVisitor visitor = new UpdateItemRefVisitor(this.updatePatameters);

        for (final SQLUpdateSetItem updateItem : this.stmt.getItems()) {
            PropertyInfo pp = this.parsePropertyInfo(updateItem.getColumn());
            UpdateItemValue uv = visitor.visitUpdateItemValue(updateItem.getValue());
            int varRefCount = uv.getVarRefCount();
            // Every item's placeholders are counted, including those for fields not in fieldSet,
            // because all SET placeholders come before the WHERE ones.
            if (varRefCount > 0) {
                parameterFrom.set(parameterFrom.get() + varRefCount);
            }
            if (fieldSet.contains(pp.getField())) {
                if (!allowExpress && updateItem.getValue() instanceof SQLBinaryOpExpr) {
                    throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
                        BosRes.get("bos-xdb", "UpdateShardingFields_1",
                            "更新分片属性不支持表达式{0}:{1}。 ", new Object[] {updateItem.getColumn(), updateItem}));
                }
                // If the same field is set twice, the later item replaces the earlier one, but the
                // placeholders of both are still counted.
                updateValueMap.put(pp.getField(), uv);
            }
        }
        return updateValueMap;
    }

    private Object[] buildWhereAndQueryParameter(StringBuilder sql, int parameterFrom) {
        // With no WHERE, nothing is appended and the parameters are null, so the SELECT covers the
        // whole table.
        if (this.stmt.getWhere() == null) {
            return null;
        } else {
            // A clone is expanded so that the IN/LIKE rewriting does not change the statement that
            // will still be executed.
            SQLExpr where = this.stmt.getWhere().clone();
            ConditionVisitor cv = new ConditionVisitor();
            where.accept(cv);
            List<Object> queryParameters = new ArrayList(this.updatePatameters.length - parameterFrom);
            for (int i = parameterFrom; i < this.updatePatameters.length; i++) {
                queryParameters.add(this.updatePatameters[i]);
            }
            // like/IN -> (1) =
            // like/IN -> (N) OR
            for (ConditionInfo condition : cv.getConditionInfos()) {
                SQLExpr conditionExp = condition.getSQLExpr();
                // posIndex is counted within the WHERE, so parameterFrom is added to find the
                // matching entry in the full parameter array.
                SQLUtil.expandInOrLike(conditionExp, this.updatePatameters[parameterFrom + condition.getPosIndex()]);
            }
            StringBuilder wsql = new StringBuilder(64);
            SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(wsql);
            where.accept(visitor);
            sql.append(" WHERE ").append(wsql.toString());
            // flatten parameter
            List<Object> ret = new ArrayList(queryParameters.size());
            for (Object param : queryParameters) {
                // Array parameters are spread into their elements in order, through reflection so
                // primitive arrays work too; for example [5, {1,2}] becomes [5,1,2].
                if (param != null && param.getClass().isArray()) {
                    int i = 0;
                    for (int n = Array.getLength(param); i < n; i++) {
                        ret.add(Array.get(param, i));
                    }
                } else {
                    ret.add(param);
                }
            }
            return ret.toArray();
        }
    }
}
