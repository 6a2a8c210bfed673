package kd.bos.monitor;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * Starts the node's monitor HTTP server with every monitor page on MONITOR_HTTP_PORT (a system
 * property or environment variable); a node without that setting has none. Starts once.
 */
public class MonitorServerMain {
    private static final Log log = LogFactory.getLog(MonitorServerMain.class);
    private static MonitorHttpServer server;

    public static synchronized void start() throws IOException {
        String port = SystemProperties.getWithEnv("MONITOR_HTTP_PORT");
        if (server != null || StringUtils.isBlank(port)) {
            return;
        }
        MonitorHttpServer s = new MonitorHttpServer(Integer.parseInt(port.trim()));
        MonitorInstaller.install(s);
        EyeInstaller.install(s);
        s.start();
        server = s;
        log.info("monitor http server started on port " + port.trim());
    }
}
