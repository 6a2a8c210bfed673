/*
 * An eventually consistent session that records branches locally and registers them with the
 * transaction manager only at commit. register inserts one row per branch into t_dtx_local_tx_log
 * through the session's dbRoute, inside the caller's open local transaction, numbering the rows
 * for each transaction id. doCommit reads those rows back for the current id and registers each
 * one as a branch, with DtxContext carrying the scene code and branch code, then commits the
 * global transaction. The dbRoute must be set before register. Rollback is inherited unchanged, so
 * it does not read the recorded rows.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ECSession extends AbstractSession {

    private DBRoute dbRoute;

    public ECSession() {
        // The EC type set here is what begin writes into DtxContext as the transaction type.
        setDtxType(DtxType.EC);
    }

    @Override
    protected void doCommit() throws Exception {
        // Repeats the check made in commit, so doCommit also fails on its own when no transaction
        // is open.
        assertDtxExist();

        String xid = RequestContext.get().getTccTransactionId();

        // 获得本地事务列表
        TreeSet<LocalTxLog> localTxLogSet = LocalTxDbHelper.getLocalTxLogList(dbRoute, xid);

        // Branches are registered in the TreeSet's iteration order; with no rows the loop is
        // skipped and txCommit still runs.
        try {
            Iterator iter = localTxLogSet.iterator();
            while (iter.hasNext()) {
                // 注册分支事务
                LocalTxLog localTxLog = (LocalTxLog) iter.next();

                String cloudId = localTxLog.getCloudId();
                String appId = localTxLog.getAppId();
                String serviceName = localTxLog.getResource();
                String paraType = localTxLog.getParaType();
                String paras = localTxLog.getParas();
                String branchScenesCode = localTxLog.getCode();
                String bizId = localTxLog.getBizId();
                long seq = localTxLog.getSeq();

                DtxParas tccParas = new DtxParas();
                tccParas.setCloudId(cloudId);
                tccParas.setAppId(appId);
                tccParas.setResource(serviceName);
                tccParas.setSeq(seq);
                tccParas.setBizId(bizId);

                // As in AbstractSession.branchRegister, the type and param are sent only when the
                // stored params are non-empty.
                if (!StringUtils.isEmpty(paras)) {
                    tccParas.setParamType(paraType);
                    tccParas.setParam(paras);
                }

                // Set on every iteration because each row carries its own branch code, so
                // DtxContext matches the row being registered.
                DtxContext.setTxCode(getScenesCode());
                DtxContext.setBranchCode(branchScenesCode);

                getTm().branchRegister(tccParas);
            }

            // 直接提交
            getTm().txCommit();
        } finally {
            // Clears DtxContext even if a registration fails part-way; in that case txCommit is
            // never reached and the exception goes to commit's wrapper.
            DtxContext.remove();
        }
    }

    /**
     * 设置业务类型
     * @deprecated 方法已经废弃，接口废弃，后续不再支持，请使用 {@link ECSession#setBusinessInfo(List)}
     * @param businessType 业务类型
     */
    @Deprecated
    public void setBusinessType(String businessType) throws Exception {
        // Null or empty values are rejected before anything reaches DtxContext.
        if (StringUtils.isEmpty(businessType)) {
            throw new KdtxException("param businessType can not be null or empty");
        }
        DtxContext.setBusinessType(businessType);
    }

    /**
     * 设置业务类型
     * @param businessIds 业务类型Id
     */
    public void setBusinessInfo(List<String> businessIds) throws Exception {
        // A null or empty list is rejected with KdtxException.
        if (CollectionUtils.isEmpty(businessIds)) {
            throw new KdtxException("param businessIds can not be null or empty");
        }
        DtxContext.setBusinessIds(businessIds);
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId         本地事务的云标识
     * @param appId           本地事务的应用标识
     * @param serviceName     回滚补偿提交服务名
     * @param param           本地事务参数对象
     * @param branchScenesCode 本地事务code，区分同一本地服务的多个事务补偿方法
     * @param bizId           本地事务标识
     */
    public void register(String cloudId, String appId, String serviceName,
                         Param param, String branchScenesCode, String bizId) throws KDException {
        // 判断本地事务是否开启
        if (!TX.inTX()) {
            // The log row must be written inside the caller's local transaction, so registering
            // outside one is refused.
            ExceptionLogger.error(ECSession.class, "local tx has not begin.");
            throw new RegisterDtxException(DtxErrorCodeConstants.LOCAL_TX_EMPTY);
        }
        // 判断上下文标识是否存在
        String fxid = RequestContext.get().getTccTransactionId();

        if (StringUtils.isEmpty(fxid)) {
            ExceptionLogger.error(ECSession.class, "xid is empty, pls confirm the tcc is begin.");
            throw new RegisterDtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
        if (dbRoute == null) {
            ExceptionLogger.error(ECSession.class, "dbRoute is empty, pls set dbRoute.");
            throw new RegisterDtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY);
        }

        // Checks run in a fixed order: local transaction, transaction id, route, then these three
        // names; the first failure decides the error code.
        if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId)
                || StringUtils.isEmpty(serviceName)) {
            ExceptionLogger.error(ECSession.class, "some param is empty, pls confirm.");
            throw new RegisterDtxException(DtxErrorCodeConstants.CLOUDID_OR_APPID_EMPTY);
        }
        // bizId is cut to its first 100 characters, for example a 130-character id keeps
        // characters 0 to 99.
        if (StringUtils.isNotEmpty(bizId) && bizId.length() > 100) {
            bizId = bizId.substring(0, 100);
        }
        String paramType = "";
        String jsonParam = "";
        if (param != null) {
            // The param's runtime class name and its JSON form are stored; a null param stores
            // empty strings for both.
            paramType = param.getClass().getName();
            jsonParam = JsonUtils.getParasStr(param);
        }
        // 将本地事务存入数据库
        if (branchScenesCode == null) {
            // Nulls become empty strings before the insert, so fcode and fbizid never receive null
            // from here.
            branchScenesCode = "";
        }
        if (bizId == null) {
            bizId = "";
        }

        // The next sequence for this xid is 0 when no rows exist, otherwise the largest fseq plus
        // one; for example, rows with 0 and 1 give 2.
        String seqSql = "SELECT CASE WHEN (COUNT(1) = 0) THEN 0 ELSE MAX(fseq) + 1 END FROM t_dtx_local_tx_log WHERE fxid = ?";
        Object[] seqParams = new Object[]{fxid};
        long newSeq = DB.query(dbRoute, seqSql, seqParams, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            // Fallback used only if the query returns no row.
            return 0L;
        });

        String sql = "INSERT INTO t_dtx_local_tx_log(fid,fxid,fseq,fcloud_id,fapp_id,fresource,fpara_type,fparas,fcode,fbizid, fcreate_time)" +
                " VALUES (?,?,?,?,?,?,?,?,?,?,now())";
        // Each row gets a freshly generated long id, and fcreate_time is filled by the database's
        // now().
        Object[] params = new Object[]{ID.genLongId(), fxid, newSeq, cloudId, appId, serviceName, paramType, jsonParam, branchScenesCode, bizId};
        DB.execute(dbRoute, sql, params);
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId     本地事务的云标识
     * @param appId       本地事务的应用标识
     * @param serviceName 回滚补偿提交服务名
     */
    public void register(String cloudId, String appId, String serviceName)
            throws KDException {
        // The shorter overloads pass null for the missing arguments, which the full register turns
        // into empty values.
        register(cloudId, appId, serviceName, null, null, null);
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId     本地事务的云标识
     * @param appId       本地事务的应用标识
     * @param serviceName 回滚补偿提交服务名
     * @param param       本地事务参数对象
     */
    public void register(String cloudId, String appId, String serviceName,
                         Param param) throws KDException {
        register(cloudId, appId, serviceName, param, null, null);
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId         本地事务的云标识
     * @param appId           本地事务的应用标识
     * @param serviceName     回滚补偿提交服务名
     * @param param           本地事务参数对象
     * @param branchScenesCode 本地事务code，区分同一本地服务的多个事务补偿方法
     */
    public void register(String cloudId, String appId, String serviceName,
                         Param param, String branchScenesCode) throws KDException {
        register(cloudId, appId, serviceName, param, branchScenesCode, null);
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    /**
     * Required by register, which throws DB_ROUTE_EMPTY while the route is null.
     */
    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }
}
