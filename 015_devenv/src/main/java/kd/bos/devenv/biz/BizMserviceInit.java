/*
 * Launches the biz microservice. The constructor adds monitor and JMX port defaults after the base
 * ones, and start logs and hands fireStarted to Starter.start as a callback, so Starter notifies
 * the listeners instead of the code polling a port.
 */
package kd.bos.devenv.biz;

import kd.bos.devenv.bos.BosMserviceInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.starter.Starter;

/**
 * 初始化类--业务服务
 */
public class BizMserviceInit extends BizInit {
    
    /**
     * 业务服务初始化
     */
    public BizMserviceInit() {
        super("mservice");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9999");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9092");
    }
    
    /**
     * 启动业务服务
     */
    @Override
    public void start() {
        Log logger = LogFactory.getLog(BizMserviceInit.class);
        logger.info("begin to start mservice................");
        Starter.start(() -> fireStarted());
    }
    
    /**
     * 入口函数--业务服务初始化
     * @param args
     */
    public static void main(String[] args) {
        new BizMserviceInit().start();
    }

}
