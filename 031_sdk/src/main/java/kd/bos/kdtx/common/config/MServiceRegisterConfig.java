/*
 * Three static factories build the settings for registering a provider or one of two consumers,
 * and toString renders those settings as java.util.Properties text. A provider config carries the
 * interface and class. A consumer config carries the interface plus timeout and retries read from
 * DtxConfig, and the participant-side one also fixes appIds to the coordinator app. The setters
 * let a caller override app, timeout or retries after a factory has filled them. Fields that stay
 * null are left out of the text.
 */
package kd.bos.kdtx.common.config;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import kd.bos.kdtx.common.constant.AppInfo;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;

/**
 * The register config of a distributed-transaction RPC service or consumer; toString gives the
 * properties text ServiceRegister takes (interface, class, appIds, timeout, retries).
 */
public class MServiceRegisterConfig {

    /**
     * All values are strings because they go straight into Properties through setProperty.
     */
    private String interfaceName;
    private String className;
    private String appId;
    private String serviceTimeout;
    private String serviceRetries;

    /**
     * A provider of the interface served by the class.
     */
    public static MServiceRegisterConfig getMServiceServiceConfig(String interfaceName, String className) {
        MServiceRegisterConfig config = new MServiceRegisterConfig();
        config.interfaceName = interfaceName;
        config.className = className;
        return config;
    }

    /**
     * The participant's consumer of the coordinator's DtxTxDispatchService (app kdtx).
     */
    public static MServiceRegisterConfig getTCCTxDispatchServiceConsumerConfig() {
        MServiceRegisterConfig config = new MServiceRegisterConfig();
        config.interfaceName = DtxTxDispatchService.class.getName();
        config.appId = AppInfo.APP_ID.getName();
        // The numbers read from DtxConfig become decimal strings here; for example, 2 retries
        // becomes "2".
        config.serviceTimeout = Integer.toString(DtxConfig.getTxDispatchServiceTimeout());
        config.serviceRetries = Integer.toString(DtxConfig.getTxDispatchServiceRetries());
        return config;
    }

    /**
     * The coordinator's consumer of the participants' DtxBranchDispatchService.
     */
    public static MServiceRegisterConfig getTCCBranchDispatchServiceConsumerConfig() {
        // No appId is set here, unlike in the participant-side consumer, so appIds is absent from
        // the text unless setAppId is called.
        MServiceRegisterConfig config = new MServiceRegisterConfig();
        config.interfaceName = DtxBranchDispatchService.class.getName();
        config.serviceTimeout = Integer.toString(DtxConfig.getBranchDispatchServiceTimeout());
        config.serviceRetries = Integer.toString(DtxConfig.getBranchDispatchServiceRetries());
        return config;
    }

    public void setServiceTimeout(String serviceTimeout) {
        this.serviceTimeout = serviceTimeout;
    }

    public void setServiceRetries(String serviceRetries) {
        this.serviceRetries = serviceRetries;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        // Properties is a hash table, so the order of the keys in the output is not fixed.
        Properties p = new Properties();
        put(p, "interface", interfaceName);
        put(p, "class", className);
        put(p, "appIds", appId);
        put(p, "timeout", serviceTimeout);
        put(p, "retries", serviceRetries);
        StringWriter writer = new StringWriter();
        try {
            // With a null comment, store writes only a date comment line before the escaped
            // entries. Writing to a StringWriter raises no IOException, so the catch only
            // satisfies the checked signature.
            p.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    /**
     * Null values must be skipped, because Properties, being a Hashtable, throws
     * NullPointerException for a null value.
     */
    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
