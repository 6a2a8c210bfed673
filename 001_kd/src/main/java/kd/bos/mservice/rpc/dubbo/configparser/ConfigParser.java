package kd.bos.mservice.rpc.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.AbstractInterfaceConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;

/**
 * Reads a registered service config (properties text, as for every RPC type: {@code interface},
 * for a provider {@code class} and {@code appIds}, for a consumer {@code id} and {@code url}; both
 * {@code timeout}, {@code retries}, {@code scope}) into the Dubbo config its key names: a key ending
 * ".service" gives a provider, ".consumer" a consumer, any other nothing.
 */
public class ConfigParser {
    private static final ConfigParser instance = new ConfigParser();

    public static ConfigParser getInstance() {
        return instance;
    }

    public AbstractConfig[] parse(String key, String text) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(text));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "parse mservice config error:" + key);
        }
        AbstractInterfaceConfig config;
        if (key.endsWith(".service")) {
            KDServiceBean service = new KDServiceBean();
            String className = p.getProperty("class");
            try {
                service.setRef(Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.bOS, "create service instance error:" + className);
            }
            String appIds = p.getProperty("appIds");
            if (appIds != null) {
                service.setAppIds(appIds.split(","));
            }
            service.setInterface(p.getProperty("interface"));
            config = service;
        } else if (key.endsWith(".consumer")) {
            KDReferenceConfig reference = new KDReferenceConfig();
            reference.setId(p.getProperty("id"));
            reference.setUrl(p.getProperty("url"));
            reference.setInterface(p.getProperty("interface"));
            config = reference;
        } else {
            return null;
        }
        String timeout = p.getProperty("timeout");
        if (timeout != null) {
            config.setTimeout(Integer.valueOf(timeout.trim()));
        }
        String retries = p.getProperty("retries");
        if (retries != null) {
            config.setRetries(Integer.valueOf(retries.trim()));
        }
        config.setScope(p.getProperty("scope"));
        return new AbstractConfig[] { config };
    }
}
