/*
 * Static entry points for an eventually consistent transaction that keep one ECSession in
 * DtxContext between calls. begin validates its inputs, starts the session and only then stores
 * it; register and end look the session up again and fail when it is missing. Any failure caught
 * here, and any setGlobalError call, sets an error flag in DtxContext. After that, register
 * refuses new branches and end rolls back instead of committing. Once end has found the session it
 * clears DtxContext, so begin is needed again before the next register.
 */
package kd.bos.kdtx.sdk.session.ec;

import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.exception.CommitDtxException;
import kd.bos.kdtx.sdk.exception.ExceptionUtil;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.exception.RollbackDtxException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.util.StringUtils;

/**
 * 最终一致性事务门面类
 */
@SuppressWarnings("WeakerAccess")
public final class ECGlobalSession {

    /**
     * 开启最终一致性分布式事务
     *
     * @param scenesCode 分布式事务场景code
     */
    public static void begin(String scenesCode, DBRoute dbRoute) throws KDException {
        // The scene code is checked before the route, so when both are missing the error is
        // TXCODE_EMPTY.
        if (StringUtils.isEmpty(scenesCode)) {
            ExceptionLogger.error(ECGlobalSession.class, "ECGlobalSession begin error, scenesCode is empty");
            throw new BeginDtxException(DtxErrorCodeConstants.TXCODE_EMPTY);
        } else if (dbRoute == null) {
            ExceptionLogger.error(ECGlobalSession.class, "ECGlobalSession begin error, dbRoute is null");
            throw new BeginDtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY);
        }

        ECSession session = DtxFactory.createEC(scenesCode);
        session.setDbRoute(dbRoute);
        // 开启事务
        try {
            session.begin();
        } catch (Exception e) {
            // The error flag is set before rethrowing, but the session is never stored, so a later
            // end fails with SESSION_EMPTY.
            String errorMessage = "ECGlobalSession begin error.";
            error(errorMessage, e);
            throw ExceptionUtil.wrapBeginExcpetion(e);
        }

        // 上下文中保存事务对象
        DtxContext.setDtxSession(session);
    }


    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId          本地事务的云标识
     * @param appId            本地事务的应用标识
     * @param serviceName      回滚补偿提交服务名
     * @param param            本地事务参数对象
     * @param branchScenesCode 本地事务code，区分同一本地服务的多个事务补偿方法
     * @param bizId            本地事务标识
     */
    public static void register(String cloudId,
                                String appId,
                                String serviceName,
                                Param param,
                                String branchScenesCode,
                                String bizId) throws KDException {
        // Once any earlier step has flagged an error, no further branches are accepted.
        if (DtxContext.isError()) {
            throw new RegisterDtxException(DtxErrorCodeConstants.DTX_EXIST_ERROR);
        }
        ECSession session = (ECSession) DtxContext.getDtxSession();
        if (session == null) {
            ExceptionLogger.error(ECGlobalSession.class, "ECGlobalSession register session is null");
            throw new RegisterDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        try {
            // Failures here both flag the context and rethrow, so the caller sees the error and
            // end will roll back.
            session.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        } catch (Exception e) {
            String errorMessage = "ECGlobalSession register error.";
            error(errorMessage, e);
            throw ExceptionUtil.wrapRegisterExcpetion(e);
        }
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId     本地事务的云标识
     * @param appId       本地事务的应用标识
     * @param serviceName 回滚补偿提交服务名
     */
    public static void register(String cloudId,
                                String appId,
                                String serviceName) throws KDException {
        // The short overloads pass null for the missing arguments; ECSession.register turns a null
        // code and bizId into empty strings.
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
    public static void register(String cloudId,
                                String appId,
                                String serviceName,
                                Param param) throws KDException {
        register(cloudId, appId, serviceName, param, null, null);
    }

    /**
     * 注册最终一致性事务分支事务
     *
     * @param cloudId          本地事务的云标识
     * @param appId            本地事务的应用标识
     * @param serviceName      回滚补偿提交服务名
     * @param param            本地事务参数对象
     * @param branchScenesCode 本地事务code，区分同一本地服务的多个事务补偿方法
     */
    public static void register(String cloudId,
                                String appId,
                                String serviceName,
                                Param param,
                                String branchScenesCode) throws KDException {
        register(cloudId, appId, serviceName, param, branchScenesCode, null);
    }


    /**
     * 提交全局事务
     *
     * @param asyncEnd 是否异步提交或者回滚事务
     */
    public static void end(boolean asyncEnd) {
        ECSession session = (ECSession) DtxContext.getDtxSession();
        if (session == null) {
            ExceptionLogger.error(ECGlobalSession.class, "ECGlobalSession end session is null");
            throw new CommitDtxException(DtxErrorCodeConstants.SESSION_EMPTY);
        }

        // Only asyncEnd true sets both flags here; commit(asyncEnd) sets its flag again either
        // way, and rollback only does so when a transaction id is present.
        if (asyncEnd) {
            session.setAsyncCommit(true);
            session.setAsyncRollback(true);
        }

        try {
            // The error flag decides the outcome: flagged means rollback, otherwise commit.
            if (DtxContext.isError()) {
                session.rollback(asyncEnd);
            } else {
                session.commit(asyncEnd);
            }
        } catch (Exception e) {
            String errorMessage = "ECGlobalSession end error.";
            error(errorMessage, e);
            // Only commit and rollback exceptions are rethrown; any other exception is logged,
            // flagged and swallowed, so end returns normally.
            if (e instanceof CommitDtxException) {
                throw (CommitDtxException) e;
            } else if (e instanceof RollbackDtxException) {
                throw (RollbackDtxException) e;
            }
        } finally {
            DtxContext.remove();
        }
    }

    /**
     * 提交全局事务
     */
    public static void end() {
        // The no-argument end is asynchronous.
        end(true);
    }

    /**
     * 设置全局异常标识，最终执行回滚
     *
     * @param message 异常信息
     */
    public static void setGlobalError(String message) {
        error(message, null);
    }

    /**
     * With e null nothing is logged, and an empty message leaves any earlier message in place; the
     * flag is set in every case.
     */
    private static void error(String message, Exception e) {
        if (e != null) {
            ExceptionLogger.error(ECGlobalSession.class, message, e);
        }
        if (!StringUtils.isEmpty(message)) {
            DtxContext.setErrorMessage(message);
        }
        DtxContext.setError(true);
    }
}
