// Stands in for the platform's addition to Dubbo 2.6 (com.alibaba.dubbo.remoting.transport.ConnectSurelyLossCallBack), which cannot be had.
package com.alibaba.dubbo.remoting.transport;

/**
 * Called once a client's connection to a provider is taken as lost for good.
 */
public interface ConnectSurelyLossCallBack {
    void call();
}
