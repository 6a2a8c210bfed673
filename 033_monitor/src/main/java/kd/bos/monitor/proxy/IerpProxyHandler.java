package kd.bos.monitor.proxy;

/**
 * ProxyHandler2 for the web app's AlgoX pages: the node's page follows "/proxy3/" in the path.
 */
public class IerpProxyHandler extends ProxyHandler2 {

    public IerpProxyHandler() {
        super("/proxy3/");
    }
}
