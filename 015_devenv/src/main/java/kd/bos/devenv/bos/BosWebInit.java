package kd.bos.devenv.bos;

import kd.bos.service.webserver.JettyServer;
import kd.bos.util.WebPortUtil;

/**
 * Bos Web服务启动类
 *
 */
public class BosWebInit extends BosInit {
    
    /**
     * 构造器：
     * key ：名称
     * value ：值
     */
    public BosWebInit() {
        super("web");
        // Set here so the watcher thread in start can read the port it polls.
        WebPortUtil.setWebPortIfEmpty("8080");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9998");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9091");
        setPropertyIfEmpty("dubbo.consumer.url", "dubbo://localhost:20880");
        setPropertyIfEmpty("dubbo.consumer.url.qing", "dubbo://localhost:30880");
    }
    
    /**
     * Web服务启动方法
     */
    @Override
    public void start() {
        // This must come before JettyServer.main. The watcher thread fires listeners once the web
        // port accepts connections.
        fireStartedWaitForWeb();
        String[] args = null;
        try {
            // A startup exception is rethrown so the failure is reported to the caller.
            JettyServer.main(args);
        } catch (Exception e) {
            throw new IllegalStateException("Web server failed to start", e);
        }
    }
    
    /**
     * 主函数
     * @param args
     */
    public static void main(String[] args) {
        new BosWebInit().start();
    }

}
