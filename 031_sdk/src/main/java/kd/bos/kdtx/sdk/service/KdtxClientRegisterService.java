/*
 * A lifecycle service that, on start, registers this node's distributed-transaction RPC endpoints.
 * Registration is skipped when the kdtx.client.enable system property parses as false. start logs,
 * checks that flag, then registers the branch dispatch service before a consumer for the
 * transaction dispatch service. stop does nothing, and isStarted always reports false.
 */
package kd.bos.kdtx.sdk.service;

import kd.bos.framework.lifecycle.Service;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.config.MServiceRegisterConfig;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.sdk.service.impl.KdtxBranchDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;

/**
 * 分布式事务客户端的服务注册
 *
 */
public class KdtxClientRegisterService implements Service {

    @Override
    public String getName() {
        return KdtxClientRegisterService.class.getSimpleName();
    }

    @Override
    public void start() {
        ExceptionLogger.info(KdtxClientRegisterService.class, "dtx client register start.");
        if (isDtxClientEnable()) {
            ExceptionLogger.info(KdtxClientRegisterService.class, "dtx client is enable.");
            registerRpc();
            ExceptionLogger.info(KdtxClientRegisterService.class, "dtx client register finish.");
        }else {
            ExceptionLogger.info(KdtxClientRegisterService.class, "dtx client is not enable.");
        }
        ExceptionLogger.info(KdtxClientRegisterService.class, "dtx client register end.");
    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isStarted() {
        return false;
    }

    private void registerRpc() {
        registerTCCBranchService();
        registerTCCTxConsumer();
    }

    private void registerTCCTxConsumer() {
        // Registers this node as a consumer of DtxTxDispatchService, the same interface that
        // TxCheckUtil resolves through ServiceLookup.
        MServiceRegisterConfig mServiceRegisterConfig = MServiceRegisterConfig.getTCCTxDispatchServiceConsumerConfig();
        ServiceRegister.registerConsumer(DtxTxDispatchService.class.getSimpleName(),
                                         mServiceRegisterConfig.toString());
    }

    private void registerTCCBranchService() {
        // The config names the interface by its fully qualified name and
        // KdtxBranchDispatchServiceImpl as the implementation; the registration below is keyed by
        // the simple class name instead.
        MServiceRegisterConfig mServiceRegisterConfig
                = MServiceRegisterConfig.getMServiceServiceConfig(DtxBranchDispatchService.class.getName(),
                                                                  KdtxBranchDispatchServiceImpl.class.getName());
        // Timeout and retries come from DtxConfig as ints and are converted with Integer.toString
        // because these setters take strings.
        mServiceRegisterConfig.setServiceTimeout(Integer.toString(DtxConfig.getBranchDispatchServiceTimeout()));
        mServiceRegisterConfig.setServiceRetries(Integer.toString(DtxConfig.getBranchDispatchServiceRetries()));

        ServiceRegister.registerService(DtxBranchDispatchService.class.getSimpleName(),
                                        mServiceRegisterConfig.toString());
    }

    private boolean isDtxClientEnable() {
        // Boolean.parseBoolean is case-insensitive and treats any value other than true as false;
        // when the property is absent, the default "true" leaves the client enabled.
        return Boolean.parseBoolean(System.getProperty("kdtx.client.enable", "true"));
    }
}
