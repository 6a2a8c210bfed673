package kd.bos.ha.manager;

import java.util.List;
import java.util.Map;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.ha.http.service.api.ServiceStatusManage;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.mservice.monitor.ZkManagerService;

/**
 * The node's ServerManager: pausing unexports its RPC services and drops its monitor node, so the
 * cluster routes no more work to it, and marks it paused (Instance.isPausedServiceByMonitor, which
 * the k8s probe reports); reusing clears the mark (the RPC services come back with a restart).
 */
public class ServerManagerImpl implements ServerManager {
    private static final Log logger = LogFactory.getLog(ServerManagerImpl.class);

    @Override
    public void pauseServer() throws Exception {
        Instance.setPausedServiceByMonitor(true);
        ZkManagerService.doUnRegisterRpc();
        ZkManagerService.doUnRegisterMonitor(MonitorConfig.getNodeInfo().getIp());
        logger.warn("service paused by monitor");
    }

    @Override
    public void reuseServer() {
        Instance.setPausedServiceByMonitor(false);
        logger.warn("service reused by monitor");
    }

    @Override
    public void stopServer(long timeoutMillis) throws Exception {
        pauseServer();
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end && hasActiveRequests()) {
            Thread.sleep(500L);
        }
        logger.warn("service stopped by monitor");
        LifecycleManager.stop();
        Runtime.getRuntime().exit(0);
    }

    private static boolean hasActiveRequests() {
        List<Map<String, Object>> status = ServiceStatusManage.getServiceStatus();
        for (Map<String, Object> s : status) {
            Object active = s.get("activeThread");
            if (active instanceof Number && ((Number) active).longValue() > 0) {
                return true;
            }
        }
        return false;
    }
}
