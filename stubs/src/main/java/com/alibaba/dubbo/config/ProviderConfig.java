// Stands in for Dubbo 2.6.12's ProviderConfig, which the platform extended with the provider node's instance id (setInstanceId, called by DubboBeanManager; exported as the URL parameter default.instance.id that MonitorThread reads); written from that caller, the members Dubbo's config classes call and the properties DubboBeanManager sets (Dubbo reads the getters by reflection into the service URLs).
package com.alibaba.dubbo.config;

import com.alibaba.dubbo.config.support.Parameter;

/**
 * Defaults for the services a provider exports: where and how they are served (host, port,
 * server and client transport, codec, thread pool, dispatcher ...), and the node's instance id. Dubbo adds the set values to each
 * service URL with the prefix "default.".
 */
public class ProviderConfig extends AbstractServiceConfig {

    private static final long serialVersionUID = 1L;
    private String host;
    private Integer port;
    private String contextpath;
    private String threadpool;
    private Integer threads;
    private String codec;
    private Integer payload;
    private String dispatcher;
    private String server;
    private String client;
    private String instanceId;
    private Boolean isDefault;

    @Parameter(excluded = true)
    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    /** The context path under another name. */
    public String getPath() {
        return getContextpath();
    }

    public void setPath(String path) {
        setContextpath(path);
    }

    @Parameter(excluded = true)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Parameter(excluded = true)
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Parameter(excluded = true)
    public String getContextpath() {
        return contextpath;
    }

    public void setContextpath(String contextpath) {
        this.contextpath = contextpath;
    }

    public String getThreadpool() {
        return threadpool;
    }

    public void setThreadpool(String threadpool) {
        this.threadpool = threadpool;
    }

    public Integer getThreads() {
        return threads;
    }

    public void setThreads(Integer threads) {
        this.threads = threads;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public Integer getPayload() {
        return payload;
    }

    public void setPayload(Integer payload) {
        this.payload = payload;
    }

    public String getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(String dispatcher) {
        this.dispatcher = dispatcher;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
