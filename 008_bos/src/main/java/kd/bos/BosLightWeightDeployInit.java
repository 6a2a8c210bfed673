/*
 * Sets up a single-process deployment and then starts the Jetty web server. The constructor fills
 * system properties, launches an embedded ZooKeeper on a pool thread, waits briefly, and then
 * loads the configuration client class. setPropertyIfEmpty keeps any value already found through
 * SystemProperties.getWithEnv, while the lines calling System.setProperty directly always
 * overwrite. The constructor must finish before start, so properties and the config address exist
 * when the server reads them.
 */
package kd.bos;

import java.util.concurrent.locks.LockSupport;

import kd.bos.fake.zookeeper.EmbedZookeeperService;
import kd.bos.service.webserver.JettyServer;
import kd.bos.threads.ThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

public class BosLightWeightDeployInit {
    public BosLightWeightDeployInit() {
        setPropertyIfEmpty("appSplit", "false");
        setPropertyIfEmpty("appName", "LightWeightDeploy");
        WebPortUtil.setWebPortIfEmpty("8080");
        System.setProperty("configAppName", "mservice,web");
        System.setProperty("webmserviceinone", "true");
        System.setProperty("lightweightdeploy", "true");

        setPropertyIfEmpty("MONITOR_HTTP_PORT", "9998");
        setPropertyIfEmpty("JMX_HTTP_PORT", "9091");
        setPropertyIfEmpty("monitor.user", "admin");
        setPropertyIfEmpty("monitor.password", "admin");

        setPropertyIfEmpty("JETTY_WEBAPP_PATH", "C:/bos-evn-dev/mservice/webapp");
        setPropertyIfEmpty("JETTY_WEBRES_PATH", "C:/bos-evn-dev/static-file-service/webapp");
        setPropertyIfEmpty("ActionConfigFile", "C:/bos-evn-dev/mservice/conf/actionconfig.xml");
        // The port comes from embed.zookeeper.port, or 12192 when unset, so this address matches
        // the embedded server started next.
        System.setProperty("configUrl", "localhost:" + System.getProperty("embed.zookeeper.port", "12192"));
        System.setProperty("clusterName", "bos-embed");
        // If the embedded ZooKeeper throws, the whole process exits.
        ThreadPools.executeOnce("embedzookeeperMain",() -> {
            try {
                EmbedZookeeperService.main(null);
            }catch (Exception e){
                System.exit(1);
            }
        });
        // Waits about one second (1,000,000,000 ns) without any readiness check, giving ZooKeeper
        // time to start before configuration classes load.
        LockSupport.parkNanos(1000000000L);
        try {
            // Forces the configuration factory class to load now, and any failure is passed to
            // DisCardUtil.discard.
            Class.forName("kd.bos.config.client.ConfigurationFactory");
        } catch (Exception e) {
            DisCardUtil.discard();
        }
    }

    public void start() {
        String[] args = null;
        try {
            JettyServer.main(args);
        } catch (Exception e) {
            throw new IllegalStateException("Web server failed to start", e);
        }
    }

    /**
     * Writes only when getWithEnv returns null, so an existing value of any kind wins.
     */
    protected final void setPropertyIfEmpty(String name, String value) {
        if (SystemProperties.getWithEnv(name) == null) {
            System.setProperty(name, value);
        }
    }

    public static void main(String[] args) {
        BosLightWeightDeployInit e = new BosLightWeightDeployInit();
        e.start();
    }
}
