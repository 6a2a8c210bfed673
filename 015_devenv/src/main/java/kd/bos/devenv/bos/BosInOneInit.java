/*
 * Runs the web server and the microservice in one process. configAppName and webmserviceinone are
 * set with System.setProperty, which overwrites any launch value, while the other keys use
 * setPropertyIfEmpty and keep an existing value. start launches the port-watching thread, then
 * calls JettyServer.main with null arguments and wraps any failure in IllegalStateException.
 */
package kd.bos.devenv.bos;

import kd.bos.service.webserver.JettyServer;
import kd.bos.util.WebPortUtil;

/**
 * 启动init
 */
public class BosInOneInit extends BosInit {

    /**
     * 构造器：
     * 设置web与mservice合并运行所需的系统参数
     */
    public BosInOneInit() {
        super("oneservice");
        // This is set before start runs, so the watcher thread can read the web port.
        WebPortUtil.setWebPortIfEmpty("8080");
        System.setProperty("configAppName", "mservice,web");
        System.setProperty("webmserviceinone", "true");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9998");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9091");
        setPropertyIfEmpty("dubbo.consumer.url", "dubbo://localhost:20880");
        setPropertyIfEmpty("dubbo.consumer.url.qing", "dubbo://localhost:30880");
    }

    /**
     * 启动
     */
    @Override
    public void start() {
        fireStartedWaitForWeb();
        String[] args = null;
        try {
            // A startup exception is passed on to the caller.
            JettyServer.main(args);
        } catch (Exception e) {
            throw new IllegalStateException("web server failed to start", e);
        }
    }

    /**
     * 主函数
     * @param args
     */
    public static void main(String[] args) {
        new BosInOneInit().start();
    }

}
