/*
 * Lifecycle service that starts DTS on nodes where it applies. When DTS is enabled, it initialises
 * the config monitor; then, if this node hosts the DTS running app, it joins the "dts" master
 * election and starts the upgrade service. Other DTS code asks isMaster to learn whether this node
 * is the elected master.
 */
package kd.bos.dts.service;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.controller.ConsumerControllerListener;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.util.AppUtils;

/**
 * DTS服务,竞选主从
 */

public class DtsService implements Service {

    /**
     * Set true in the finally block, so the service reports started even when DTS is disabled or
     * start throws.
     */
    private boolean started;

    /**
     * Stays null on nodes that never join the election, and isMaster then returns false.
     */
    private static Elector elector;

    /**
     * Read once at class load from the system property, defaulting to "bos".
     */
    public static final String DTS_RUNNING_APPID = System.getProperty("dts.running.appid", "bos");

    @Override
    public String getName() {
        return "DtsService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        try {
            if (DtsUtils.dtsEnable()) {
                DtsConfigMonitor.init();
                if (isCurrentNodeDeployApp(DTS_RUNNING_APPID)) {
                    elector = ElectFactory.getElector("dts");
                    elector.registerListener(new ConsumerControllerListener());
                    elector.start();
                    DtsUpgradeService.start();
                }
            }
        } finally {
            started = true;
        }
    }

    /**
     * 指定appName 是否部署在该应用云
     */
    private boolean isCurrentNodeDeployApp(String appName) {
        // No node qualifies while the "dts" consumer region is disabled.
        if (!ConfigForInitConsumer.isConsumerRegionEnable("dts")) {
            return false;
        }
        if (Instance.isAppSplit()) {
            String[] appids = Instance.getAppIds();
            if (appids == null) {
                return false;
            }
            for (String appid : appids) {
                // The split-mode match ignores case, while the deploy-alone branch below compares
                // exactly.
                if (appid.equalsIgnoreCase(appName)) {
                    return true;
                }
            }
            return false;
        } else {
            String[] deployAppIds = Instance.getAppIds();
            boolean isCurrentDeployAlone = deployAppIds != null && deployAppIds.length == 1
                    && AppUtils.isDeployAloneApp(deployAppIds[0]);
            // For example, a node deploying only a deploy-alone app "x" returns false for "bos"; a
            // node with several apps, or one ordinary app, returns true for any name.
            if (isCurrentDeployAlone) {
                // 只部署一个并且是独立大应用
                if (appName.equals(deployAppIds[0])) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // 非独立大应用并未做拆分
                return true;
            }
        }
    }

    @Override
    public void stop() {
    }

    public static boolean isMaster() {
        return elector == null ? false : elector.isMaster();
    }

    public static String getMaster() {
        // Looks up the elector by name on each call instead of using the static field.
        return ElectFactory.getElector("dts").getMaster().getInstanceId();
    }
}
