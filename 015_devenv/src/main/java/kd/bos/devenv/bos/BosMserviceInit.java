/*
 * Launches the bos microservice. After the bos base defaults it adds monitor and JMX port
 * defaults, and start logs and passes fireStarted to Starter.start, which then decides when
 * listeners are notified.
 */
package kd.bos.devenv.bos;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.starter.Starter;

/**
 * BosMservice启动
 */
public class BosMserviceInit extends BosInit {
    
    /**
     * 构造器：
     * 设置监控与JMX端口
     */
    public BosMserviceInit() {
        super("mservice");
        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9999");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9092");
    }
    
    /**
     * 启动
     */
    @Override
    public void start() {
        Log logger = LogFactory.getLog(BosMserviceInit.class);
        logger.info("begin to start mservice................");
        Starter.start(() -> fireStarted());
    }
    
    /**
     * 主函数
     * @param args
     */
    public static void main(String[] args) {
        new BosMserviceInit().start();
    }

}
