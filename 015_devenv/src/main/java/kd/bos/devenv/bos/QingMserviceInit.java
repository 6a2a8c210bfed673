/*
 * Launches the Qing microservice under the bos cluster defaults and adds monitor, JMX and dubbo
 * protocol port defaults. The protocol port matches the Qing consumer URL set by the web
 * launchers, and start notifies listeners through the callback it passes to Starter.start.
 */
package kd.bos.devenv.bos;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.starter.Starter;

/**
 * Qing微服务初始化
 */
public class QingMserviceInit extends BosInit {
    
    /**
     * 构造器：
     * 设置监控、JMX与dubbo端口
     */
    public QingMserviceInit() {
        super("mservice-qing");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9997");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9093");
        setPropertyIfEmpty("dubbo.protocol.port", "30880");
    }
    
    /**
     * 启动方法
     */
    @Override
    public void start() {
        Log logger = LogFactory.getLog(QingMserviceInit.class);
        logger.info("begin to start Qing mservice................");
        Starter.start(() -> fireStarted());
    }
    
    /**
     * 主函数
     * @param args
     */
    public static void main(String[] args) {
        new QingMserviceInit().start();
    }

}
