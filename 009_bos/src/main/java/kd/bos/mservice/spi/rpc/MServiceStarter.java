package kd.bos.mservice.spi.rpc;

/**
 * Starts an RPC framework (named by mservice.rpctype): start before the services are registered,
 * endStart after.
 */
public interface MServiceStarter {
    void start(long startTime);

    void endStart();
}
