package kd.bos.mservice.rpc.dubbo;

import kd.bos.mservice.spi.rpc.MServiceStarter;

/**
 * Starts Dubbo (mservice.rpctype=dubbo): the shared configs and the registry watch, then the
 * registry's dead-provider monitor.
 */
public class DubboServiceStarter implements MServiceStarter {
    @Override
    public void start(long startTime) {
        DubboBeanManager.start(startTime);
        DubboHealthManager.startMonitor();
    }

    @Override
    public void endStart() {
        DubboBeanManager.endStart();
    }
}
