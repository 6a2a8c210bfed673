/*
 * Pairs one local database transaction with one distributed session and drives both together
 * through begin, register, commit or rollback. The constructor picks a TCC session for type TCC
 * and an EC session for any other type, sets the route only on EC sessions, and begins the session
 * straight away. Each finishing call acts on the local handle first and the session second, so if
 * the local step throws, the session is never told. Branch registration only reaches EC sessions,
 * and for TCC sessions register does nothing.
 */
package kd.bos.kdtx.sdk.tm;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.Session;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * 事务处理单位
 * 1.EC 事务时：提供分支事务注册、提交或回滚通知接口
 * 2.TCC事务：提供提交或回滚通知接口
 */
public class DTXHandle implements AutoCloseable {

    /**
     * 本地事务
     */
    private TXHandle txHandle;

    /**
     * 表示全局事务
     */
    private Session session;

    /**
     * EC 事务需要在Session中设置dbRoute
     */
    DTXHandle(DBRoute dbRoute, DtxType type, TXHandle txHandle, String scene){
        this.txHandle = txHandle;
        switch (type){
            case TCC:
                this.session = DtxFactory.createTCC(scene);
                break;
            default:
                this.session = DtxFactory.createEC(scene);
                break;
        }
        // Any failure while setting the route or beginning is logged and surfaced as
        // BeginDtxException. An existing one is rethrown as it is, and others are wrapped with
        // their message, since the constructor declares no checked exception.
        try {
            if (session instanceof ECSession) {
                ((ECSession)session).setDbRoute(dbRoute);
            }
            this.begin();

        } catch (Exception e) {
            ExceptionLogger.error(DTXHandle.class, "Kdtx begin error", e);
            if (e instanceof BeginDtxException) {
                throw (BeginDtxException) e;
            } else {
                throw new BeginDtxException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // The local handle is closed first, then the session is committed: asynchronously for EC
        // and with a plain commit for other types. Leaving a try-with-resources block therefore
        // always sends a session commit.
        txHandle.close();
        if (session instanceof ECSession){
            ((ECSession)session).commit(true);
        }else{
            session.commit();
        }
    }

    /**
     * 提交事务，和close的区别是 close时EC事务总是异步提交
     * @param async  是否异步，true表示异步提交，false表示事务提交后才返回
     */
    public void commit(boolean async){
        txHandle.commit();
        if (session instanceof ECSession){
            ((ECSession)session).commit(async);
        }else{
            session.commit();
        }
    }

    /**
     * Marks the local transaction for rollback rather than ending it, then rolls the session back;
     * async only affects EC sessions, and TCC sessions ignore it.
     */
    public void markRollback(boolean async){
        txHandle.setRollback(true);
        if (session instanceof ECSession){
            ((ECSession)session).rollback(async);
        }else{
            session.rollback();
        }
    }

    private void begin() throws Exception {
        this.session.begin();

    }

    /**
     * 获取本地分支事务管理器句柄
     * @return 本地事务句柄
     */
    public TXHandle getLocalTxHandle(){
        return txHandle;
    }

    /**
     * 向分布式事务注册分支事务
     * @param cloudId 事务业务目标云标识
     * @param appId 应用ID
     * @param serviceName 服务名称
     */
    public void register(String cloudId, String appId, String serviceName){
        // The omitted param, branch scene code and business id are passed on as null.
        if (session instanceof ECSession){
            ((ECSession)session).register(cloudId, appId, serviceName, null, null, null);
        }
    }
    /**
     * 向分布式事务注册分支事务
     * @param cloudId 事务业务目标云标识
     * @param appId 应用ID
     * @param serviceName 服务名称
     * @param param 参数，事务参数
     */
    public void register(String cloudId, String appId, String serviceName, Param param){
        if (session instanceof ECSession){
            ((ECSession)session).register(cloudId, appId, serviceName, param, null, null);
        }
    }
    /**
     * 向分布式事务注册分支事务
     * @param cloudId 事务业务目标云标识
     * @param appId 应用ID
     * @param serviceName 服务名称
     * @param param 参数，事务参数
     * @param branchScenesCode  分支事务场景标识，可为null
     */
    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode){
        if (session instanceof ECSession){
            ((ECSession)session).register(cloudId, appId, serviceName, param, branchScenesCode, null);
        }
    }

    /**
     * 向分布式事务注册分支事务
     * @param cloudId 事务业务目标云标识
     * @param appId 应用ID
     * @param serviceName 服务名称
     * @param param 参数，事务参数
     * @param branchScenesCode  分支事务场景标识，可为null
     * @param bizId 业务标识
     */
    public void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId){
        if (session instanceof ECSession){
            ((ECSession)session).register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
        }
    }
}
