/*
 * Launches the Qing microservice under the biz cluster defaults. Its monitor, JMX and dubbo
 * protocol port defaults differ from those of the other launchers, and the protocol port 30880
 * matches the Qing consumer URL that the web launchers set. start notifies listeners through the
 * callback it gives to Starter.start.
 */
package kd.bos.devenv.biz;

import kd.bos.devenv.bos.BosMserviceInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.starter.Starter;

/**
 * 初始化类--Qing业务服务
 */
public class QingMserviceInit extends BizInit {
    
    /**
     * Qing业务服务项目初始化
     */
    public QingMserviceInit() {
        super("mservice-qing");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9997");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9093");
        setPropertyIfEmpty("dubbo.protocol.port", "30880");
    }
    
    /**
     * 启动Qing业务服务
     */
    @Override
    public void start() {
        Log logger = LogFactory.getLog(QingMserviceInit.class);
        logger.info("begin to start Qing mservice................");
        Starter.start(() -> fireStarted());
    }
    
    /**
     * 主函数入口，启动服务
     * @param args
     */
    public static void main(String[] args) {
        new QingMserviceInit().start();
    }

}
