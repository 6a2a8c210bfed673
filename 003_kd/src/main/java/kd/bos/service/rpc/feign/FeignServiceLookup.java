/*
 * Resolves a service interface to either a local implementation or a cached remote Feign proxy. A
 * static block decides once whether local lookup is allowed: always on debug instances, otherwise
 * from the feign.lookup.local property, or, when that is absent, off if the JVM was started with a
 * JDWP agent. lookup maps debug calls to the "debug" app id, resolves through doLookupImpl, and
 * wraps non-proxy results with FeignLocalDebugProxy when local lookup is allowed.
 */
package kd.bos.service.rpc.feign;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.rpc.feign.debug.FeignLocalDebugProxy;
import kd.bos.util.AppUtils;

public class FeignServiceLookup implements MServiceLookup {

    /**
     * Keys are interface name plus ":" plus app id in split mode ("a.B:fi"), or the bare interface
     * name otherwise ("a.B").
     */
    private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();

    private static boolean debugInstance = false;

    private static boolean canlooluplocal = true;

    static {
        debugInstance = Instance.isDebugInstance();

        if (debugInstance) {
            canlooluplocal = true;
        } else {
            // Any failure reading the property or runtime arguments leaves the default true.
            try {
                String lookupProperty = System.getProperty("feign.lookup.local");
                if (lookupProperty == null) {
                    RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                    List<String> inputArgs = runtimeMXBean.getInputArguments();
                    for (String arg : inputArgs) {
                        if (arg.startsWith("-agentlib:jdwp")) {
                            canlooluplocal = false;
                            break;
                        }
                    }
                } else {
                    canlooluplocal = Boolean.parseBoolean(lookupProperty);
                }
            } catch (Throwable e) {
                //ignore
            }
        }
    }

    @Override
    public <T> T lookup(Class<T> clazz, String appId) {
        boolean debugMode = DebugUtil.isDebugMode();
        // 将debug环境的查找仍指到同一实例(当前单实例，重新进入appIdInstanceMap缓存表)
        if (debugMode || debugInstance) {
            // All debug lookups therefore share one cache entry per interface, such as
            // "a.B:debug".
            appId = "debug";
        }
        T obj = doLookupImpl(clazz, appId);
        // Only FeignProxyFactory results are Proxy instances, so only local implementations get
        // debug wrapping.
        if (!(obj instanceof Proxy)) {// 非远程代理时，再扫描是否需要本地调试
            if (canlooluplocal) {
                obj = FeignLocalDebugProxy.debugProxy(clazz, obj);
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private <T> T doLookupImpl(Class<T> clazz, String appId) {
        // Without app split, and for apps not deployed alone, the app id plays no part in the
        // lookup.
        if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
            /*
             * 非应用物理拆分 与 非独立部署应用 统一走lookupNotAppSplit接口
             */
            return lookupNotAppSplit(clazz);
        }
        //local调用，优先返回本地实例
        if (canlooluplocal) {
            // Null when this instance does not host appId, which falls through to a remote proxy.
            Object o = FeignServiceRegister.getServiceInstance(appId, clazz.getName());
            if (o != null) {
                return (T) o;
            }
        }
        String key = clazz.getName() + ":" + appId;

        return (T) appIdInstanceMap.computeIfAbsent(key, k -> {
            return FeignProxyFactory.createProxy(clazz, appId);
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T lookupNotAppSplit(Class<T> clazz) {
        //local 匹配优先
        Object o = FeignServiceRegister.getServiceInstance(clazz.getName());
        // The local instance wins only when local lookup is allowed; otherwise one appId-less
        // proxy per interface is cached.
        if (canlooluplocal && o != null) {
            return (T) o;
        }
        String key = clazz.getName();
        return (T) appIdInstanceMap.computeIfAbsent(key, k -> {
            return FeignProxyFactory.createProxy(clazz, null);
        });
    }
}
