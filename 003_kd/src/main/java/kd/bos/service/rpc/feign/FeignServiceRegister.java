/*
 * Maps service interface names to implementation class names and lazily creates one shared
 * implementation object per interface. The map starts with the dispatch service and grows through
 * registerService from properties text. In app-split mode, the app ids hosted here are collected
 * at class load; getServiceInstance(appid, interfaceName) returns a local object only for those
 * ids and null otherwise, so the caller falls back to a remote proxy.
 */
package kd.bos.service.rpc.feign;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mservice.spi.rpc.MServiceRegister;

public class FeignServiceRegister implements MServiceRegister {
    /**
     * Interface name to implementation class name.
     */
    private static final Map<String, String> serviceInterfaces = new HashMap<String, String>(4);
    private static final Map<String, Object> serviceInstants = new ConcurrentHashMap<>(4);
    /**
     * Keyed "appid-interface", but every value comes from serviceInstants, so all hosted app ids
     * share one object per interface.
     */
    private static final Map<String, Object> localServiceInstants = new ConcurrentHashMap<>(4);
    /**
     * Stays empty unless the instance is app-split.
     */
    private static final Set<String> appidSet = new HashSet<>(2);

    static {
        serviceInterfaces.put("kd.bos.service.DispatchService", "kd.bos.service.DispatchServiceImpl");
        String[] appIds = Instance.getAppIds();
        if (Instance.isAppSplit() && appIds != null) {
            for (String appId : appIds) {
                appidSet.add(appId);
            }
            //container compatible
            String[] innerAppIds = Instance.getInnerAppIds();
            if (innerAppIds != null) {
                for (String appId : innerAppIds) {
                    appidSet.add(appId);
                }
            }
        }
    }

    public static String getAppids() {
        return appidSet.toString();
    }

    @Override
    public void registerConsumer(String serviceName, String config) {
    }

    @Override
    public void registerService(String serviceName, String config) {
        Properties p = new Properties();
        try {
            // config is properties text such as "interface=a.B" and "class=a.BImpl" on separate
            // lines.
            p.load(new StringReader(config));
            String interfaceName = (String) p.get("interface");
            String className = (String) p.get("class");
            serviceInterfaces.put(interfaceName, className);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.bOS, "registerService error:" + serviceName);
        }
    }

    public static String getServiceClassName(String interfaceName) {
        return serviceInterfaces.get(interfaceName);
    }

    public static Object getServiceInstance(String interfaceName) {
        // An exception from the mapping function leaves nothing cached, so a later call tries
        // again; an unregistered interface gives a null class name and ends in KDException.
        return serviceInstants.computeIfAbsent(interfaceName, k -> {
            String className = serviceInterfaces.get(interfaceName);
            try {
                // Needs an accessible no-argument constructor.
                return Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.bOS, "create service instance error:" + className);
            }
        });
    }

    public static Object getServiceInstance(String appid, String interfaceName) {
        if (appidSet.contains(appid)) {
            String key = appid + "-" + interfaceName;
            return localServiceInstants.computeIfAbsent(key, k -> {
                return getServiceInstance(interfaceName);
            });
        }
        return null;
    }
}
