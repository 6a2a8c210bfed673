/*
 * Launches the biz web server. The constructor sets defaults for the web port, monitor port, JMX
 * port and the two dubbo consumer URLs. start launches the port-watching thread before calling
 * JettyServer.main, so that thread is already polling while the server comes up.
 */
package kd.bos.devenv.biz;

import kd.bos.service.webserver.JettyServer;
import kd.bos.util.WebPortUtil;

/**
 * 初始化类--业务Web服务
 */
public class BizWebInit extends BizInit {
    
    /**
     * 业务Web服务初始化
     */
    public BizWebInit() {
        super("web");
        WebPortUtil.setWebPortIfEmpty("8080");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9998");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9091");
        setPropertyIfEmpty("dubbo.consumer.url", "dubbo://localhost:20880");
        setPropertyIfEmpty("dubbo.consumer.url.qing", "dubbo://localhost:30880");
    }
    
    /**
     * 启动业务Web服务
     */
    @Override
    public void start() {
        fireStartedWaitForWeb();
        // JettyServer.main is given null, not an empty array.
        String[] args = null;
        try {
            // A startup exception is rethrown so the failure is reported to the caller.
            JettyServer.main(args);
        } catch (Exception e) {
            throw new IllegalStateException("Web server failed to start", e);
        }
    }
    
    /**
     * 主函数入口，启动服务
     * @param args
     */
    public static void main(String[] args) {
        new BizWebInit().start();
    }

}
