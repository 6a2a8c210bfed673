/*
 * A lifecycle service that, on a distributed-transaction server node, exposes the transaction
 * dispatch RPC service and registers a consumer for branch dispatch. The constructor makes sure
 * this app's id is in the instance's app list when apps are split. start does the registration,
 * and other nodes only log.
 */
package kd.bos.kdtx.server.service;

import java.util.Arrays;

import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;

public class TCRegisterService implements Service {
    /**
     * Adds the app id only when this node is a server, app split is on, and a non-empty app list
     * lacks it. For example, a list of two other ids gains a third entry, while an empty list is
     * left untouched.
     */
    public TCRegisterService() {
        if (AppUtils.isTCCServer() && Instance.isAppSplit()
                && Instance.getAppIds().length > 0
                && !Arrays.asList(Instance.getAppIds()).contains(AppInfo.APP_ID.getName())) {
            Instance.addAppIds(AppInfo.APP_ID.getName());
        }
    }

    @Override
    public String getName() {
        return TCRegisterService.class.getSimpleName();
    }

    @Override
    public void start() {
        ExceptionLogger.info(TCRegisterService.class, "dtx server register start.");
        // Nodes that are not servers skip registration and log only the start and end messages.
        if (AppUtils.isTCCServer()) {
            ExceptionLogger.info(TCRegisterService.class, "this node is a dtx server.");
            registerRpc();
            ExceptionLogger.info(TCRegisterService.class, "dtx server register finish.");
        }
        ExceptionLogger.info(TCRegisterService.class, "dtx server register end.");
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    /**
     * Publishes the server-side transaction service before registering the branch dispatch
     * consumer.
     */
    private void registerRpc() {
        registerTCCTxService();
        registerTCCBranchConsumer();
    }

    private void registerTCCBranchConsumer() {
        MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getTCCBranchDispatchServiceConsumerConfig();
        ServiceRegister.registerConsumer(DtxBranchDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
    }

    /**
     * Timeout and retry counts come from DtxConfig and are stored as strings. The service is
     * registered under the interface's simple name, with TxDispatchServiceImpl as its
     * implementation.
     */
    private void registerTCCTxService() {
        MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getMServiceServiceConfig(DtxTxDispatchService.class.getName(), TxDispatchServiceImpl.class.getName());
        mServiceRegisterConfig.setServiceTimeout(Integer.toString(DtxConfig.getTxDispatchServiceTimeout()));
        mServiceRegisterConfig.setServiceRetries(Integer.toString(DtxConfig.getTxDispatchServiceRetries()));
        mServiceRegisterConfig.setAppId(AppInfo.APP_ID.getName());
        ServiceRegister.registerService(DtxTxDispatchService.class.getSimpleName(), mServiceRegisterConfig.toString());
    }
}
