/*
 * Backs the distributed-transaction console. It re-drives stuck or failed global transactions
 * through TransCoordinatorService, records each manual attempt in t_cbs_dtx_retry_stat, and serves
 * list, log and lookup queries over the transaction, log, branch, scene and MCP tables through DB
 * on DBRoute.base. Both retry entry points follow one pattern: set flags on TcContext, read each
 * xid's status with queryTx, choose a commit or rollback action from that status, call the
 * coordinator, then count the attempt. TcContext is removed in a finally block when the batch
 * ends. The list queries build WHERE text from optional filters, where an empty string, zero or -1
 * switches a filter off, and fold joined rows into one object per transaction or scene.
 */
package kd.bos.kdtx.server.compensate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.RetryType;
import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.common.entity.TxBranchSceneInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxMcpInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CompensateService {

    private static final Log LOG = LogFactory.getLog(CompensateService.class);

    /**
     * Created eagerly when the class loads. With the private constructor this is the only
     * instance, and getCompensateService hands it out.
     */
    private static CompensateService compensateService = new CompensateService();

    private CompensateService(){

    }

    public static CompensateService getCompensateService() {
        return compensateService;
    }

    /**
     * Rolls back each listed transaction that is still PREPARING. It returns the xids that were in
     * another status (wrongTxList) and those whose rollback raised a KdtxException (errTxList). A
     * null list returns null. An xid with no transaction row throws KdtxException out of the loop,
     * so the remaining xids are skipped and no response is built.
     */
    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        try {
            // Set before the null check so that every path passes through the outer finally that
            // removes the context. The flag applies to every xid in the batch.
            TcContext.getOrCreate().setAsyncRollback(true);
            if (xids == null) {
                return null;
            }
            List<CompensateResponse.TxInfo> wrongTxList = new ArrayList<>();
            List<CompensateResponse.TxInfo> errTxList = new ArrayList<>();

            for (String xid : xids) {
                // Stays null unless the status allows an action. The finally block checks it to
                // decide whether this xid's attempt is counted.
                ActionType actionType = null;

                //查询事务记录, 检查是否可进行补偿
                TxInfo txInfo = queryTx(xid);

                // Thrown outside the inner try, so it never becomes an errTxList entry; it ends
                // the whole call instead.
                if (txInfo == null) {
                    throw new KdtxException("can not find tx -- xid: " + xid);
                }

                try {
                    TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
                    // A fresh coordinator is made for each xid. The xid is placed in TcContext
                    // before proxyHandleTx, which itself receives only the action type and null.
                    TcContext.getOrCreate().setXid(xid);

                    // Only PREPARING qualifies here. Any other status, including a code that
                    // queryTx could not map, puts the xid in wrongTxList.
                    if (GlobalTxStatus.PREPARING == txInfo.getFtransStatus()) {
                        actionType = ActionType.TX_ROLLBACK;
                    }

                    if (actionType != null) {
                        transCoordinatorService.proxyHandleTx(actionType, null);
                    } else {
                        wrongTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                    }

                } catch (Exception e) {
                    // A KdtxException is a per-xid failure: it is recorded and the loop continues.
                    // Any other exception is logged, wrapped in KdtxException and rethrown, which
                    // stops the batch. The finally below still runs first and counts the attempt.
                    if (!(e instanceof KdtxException)) {
                        LOG.error("prepareTimeoutRollback err", e);
                        throw new KdtxException("prepareTimeoutRollback err", e);
                    }
                    errTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                    LOG.warn("handle compensate err", e);
                } finally {
                    //记录补偿结果, 累加补偿次数
                    if (actionType != null) {
                        // The attempt is counted whenever an action was chosen, whether the
                        // coordinator call succeeded or failed. A failure while writing the count
                        // is only logged. It therefore neither changes the result lists nor
                        // replaces an exception that is already propagating.
                        try {
                            insertOrUpdateRetryLog(xid, RetryType.PREPARE_TIMEOUT);
                        } catch (Exception e) {
                            LOG.error("insertOrUpdateRetryLog err -- xid: " + xid, e);
                        }
                    }
                }
            }

            // Both lists are empty when every xid was handled without a KdtxException.
            CompensateResponse resp = new CompensateResponse();
            resp.setWrongTxList(wrongTxList);
            resp.setErrTxList(errTxList);
            return resp;
        } finally {
            // Clears what this call put on TcContext, including the last xid and the flags, even
            // when an exception escapes.
            TcContext.remove();
        }
    }

    /**
     * Works like prepareTimeoutRollback but covers three cases. COMMIT_FAILED or COMMITTING is
     * retried as a commit, ROLLBACK_FAILED or ROLLBACKING as a rollback, and PREPARING as a
     * rollback counted under PREPARE_TIMEOUT. Both asynchronous flags are set once up front, and
     * the manual-retry flag is set for each xid.
     */
    public CompensateResponse manuallyRetry(List<String> xids) {
        try {
            TcContext.getOrCreate().setAsyncCommit(true);
            TcContext.getOrCreate().setAsyncRollback(true);
            if (xids == null) {
                return null;
            }
            List<CompensateResponse.TxInfo> wrongTxList = new ArrayList<>();
            List<CompensateResponse.TxInfo> errTxList = new ArrayList<>();

            for (String xid : xids) {
                ActionType actionType = null;

                //查询事务记录, 检查是否可进行补偿
                TxInfo txInfo = queryTx(xid);

                if (txInfo == null) {
                    throw new KdtxException("can not find tx -- xid: " + xid);
                }

                // Chosen together with actionType. It selects which counter column the retry log
                // increments.
                RetryType retryType = null;
                try {
                    TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
                    TcContext.getOrCreate().setXid(xid);
                    TcContext.getOrCreate().setManuallyRetry(true);

                    // The three checks compare one status value, so at most one of them matches.
                    // When none matches, action and retry type both stay null and the xid is
                    // reported in wrongTxList.
                    if (GlobalTxStatus.COMMIT_FAILED == txInfo.getFtransStatus() || GlobalTxStatus.COMMITTING == txInfo.getFtransStatus()) {
                        actionType = ActionType.TX_COMMIT;
                        retryType = RetryType.COMMIT_RETRY;
                    }
                    if (GlobalTxStatus.ROLLBACK_FAILED == txInfo.getFtransStatus()|| GlobalTxStatus.ROLLBACKING == txInfo.getFtransStatus()) {
                        actionType = ActionType.TX_ROLLBACK;
                        retryType = RetryType.ROLLBACK_RETRY;
                    }
                    if (GlobalTxStatus.PREPARING == txInfo.getFtransStatus()) {
                        actionType = ActionType.TX_ROLLBACK;
                        retryType = RetryType.PREPARE_TIMEOUT;
                    }

                    if (actionType != null) {
                        transCoordinatorService.proxyHandleTx(actionType, null);
                    } else {
                        wrongTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                    }

                } catch (Exception e) {
                    // Same split as in prepareTimeoutRollback. A KdtxException goes to errTxList
                    // and the loop goes on; anything else is wrapped and ends the call.
                    if (!(e instanceof KdtxException)) {
                        LOG.error("manuallyRetry err", e);
                        throw new KdtxException("manuallyRetry err", e);
                    }
                    errTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                    LOG.warn("manuallyRetry err", e);
                } finally {
                    //记录补偿结果, 累加补偿次数
                    if (actionType != null) {
                        try {
                            // Counting uses the retry type picked above, so a commit retry
                            // increments the commit counter and a rollback retry increments the
                            // rollback counter.
                            insertOrUpdateRetryLog(xid, retryType);
                        } catch (Exception e) {
                            LOG.error("insertOrUpdateRetryLog err -- xid: " + xid, e);
                        }
                    }
                }
            }

            CompensateResponse resp = new CompensateResponse();
            resp.setWrongTxList(wrongTxList);
            resp.setErrTxList(errTxList);
            return resp;
        } finally {
            TcContext.remove();
        }
    }

    /**
     * Loads the scene with this id together with its branch scenes, or returns null when no row
     * matches. A non-numeric id throws NumberFormatException. An empty id drops the filter, and
     * the result is whichever scene comes first out of the grouping map.
     */
    public TxSceneInfo getTxSceneInfoById(String id) {
        List<TxSceneInfo> txSceneInfoList = queryAndSetTxSceneInfo(id);

        if (txSceneInfoList != null && !txSceneInfoList.isEmpty()) {
            return txSceneInfoList.get(0);
        }
        return null;
    }

    /**
     * 查询重试表的数据
     * @return 重试表的数据集
     */
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam) {
        // Returns one TxRetryInfo per transaction that matches the filters, newest first. When
        // paging is requested, a TOP clause carrying limit and start is placed directly after
        // SELECT; otherwise the prefix stays empty.
        String splitPageSql = "";
        // 分页用语拼装
        if (listTxInfoParam.isSplitPage()) {
            splitPageSql = "TOP " + listTxInfoParam.getLimit() + "," + listTxInfoParam.getStart();
        }
        // The %s placeholder receives the WHERE text from getWhereSqlBy, or nothing when no filter
        // applies. ISNULL makes a transaction without a retry-stat row read 0 for both counts. The
        // LEFT JOIN can return several rows per xid, one per retry-stat row.
        String sql = "SELECT " + splitPageSql
                + "trs.fxid as xid, trs.ftx_type as tx_type, trs.fstatus as status, trs.fcreate_time as tx_created_time, trs.fscenes_tx_id as tx_sceneid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count, rs.ftrigger_type as trigger_type, ts.fname as tx_desc "
                + "FROM t_cbs_dtx_transaction AS trs "
                + "LEFT JOIN t_cbs_dtx_retry_stat AS rs ON trs.fxid = rs.fxid "
                + "LEFT JOIN t_cbs_dtx_tx_scenes AS ts ON ts.fid = trs.fscenes_tx_id "
                + " %s ORDER BY trs.fcreate_time DESC";

        final String xidParam = listTxInfoParam.getXid();
        // The scene id arrives as a string and must parse as a long, with 0 meaning no scene
        // filter. A null or non-numeric value throws NumberFormatException before any SQL runs.
        final long sceneIdParam = Long.parseLong(listTxInfoParam.getStrTxSceneId());
        // Status 0 and tx type -1 switch those filters off in getWhereSqlBy.
        final int statusParam = listTxInfoParam.getStatus();
        final String createdTimeFromParam = listTxInfoParam.getTxCreatedTimeFrom();
        final String createdTimeToParam = listTxInfoParam.getTxCreatedTimeTo();
        final TxListType listTypeParam = listTxInfoParam.getTxListType();
        final DtxType dtxTypeParam = listTxInfoParam.getDtxType();
        //事务类型: 0: TCC 1:最终一致
        final int txTypeParam = listTxInfoParam.getTxType();
        //唯一键
        final String bizId = listTxInfoParam.getBizId();

        String wherePart = getWhereSqlBy(xidParam, sceneIdParam, statusParam, createdTimeFromParam, createdTimeToParam, listTypeParam, dtxTypeParam,txTypeParam,bizId);
        //拼接查询sql
        sql = String.format(sql, wherePart);
        // Keyed by xid, so the several rows one transaction can produce are folded into a single
        // TxRetryInfo.
        Map<String, TxRetryInfo> map = new HashMap<>();
        //设置结果
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                String xid = rs.getString("xid");
                int status = rs.getInt("status");
                Date txCreatedTime = rs.getTimestamp("tx_created_time");
                long txSceneId = rs.getLong("tx_sceneid");
                int commitRetryCount = rs.getInt("commit_retry_count");
                int rollbackRetryCount = rs.getInt("rollback_retry_count");
                // A NULL trigger type, from a transaction without a retry-stat row, reads as 0.
                // setRetryCount ignores 0, so the counters are left untouched.
                int triggerType = rs.getInt("trigger_type");
                String txDesc = rs.getString("tx_desc");
                int txType = rs.getInt("tx_type");
                // Fields other than the counts come from the first row seen for an xid; later rows
                // only add counts. Example: rows for xid A with trigger type 1 (commit 3, rollback
                // 0) and trigger type 2 (commit 1, rollback 0) give task counts 3/0 and manual
                // counts 1/0 on one object.
                TxRetryInfo txRetryInfo = map.get(xid);
                if (txRetryInfo == null) {
                    txRetryInfo = new TxRetryInfo();
                    map.put(xid, txRetryInfo);

                    txRetryInfo.setXid(xid);
                    txRetryInfo.setTxCreatedTime(txCreatedTime);
                    txRetryInfo.setTxSceneId(txSceneId);
                    setRetryCount(commitRetryCount, rollbackRetryCount, triggerType, txRetryInfo);
                    txRetryInfo.setStatus(status);
                    txRetryInfo.setTxDesc(txDesc);
                    txRetryInfo.setTxTypeName(getTxTypeName(txType));
                } else {
                    setRetryCount(commitRetryCount, rollbackRetryCount, triggerType, txRetryInfo);
                }
            }
            return null;
        });
        // HashMap iteration does not keep the ORDER BY order, so the values are sorted again by
        // creation time, newest first. A null creation time would make the comparator throw.
        return map.values().stream().sorted(Comparator.comparing(TxRetryInfo::getTxCreatedTime).reversed()).collect(Collectors.toList());
    }

    /**
     * Maps the stored type to a display name. 1 gives the localized eventual-consistency label
     * from ResManager, 0 gives "tcc", and any other value gives "unknown".
     */
    private String getTxTypeName(int txType){
        if(txType==1){
            return ResManager.loadKDString("最终一致", "tcc_tc_0", "bos-kdtx-server");
        }else if(txType== 0){
            return "tcc";
        }else{
            return "unknown";
        }
    }

    /**
     * 查询事务日志信息
     * @param listTxLogParam
     * @return
     */
    public List<TxLogInfo> listTxLog(ListTxLogParam listTxLogParam) {
        // Returns one TxLogInfo per log row, newest first. LEFT JOINs add the scene name, branch
        // resource and branch scene name, which stay null when no joined row exists. Paging uses
        // the same TOP prefix as listTxInfoDataSet.
        String splitPageSql = "";
        // 分页用语拼装
        if (listTxLogParam.isSplitPage()) {
            splitPageSql = "TOP " + listTxLogParam.getLimit() + "," + listTxLogParam.getStart();
        }
        // getLogWhereSql returns either an empty string or text that ends in a space, so ORDER BY
        // can be appended directly.
        String sql = "SELECT " + splitPageSql
                + "tl.fxid as xid, ts.fname as tx_desc, tl.faction_type as action_type, "
                + "tl.ftrigger_type as trigger_type, tl.fresult as result, tl.fbranch_id as branch_xid, "
                + "tsb.fname as branch_desc, tb.fresource as branch_clazz, tl.fremark as remark, "
                + "tl.fcreate_time as start_time, tl.fupdate_time as end_time "
                + "FROM t_cbs_dtx_logs tl "
                + "LEFT JOIN t_cbs_dtx_transaction AS trs ON trs.fxid = tl.fxid "
                + "LEFT JOIN t_cbs_dtx_tx_scenes AS ts ON ts.fid = trs.fscenes_tx_id "
                + "LEFT JOIN t_cbs_dtx_branch AS tb ON tb.fbranch_id = tl.fbranch_id "
                + "LEFT JOIN t_cbs_dtx_branch_scenes AS tsb ON tsb.fid = tb.fscenes_branch_id "
                + getLogWhereSql(listTxLogParam.getXid(), listTxLogParam.getTxSceneId(), listTxLogParam.getStartTimeFrom(),
                listTxLogParam.getStartTimeTo(), listTxLogParam.getBranchXid(), listTxLogParam.getBranchDesc(),
                listTxLogParam.getBranchClazz(), listTxLogParam.getActionType(), listTxLogParam.getTriggerType(),
                listTxLogParam.getResult()) + "ORDER BY tl.fcreate_time desc";

        // Rows are added in result-set order, so the SQL ordering is kept, unlike the map-based
        // queries.
        List<TxLogInfo> txLogInfos = new ArrayList<>();
        //设置结果
        DB.query(DBRoute.base, sql, rs -> {
            while (rs.next()) {
                TxLogInfo txLogInfo = new TxLogInfo();
                txLogInfo.setXid(rs.getString("xid"));
                txLogInfo.setTxDesc(rs.getString("tx_desc"));
                txLogInfo.setActionType(rs.getString("action_type"));
                txLogInfo.setTriggerType(rs.getString("trigger_type"));
                txLogInfo.setResult(rs.getInt("result"));
                txLogInfo.setBranchXid(rs.getString("branch_xid"));
                txLogInfo.setBranchDesc(rs.getString("branch_desc"));
                txLogInfo.setBranchClazz(rs.getString("branch_clazz"));
                txLogInfo.setRemark(rs.getString("remark"));
                txLogInfo.setCreateTime(rs.getTimestamp("start_time"));
                txLogInfo.setUpdatedTime(rs.getTimestamp("end_time"));
                txLogInfos.add(txLogInfo);
            }
            return null;
        });

        return txLogInfos;
    }

    /**
     *
     * 查询 事务场景 以及事务分支集合
     *
     * @return 事务场景集合
     */
    public List<TxSceneInfo> queryTxSceneInfo() {

        // A null id makes getTxSceneInfoQuerySql omit the WHERE clause, so every scene is returned
        // with its branch scenes.
        return queryAndSetTxSceneInfo(null);

    }

    /**
     *
     *  插入或更新 事务场景信息数据
     *
     * @param txSceneInfo 事务场景对象
     */
    public void insertOrUpdateTxSceneInfo(TxSceneInfo txSceneInfo) {
        // With a non-empty id, the scene row is updated and its branch rows are replaced. All
        // existing branch rows of the scene are deleted and the given ones are inserted with
        // freshly generated entry ids, so branch ids change on every save. Without an id, a new
        // scene id is generated and the scene and its branches are inserted. That id is not
        // written back to txSceneInfo.
        List<TxBranchSceneInfo> branchSceneInfoList = txSceneInfo.getBranchSceneInfoList();

        if (StringUtils.isNotEmpty(txSceneInfo.getId())){

            // 事务场景更新 sql
            String txSceneInfoUpdateSql = "update t_cbs_dtx_tx_scenes set fname= ?, fapp = ?, fremark = ?, fupdate_time = now() where fid = ?";
            // 更新参数
            Object[] txSceneUpdateParams = {txSceneInfo.getName(), txSceneInfo.getApp(), txSceneInfo.getRemark(), Long.parseLong(txSceneInfo.getId())};
            // 执行更新语句
            DB.update(DBRoute.base, txSceneInfoUpdateSql, txSceneUpdateParams);

            // 场景id 不为空 则为 更新操作
            // 删除 事务分支场景 表 sql
            String txBranchSceneDelSql = "delete from t_cbs_dtx_branch_scenes where fid=?";
            // 删除参数
            Object[] delTxBranchSceneParam = {Long.parseLong(txSceneInfo.getId())};
            // 执行删除语句
            DB.execute(DBRoute.base, txBranchSceneDelSql, delTxBranchSceneParam);

            // 事务分支插入 sql
            String txBranchSceneInsertSql = "insert into t_cbs_dtx_branch_scenes(fid, fentryid, fcode, fname, fremark, fcreate_time) values (?,?,?,?,?,now())";

            // With a null branch list, the scene is left with no branch rows after the delete
            // above.
            if (branchSceneInfoList != null) {
                List<Object[]> params = new ArrayList<>(branchSceneInfoList.size());

                for (TxBranchSceneInfo branchSceneInfo : branchSceneInfoList) {
                    // Each branch row takes the scene id as fid and gets a new entry id from
                    // ID.genLongId.
                    Object[] txBranchSceneInsertParams = {Long.parseLong(txSceneInfo.getId()), ID.genLongId(), branchSceneInfo.getCode(), branchSceneInfo.getName(), branchSceneInfo.getRemark()};
                    params.add(txBranchSceneInsertParams);
                }
                DB.executeBatch(DBRoute.base, txBranchSceneInsertSql, params);
            }
        } else {

            // 事务场景插入 sql
            String txSceneInsertSql = "insert into t_cbs_dtx_tx_scenes(fid, fcode, fname, fapp, fremark, fcreate_time) values (?,?,?,?,?,now())";
            // Generated here rather than by the caller, and reused as fid for every branch row
            // below.
            long txSceneId = ID.genLongId();
            // 插入参数
            Object[] txSceneInsertParams = {txSceneId, txSceneInfo.getCode(), txSceneInfo.getName(), txSceneInfo.getApp(), txSceneInfo.getRemark()};
            // 执行一条sql插入
            DB.execute(DBRoute.base, txSceneInsertSql, txSceneInsertParams);

            // 事务分支插入 sql
            String txBranchSceneInsertSql = "insert into t_cbs_dtx_branch_scenes(fid, fentryid, fcode, fname,fremark, fcreate_time) values (?,?,?,?,?,now())";

            // Branches are optional; with a null list only the scene row is written.
            if (branchSceneInfoList != null) {
                List<Object[]> params = new ArrayList<>(branchSceneInfoList.size());

                for (TxBranchSceneInfo branchSceneInfo : branchSceneInfoList) {
                    Object[] txBranchSceneInsertParams = {txSceneId, ID.genLongId(), branchSceneInfo.getCode(), branchSceneInfo.getName(), branchSceneInfo.getRemark()};
                    params.add(txBranchSceneInsertParams);
                }

                DB.executeBatch(DBRoute.base, txBranchSceneInsertSql, params);
            }
        }
    }

    /**
     * 末端补偿, 记录补偿结果
     *
     * @param xid
     * @param retryType
     */
    private void insertOrUpdateRetryLog(String xid, RetryType retryType) throws Exception {

        // Only rows with trigger type 2, the manual type in setRetryCount, are counted, so
        // scheduled-task statistics for the same xid are left alone. COUNT always returns exactly
        // one row, which is why the result of next() is not tested.
        String querySql = "SELECT COUNT(1) FROM t_cbs_dtx_retry_stat WHERE fxid = ? and ftrigger_type = 2";
        Object[] params = new Object[] {xid};
        int count = DB.query(DBRoute.base, querySql, params, rs -> {
            rs.next();
            return rs.getInt(1);
        });

        // Zero means this is the first manual attempt for the xid; otherwise the existing row's
        // counter is incremented.
        if (count == 0) {
            insertRetryLog(xid, retryType);
        } else {
            updateRetryLog(xid, retryType);
        }
    }

    /**
     * 末端补偿, 记录补偿结果 (首次操作)
     *
     * @param xid
     * @param retryType
     * @throws Exception
     */
    private void insertRetryLog(String xid, RetryType retryType) throws Exception {
        // The new row starts with trigger type 2 and a 1 in the column that matches the retry
        // type. COMMIT_RETRY gives commit 1 and rollback 0; ROLLBACK_RETRY gives the reverse.
        String sql = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        boolean ret = false;
        if (RetryType.COMMIT_RETRY == retryType) {
            Object[] params = new Object[] {ID.genLongId(), xid, 2, 1, 0};
            ret = DB.execute(DBRoute.base, sql, params);
        } else if (RetryType.ROLLBACK_RETRY == retryType) {
            Object[] params = new Object[] {ID.genLongId(), xid, 2, 0, 1};
            ret = DB.execute(DBRoute.base, sql, params);
        }

        // When no insert ran, or DB.execute returned false, the failure is logged and
        // KdtxException is thrown; the retry loops catch and log it.
        if (!ret) {
            LOG.error("insertRetryLog error xid: " + xid);
            throw new KdtxException("insertRetryLog error");
        }
    }

    /**
     * 末端补偿, 记录补偿结果 (非首次操作)
     * @param xid
     * @param retryType
     * @throws Exception
     */
    private void updateRetryLog(String xid, RetryType retryType) throws Exception {
        // The column to increment is chosen from the retry type and spliced into the statement
        // text. It comes only from these two literals, never from input.
        String retryProp = "";
        if (RetryType.COMMIT_RETRY == retryType ) {
            retryProp  = "fcommit_retry_count";
        }
        if (RetryType.ROLLBACK_RETRY == retryType) {
            retryProp  = "frollback_retry_count";
        }

        // Writing col = col + 1 lets the database add to the stored value at update time rather
        // than to a value read earlier.
        String sql = "UPDATE t_cbs_dtx_retry_stat SET " + retryProp + " = "
                + retryProp + " + 1, fupdate_time = now() WHERE fxid = ? AND ftrigger_type = 2";

        Object[] params = new Object[]{xid};
        boolean ret = DB.execute(DBRoute.base, sql, params);
        // A false result from DB.execute is treated as failure and raised as KdtxException.
        if (!ret) {
            LOG.error("updateRetryLog error xid: " + xid + " retryType type: " + retryType.getName());
            throw new KdtxException("updateRetryLog error.");
        }
    }

    /**
     * 查询 事务信息
     *
     * @param xid 全局事务ID
     * @return 事务信息
     */
    private TxInfo queryTx(String xid) {
        // Reads the status and scene name for one xid, or returns null when no transaction row
        // exists; both retry methods turn null into an exception. Columns are read by position, so
        // the order of the select list matters.
        String sql = "SELECT trs.fstatus, tst.fname FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_tx_scenes tst on tst.fid = trs.fscenes_tx_id WHERE trs.fxid = ?";
        Object[] params = new Object[] {xid};
        return DB.query(DBRoute.base, sql, params, rs -> {
            boolean flag = rs.next();
            if (flag) {
                TxInfo txInfo = new TxInfo();
                txInfo.setFxid(xid);
                int dbStatus = rs.getInt(1);
                // An unrecognised status code is not stored, so the TxInfo keeps whatever default
                // status it has.
                if (GlobalTxStatus.get(dbStatus) != null) {
                    txInfo.setFtransStatus(dbStatus);
                }

                // The scene name comes from a LEFT JOIN and is null for a transaction without a
                // scene row.
                String txName = rs.getString(2);
                txInfo.setTxName(txName);
                return txInfo;
            }
            return null;
        });
    }

    /**
     * 根据入参拼接条件查询sql
     *
     * @param xid
     * @param txSceneId
     * @param status
     * @param txCreatedFrom
     * @param txCreatedTo
     * @return sql语句
     */
    private String getWhereSqlBy(String xid, long txSceneId, int status, String txCreatedFrom, String txCreatedTo,TxListType listType, DtxType dtxType, int txType,String bizId) {
        // Builds the WHERE text for listTxInfoDataSet. It adds the condition for the list type
        // first, then one AND per filter that is set. A null listType throws NullPointerException
        // at the switch, and an unlisted value throws KdtxException.
        String wherePrefix = "WHERE (1 = 1)";
        StringBuilder wherePart = new StringBuilder(wherePrefix);
        switch (listType) {
            case EXCEPTION_TX_ALL:
                wherePart.append(getExceptionAllWhereSql());
                break;
            case EXCEPTION_TX_TO_HANDLE:
                wherePart.append(getToHandleExceptionalTxListWhereSql());
                break;
            case EXCEPTION_TX_HANDEL_SUCCESS:
                wherePart.append(getCompensatedTxListWhereSql());
                break;
            case EXCEPTION_TX_HANDEL_FAIL:
                wherePart.append(getCompensateFailedTxListWhereSql());
                break;
            case TX_ALL:
                wherePart.append(getAllTxListWhereSql());
                break;
            default:
                throw new KdtxException("listType inValid! txListType:" + listType);
        }

        // String filters become quoted literals with their quotes doubled by escapeSql. Numeric
        // filters are appended as numbers.
        if (StringUtils.isNotEmpty(xid)) {
            wherePart.append(" AND trs.fxid='").append(escapeSql(xid)).append("' ");
        }
        if (txSceneId != 0L) {
            wherePart.append(" AND trs.fscenes_tx_id=").append(txSceneId).append(" ");
        }

        // Status 0 and tx type -1 mean "any". Tx type uses a different sentinel because 0 is a
        // real type (TCC).
        if (status != 0) {
            wherePart.append(" AND trs.fstatus='").append(status).append("' ");
        }
        if (txType != -1) {
            wherePart.append(" AND trs.ftx_type='").append(txType).append("' ");
        }

        if (StringUtils.isNotEmpty(txCreatedFrom)) {
            // Date strings are wrapped in the JDBC {ts '...'} escape, so they must be in a form
            // that escape accepts.
            wherePart.append(" AND DATEDIFF(trs.fcreate_time,").append(" {ts'").append(escapeSql(txCreatedFrom)).append("'}").append(") <= 0 ");
        }

        if (StringUtils.isNotEmpty(txCreatedTo)) {
            wherePart.append(" AND DATEDIFF(trs.fcreate_time,").append(" {ts'").append(escapeSql(txCreatedTo)).append("'}").append(") > 0 ");
        }

        if (StringUtils.isNotEmpty(bizId)) {
            // bizId is matched through a subquery on branch rows, so a transaction is listed when
            // any of its branches carries that business id.
            wherePart.append(" AND trs.fxid in (select br.fxid from t_cbs_dtx_branch br where br.fbizid='").append(escapeSql(bizId)).append("') ");
        }
        // 没来加参数
        if(wherePrefix.contentEquals(wherePart)){
            wherePart.delete(0,wherePart.length());
        }
        return wherePart.toString();
    }

    /**
     * 转义字符串字面量中的单引号
     */
    private String escapeSql(String value) {
        // Doubling each single quote keeps the value inside its surrounding quoted literal; for
        // example a'b becomes a''b. Callers check isNotEmpty first, so null is never passed in.
        return value.replace("'", "''");
    }

    private String getExceptionAllWhereSql() {
        // Keeps every transaction that has a manual-trigger retry row. Because rs is LEFT JOINed,
        // transactions without such a row have a NULL trigger type and drop out.
        return " AND rs.ftrigger_type = 2 ";
    }

    /**
     * Keeps transactions whose status is in GlobalTxStatus.getCompensateEnable() and whose manual
     * retry row still shows zero commit and zero rollback attempts. EnumUtils.toString supplies
     * the contents of the IN list.
     */
    private String getToHandleExceptionalTxListWhereSql() {
        // 排查条件 1 ： 出现异常的事务（ 提交异常 or 事务回滚异常 or 事务提交超时 ）
        String exceptionalSqlPrefix = " AND trs.fstatus IN ( %s ) AND rs.fcommit_retry_count = 0 AND rs.frollback_retry_count = 0 AND  rs.ftrigger_type = 2  ";
        return String.format(exceptionalSqlPrefix, EnumUtils.toString(GlobalTxStatus.getCompensateEnable()));
    }

    private String getCompensatedTxListWhereSql() {
        // Keeps transactions that were manually retried at least once and are now in a finished
        // status.
        String sql = " AND trs.fstatus IN ( %s ) AND (rs.fcommit_retry_count > 0 or rs.frollback_retry_count > 0) AND rs.ftrigger_type = 2 ";

        return String.format(sql, EnumUtils.toString(GlobalTxStatus.getFinished()));
    }

    private String getCompensateFailedTxListWhereSql() {
        // Keeps transactions that were manually retried at least once but are not in a finished
        // status. Together with the previous filter, retried transactions split into two groups
        // that never overlap.
        String sql = " AND trs.fstatus NOT IN ( %s ) AND (rs.fcommit_retry_count > 0 or rs.frollback_retry_count > 0) AND rs.ftrigger_type = 2 ";

        return String.format(sql, EnumUtils.toString(GlobalTxStatus.getFinished()));
    }

    private String getAllTxListWhereSql() {

        // Adds no condition, so TX_ALL relies only on the optional filters.
        return "";
    }

    /**
     * 设置 重试次数
     *
     * @param commitRetryCount
     * @param rollbackRetryCount
     * @param triggerType
     * @param txRetryInfo
     */
    private void setRetryCount(int commitRetryCount, int rollbackRetryCount, int triggerType, TxRetryInfo txRetryInfo) {
        // Trigger type 1 fills the scheduled-task counters and 2 fills the manual ones. Any other
        // value, including 0 read from a NULL column, changes nothing. Each call overwrites the
        // counters of its type.
        if (triggerType == 1) { // 定时任务
            txRetryInfo.setTaskCommitRetryCount(commitRetryCount);
            txRetryInfo.setTaskRollbackRetryCount(rollbackRetryCount);
        } else if (triggerType == 2) { // 手动任务
            txRetryInfo.setManCommitRetryCount(commitRetryCount);
            txRetryInfo.setManRollbackRetryCount(rollbackRetryCount);
        }

    }

    /**
     * 拼接查询sql
     *
     * @param xid
     * @param txSceneId
     * @param startTimeFrom
     * @param startTimeTo
     * @param branchXid
     * @param branchDesc
     * @param branchClazz
     * @param actionType
     * @param triggerType
     * @param result
     * @return
     */
    private String getLogWhereSql(String xid, int txSceneId, String startTimeFrom, String startTimeTo, String branchXid, String branchDesc, String branchClazz, int actionType, int triggerType, int result) {
        // Builds the WHERE text for listTxLog from optional filters, skipping empty strings and
        // zero ints. An unfiltered call returns an empty string.
        String wherePrefix = "WHERE (1 = 1)";
        StringBuilder wherePart = new StringBuilder(wherePrefix);
        if (StringUtils.isNotEmpty(xid)) {
            wherePart.append(" AND trs.fxid='").append(escapeSql(xid)).append("' ");
        }
        if (txSceneId != 0) {
            // Unlike getWhereSqlBy, this method writes the scene id and the int filters as quoted
            // literals.
            wherePart.append(" AND trs.fscenes_tx_id='").append(txSceneId).append("' ");
        }
        if (StringUtils.isNotEmpty(startTimeFrom)) {
            wherePart.append(" AND DATEDIFF(tl.fcreate_time,").append(" {ts'").append(escapeSql(startTimeFrom)).append("'}").append(") <= 0 ");
        }
        if (StringUtils.isNotEmpty(startTimeTo)) {
            wherePart.append(" AND DATEDIFF(tl.fcreate_time,").append(" {ts'").append(escapeSql(startTimeTo)).append("'}").append(") > 0 ");
        }
        if (StringUtils.isNotEmpty(branchXid)) {
            wherePart.append(" AND tl.fbranch_id='").append(escapeSql(branchXid)).append("' ");
        }
        if (StringUtils.isNotEmpty(branchDesc)) {
            // Description and class filters match anywhere in the text through LIKE '%value%'.
            // Only quotes are escaped, so a % or _ in the value still acts as a LIKE wildcard.
            wherePart.append(" AND tsb.fname like '%").append(escapeSql(branchDesc)).append("%' ");
        }
        if (StringUtils.isNotEmpty(branchClazz)) {
            wherePart.append(" AND tb.fresource like '%").append(escapeSql(branchClazz)).append("%' ");
        }
        if (actionType != 0) {
            wherePart.append(" AND tl.faction_type='").append(actionType).append("' ");
        }
        if (triggerType != 0) {
            wherePart.append(" AND tl.ftrigger_type='").append(triggerType).append("' ");
        }
        if (result != 0) {
            wherePart.append(" AND tl.fresult='").append(result).append("' ");
        }
        // 没来加参数
        if(wherePrefix.contentEquals(wherePart)){
            wherePart.delete(0,wherePart.length());
        }
        return wherePart.toString();
    }

    /**
     *
     *
     * 查询 事务场景 以及事务分支集合
     *
     * @param id 可选的 id
     * @return
     */
    private List<TxSceneInfo> queryAndSetTxSceneInfo(String id) {

        // Folds the scene-to-branch LEFT JOIN into one TxSceneInfo per scene id, each holding its
        // branch list. Results come from the map's values, so scenes follow no set order, while
        // branches within a scene keep the SQL order by branch name.
        Map<String, TxSceneInfo> map = new HashMap<>(16);
        // 所有数据
        List<TxSceneInfo> ret = new ArrayList<>(16);
        return DB.query(DBRoute.base, getTxSceneInfoQuerySql(id), rs -> {
            while (rs.next()) {
                String txSceneId = rs.getString(1);
                TxSceneInfo txSceneInfo = map.get(txSceneId);
                if (txSceneInfo == null) {
                    // 初始化事务场景记录
                    txSceneInfo = new TxSceneInfo();
                    txSceneInfo.setId(txSceneId);
                    txSceneInfo.setCode(rs.getString(2));
                    txSceneInfo.setName(rs.getString(3));
                    txSceneInfo.setApp(rs.getString(4));
                    txSceneInfo.setRemark(rs.getString(5));
                    // 事务分支记录
                    TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                    // Columns are read by position, so indices 6 to 10 must stay aligned with the
                    // select list in getTxSceneInfoQuerySql.
                    branchSceneInfo.setId(rs.getString(6));
                    branchSceneInfo.setScenesTxId(rs.getString(7));
                    branchSceneInfo.setCode(rs.getString(8));
                    branchSceneInfo.setName(rs.getString(9));
                    branchSceneInfo.setRemark(rs.getString(10));
                    List<TxBranchSceneInfo> branchSceneInfoList = new ArrayList<>(4);
                    branchSceneInfoList.add(branchSceneInfo);
                    txSceneInfo.setBranchSceneInfoList(branchSceneInfoList);
                    map.put(txSceneId, txSceneInfo);
                } else {
                    // map中已存在该场景记录 , 这里可能是因为一对多
                    // 事务分支记录
                    TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                    branchSceneInfo.setId(rs.getString(6));
                    branchSceneInfo.setScenesTxId(rs.getString(7));
                    branchSceneInfo.setCode(rs.getString(8));
                    branchSceneInfo.setName(rs.getString(9));
                    branchSceneInfo.setRemark(rs.getString(10));
                    // Later rows of the same scene only append branches; the scene fields from the
                    // first row are kept.
                    txSceneInfo.getBranchSceneInfoList().add(branchSceneInfo);

                }

            }
            // ret is filled only after all rows are read, and it is what DB.query returns.
            ret.addAll(map.values());
            return ret;
        });

    }

    /**
     * 获取 查询事务的sql语句
     *
     * @param id 可选 id
     * @return sql语句
     */
    private String getTxSceneInfoQuerySql(String id) {

        String idConSql = "";

        if (StringUtils.isNotEmpty(id)) {
            // The id is parsed to a long before concatenation, so only a number reaches the SQL
            // text. A non-numeric id throws NumberFormatException.
            idConSql = "WHERE ts.fid = " + Long.parseLong(id) + " ";
        }

        // queryAndSetTxSceneInfo reads these ten columns by index, so their order must not change.
        return "SELECT ts.fid as id, ts.fcode as code, "
                + "ts.fname as name, ts.fapp as app, ts.fremark as remark, "
                + "tsb.fentryid as b_id, tsb.fid as b_scenes_tx_id, tsb.fcode as b_code, "
                + "tsb.fname as b_name, tsb.fremark as b_remark "
                + "FROM t_cbs_dtx_tx_scenes ts "
                + "LEFT JOIN t_cbs_dtx_branch_scenes tsb ON ts.fid = tsb.fid "
                + idConSql + "ORDER BY ts.fname, tsb.fname";
    }
    /**
     * Parameterised lookup of MCP rows by scene id.
     */
    private static final String Q_MCP = "SELECT FID,FCODE,FNAME,FADRESS,FSCENES_TX_ID FROM t_cbs_dtx_MCP CP WHERE FSCENES_TX_ID =? ";
    /**
     * 获取svc地址
     *
     * @param tx_sceneid 业务场景id
     * @return mcp信息集合
     */
    public List<TxMcpInfo> queryTxMcpInfo(String tx_sceneid) {

        // The scene id must parse as a long; null or non-numeric text throws
        // NumberFormatException. Rows come back in whatever order the database returns, since the
        // statement has no ORDER BY.
        Long id = Long.parseLong(tx_sceneid);

        List<TxMcpInfo> ret = new ArrayList<>(16);
        return DB.query(DBRoute.base, Q_MCP, new Object[]{id}, rs -> {
            while (rs.next()) {
                // 初始化mcp信息
                TxMcpInfo txMcpInfo = new TxMcpInfo();
                txMcpInfo.setFid(rs.getLong("FID"));
                txMcpInfo.setFcode(rs.getString("FCODE"));
                txMcpInfo.setFname(rs.getString("FNAME"));
                txMcpInfo.setFadress(rs.getString("FADRESS"));
                txMcpInfo.setFscenceId(rs.getLong("FSCENES_TX_ID"));
                ret.add(txMcpInfo);
            }
            return ret;
        });

    }

    /**
     *
     *  修改svc地址信息
     *
     * @param txMcpInfo txMcpinfo 对象
     * @param type 0: 删除，1： 新增，2： 更新
     */
    public void updateTxMcpInfo(TxMcpInfo txMcpInfo,int type) {

        // type selects the operation. 2 updates code, name and address of the row with this FID; 1
        // inserts a row; 0 deletes by FID. Any other value does nothing.
        if (type == 2) {
            String txMcpInfoUpdateSql = "UPDATE t_cbs_dtx_MCP SET FCODE=?, FNAME=?, FADRESS=? WHERE FID=?";
            Object[] txMcpUpdateParams = {txMcpInfo.getFcode(), txMcpInfo.getFname(), txMcpInfo.getFadress(), txMcpInfo.getFid()};
            DB.update(DBRoute.base, txMcpInfoUpdateSql, txMcpUpdateParams);
        }else if(type == 1){
            String txMcpInsertSql = "INSERT INTO t_cbs_dtx_MCP(FID,FCODE,FNAME,FADRESS,FSCENES_TX_ID) VALUES(?,?,?,?,?)";
            // No id is generated on insert, so the caller must set a unique FID beforehand.
            Object[] txMcpInsertParams = {txMcpInfo.getFid(),txMcpInfo.getFcode(), txMcpInfo.getFname(), txMcpInfo.getFadress(), txMcpInfo.getFscenceId()};
            DB.execute(DBRoute.base, txMcpInsertSql, txMcpInsertParams);
        }else if(type==0){
            String txMcpDeleteSql = "DELETE FROM t_cbs_dtx_MCP WHERE FID =?";
            Object[] txMcpDeleteParams = {txMcpInfo.getFid()};
            DB.execute(DBRoute.base, txMcpDeleteSql, txMcpDeleteParams);
        }
    }

    /**
     * Finds business ids of the given type that are linked to transactions whose status is not 4
     * or 5, and returns them with the type. Input ids are de-duplicated and queried in chunks of
     * at most 1000 through appendIn; for example, 2500 distinct ids run three queries of 1000,
     * 1000 and 500. An empty list runs no query and returns an empty id list, and a null list
     * throws NullPointerException.
     */
    public TxBusinessInfo queryBusinessInfo(String businessType, List<String> businessIds){
        String sql = "SELECT ctb.fxid, ctb.fbusiness_id FROM t_cbs_dtx_business ctb JOIN t_cbs_dtx_transaction ctt ON ctb.fxid=ctt.fxid WHERE ctt.fstatus not in (4,5) AND ctb.fbusiness_type=?";
        List<String> resultIds = new ArrayList<>(14);
        TxBusinessInfo businessInfo = new TxBusinessInfo();
        businessInfo.setFbusinessType(businessType);
        List<String> distinctList = businessIds.stream().distinct().collect(Collectors.toList());
        List<List<String>> partition = Lists.partition(distinctList, 1000);
        for (List<String> list : partition){
            // A new SqlBuilder for each chunk restarts the statement with the type parameter
            // before the IN list is added.
            SqlBuilder builder = new SqlBuilder();
            builder.append(sql,new Object[]{businessType});
            builder.appendIn("AND ctb.fbusiness_id",list.toArray());
            DB.query(DBRoute.base,builder, rs->{
                while (rs.next()){
                    // fxid is overwritten by each row. After all chunks it holds the xid of the
                    // last row read, or stays unset when nothing matched.
                    businessInfo.setFxid(rs.getString("fxid"));
                    // One id is appended per matching row, so an id linked to several qualifying
                    // transactions appears more than once.
                    resultIds.add(rs.getString("fbusiness_id"));
                }
                return null;
            });
        }
        businessInfo.setBusinessIds(resultIds);
        return businessInfo;
    }

}
