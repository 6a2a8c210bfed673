/*
 * Bridges the MServiceRegister SPI to DubboBeanManager by storing consumer and service configs
 * under keys that end in ".consumer" or ".service".
 */
package kd.bos.mservice.rpc.dubbo;

import kd.bos.mservice.spi.rpc.MServiceRegister;

public class DubboServiceRegister implements MServiceRegister {
    @Override
    public void registerConsumer(String name, String config) {
        String key = name;
        // The suffix is added only when missing, so "a" and "a.consumer" both map to the key
        // "a.consumer".
        if (!name.endsWith(".consumer")) {
            key = key + ".consumer";
        }
        DubboBeanManager.registerConfig(key, config);

    }

    @Override
    public void registerService(String name, String config) {
        String key = name;
        if (!name.endsWith(".service")) {
            key = key + ".service";
        }
        DubboBeanManager.registerConfig(key, config);
    }
}
