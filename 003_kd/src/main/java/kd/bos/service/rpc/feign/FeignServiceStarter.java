/*
 * Satisfies the MServiceStarter contract; both start hooks do nothing.
 */
package kd.bos.service.rpc.feign;

import kd.bos.mservice.spi.rpc.MServiceStarter;

public class FeignServiceStarter implements MServiceStarter {
    @Override
    public void start(long startTime) {
    }

    @Override
    public void endStart() {
    }
}
