/*
 * Drives one distributed transaction through begin, branch registration, commit and rollback,
 * using the transaction manager returned by TransactionManagerHolder. Whether a transaction is
 * open is judged only by the transaction id in RequestContext. begin refuses when an id is
 * present, the other steps refuse when it is absent, and commit and rollback clear it when they
 * finish. Scene code, type and async flags reach the manager through DtxContext rather than as
 * arguments, and begin and branchRegister clear DtxContext in a finally block. Subclasses supply
 * doCommit, while rollback goes straight to the manager.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.exception.ExceptionUtil;
import kd.bos.kdtx.sdk.tm.TransactionManager;
import kd.bos.kdtx.sdk.tm.TransactionManagerHolder;
import kd.bos.util.StringUtils;

/**
 * session抽象类
 * 提供本地事务提交、回滚以及分支事务注册方法
 * 为TCC和EC两种事务发起方式提供统一模型
 *
 */
public abstract class AbstractSession implements Session {

    private DtxType dtxType;
    private String scenesCode;
    private boolean asyncCommit;
    private boolean asyncRollback;

    @Override
    public void begin() throws Exception {
        try {
            // 判断是否已经开启分布式事务
            assertDtxNotExist();

            // 开启全局事务，保存事务编码以及分布式事务类型
            DtxContext.setTxCode(getScenesCode());
            // The type is sent as the decimal string of its code; if no type was set, getDtxType()
            // is null and the resulting NullPointerException is wrapped as a begin exception.
            DtxContext.setTxType(Integer.toString(getDtxType().getCode()));
            getTm().begin();
        } catch (Exception e) {
            // 统一异常对象
            throw ExceptionUtil.wrapBeginExcpetion(e);
        } finally {
            // Because DtxContext is cleared here even on success, the scene code and type are only
            // available while begin runs; nothing set by begin stays in DtxContext for later
            // steps.
            DtxContext.remove();
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void branchRegister(String cloudId, String appId, String serviceName, String paramType, String param,
                                  String branchScenesCode) throws Exception {
        // The scene codes reach the register call through DtxContext, as in TCCSession.doTry.
        DtxContext.setTxCode(getScenesCode());
        DtxContext.setBranchCode(branchScenesCode);
        try {
            // Delegates with sequence -1; the finally block clears DtxContext whether or not
            // registration succeeds, so these scene codes cannot reach a later call.
            branchRegister(cloudId, appId, serviceName, paramType, param, -1L);
        } finally {
            DtxContext.remove();
        }
    }
    /**
     * 注册分支事务
     *
     * @param cloudId     本地事务的云标识
     * @param appId       本地事务的应用标识
     * @param serviceName 回滚补偿提交服务名
     * @param paramType   参数Json类型
     * @param param       服务参数json数据
     * @param seq         顺序号
     * @throws Exception 注册分支事务异常
     */
    @SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed"})
    @Deprecated
    protected void branchRegister(String cloudId, String appId, String serviceName, String paramType, String param,
                                  long seq) throws Exception {
        try {
            // 判断当前分布式事务是否开启
            assertDtxExist();

            DtxParas tccParas = new DtxParas();
            tccParas.setResource(serviceName);
            tccParas.setAppId(appId);
            tccParas.setCloudId(cloudId);
            tccParas.setSeq(seq);

            // With a null or empty param, neither the type nor the param is set, so any paramType
            // given is dropped.
            if (!StringUtils.isEmpty(param)) {
                tccParas.setParamType(paramType);
                tccParas.setParam(param);
            }

            getTm().branchRegister(tccParas);
        } catch (Exception e) {
            // 统一异常对象
            throw ExceptionUtil.wrapRegisterExcpetion(e);
        }
    }

    @Override
    public void commit() {
        try {
            // The no-argument commit always asks for an asynchronous commit.
            commit(true);
        } catch (Exception e) {
            // 统一异常对象
            throw ExceptionUtil.wrapCommintExcpetion(e);
        }
    }

    /**
     * Whatever the outcome, the transaction id is cleared in finally, so a failed commit cannot be
     * retried on the same request and a new begin becomes possible.
     */
    public void commit(boolean asyncCommit) {
        try {
            // The flag is stored, and copied into DtxContext, before the existence check, so it is
            // written even when no transaction is open.
            setAsyncCommit(asyncCommit);
            // 判断当前分布式事务是否存在
            assertDtxExist();
            //提交
            doCommit();
        } catch (Exception e) {
            // 统一异常对象
            throw ExceptionUtil.wrapCommintExcpetion(e);
        } finally {
            // 清除请求上下文
            cleanRequestContext();
        }
    }

    protected abstract void doCommit() throws Exception;

    @Override
    public void rollback() {
        // Like commit, the no-argument rollback asks for the asynchronous form.
        rollback(true);
    }

    public void rollback(boolean asyncRollback) {
        try {
            // 判断当前分布式事务是否开启
            assertDtxExist();
        } catch (Exception e) {
            // Unlike commit, rolling back with no open transaction is not an error: it is logged
            // and the method returns without touching the manager or the async flag.
            ExceptionLogger.error(AbstractSession.class, "xid is null when rollbacking", e);
            return;
        }

        // Set only once a transaction is known to exist, and before txRollback, so the flag is
        // already in DtxContext when the manager is called.
        setAsyncRollback(asyncRollback);
        try {
            // 回滚全局事务
            getTm().txRollback();
        } catch (Exception e) {
            // 统一异常对象
            throw ExceptionUtil.wrapRollBackExcpetion(e);
        } finally {
            // 清除请求上下文
            cleanRequestContext();
        }
    }

    /**
     * 判断当前分布式事务是否开启
     */
    @SuppressWarnings("WeakerAccess")
    protected void assertDtxNotExist() {
        // A non-null id means a transaction is already open on this request, so nesting is
        // rejected.
        String xid = RequestContext.get().getTccTransactionId();
        if (xid != null) {
            throw new BeginDtxException(DtxErrorCodeConstants.NEST_DTX_ERROR);
        }
    }


    /**
     * 判断当前分布式事务是否开启
     */
    @SuppressWarnings("WeakerAccess")
    protected void assertDtxExist() {
        String xid = RequestContext.get().getTccTransactionId();
        if (xid == null) {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
    }

    /**
     * 从加载器中获取事务管理器
     *
     * @return 事务管理器
     */
    @SuppressWarnings("WeakerAccess")
    protected TransactionManager getTm() {
        // Looked up on every call rather than kept in a field.
        return TransactionManagerHolder.get();
    }

    /**
     * 获取事务场景标识
     *
     * @return 事务场景标识
     */
    public String getScenesCode() {
        return scenesCode;
    }

    /**
     * 设置分布式事务场景标识
     *
     * @param scenesCode 事务场景标识
     */
    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    /**
     * 获取分布式事务类型
     *
     * @return 事务类型
     */
    public DtxType getDtxType() {
        return dtxType;
    }

    /**
     * 设置分布式事务类型
     *
     * @param dtxType 事务类型
     */
    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
        // Also written to DtxContext so that code reading the context, not this session, sees the
        // flag.
        DtxContext.setAsyncCommit(asyncCommit);
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
        // Same mirroring into DtxContext as for the commit flag.
        DtxContext.setAsyncRollback(asyncRollback);
    }

    /**
     * Nulling the id is what marks the transaction as finished for assertDtxExist and
     * assertDtxNotExist.
     */
    private void cleanRequestContext() {
        // 清除请求上下文
        RequestContext.get().setTccTransactionId(null);
    }
}
