/*
 * Resolves classes by name and creates instances, caching one instance per class for singleton
 * lookups. When the jar_deploy_enable system property is true and the current request has a
 * non-blank account id, lookups go to ClassManagerHelper. Otherwise Class.forName and the local
 * cache are used. Instances are built by a replaceable TypeCreator, which by default calls the
 * no-argument constructor via newInstance.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ext.ClassManagerHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 类型容器
 */
public class TypesContainer {
    private static Map<Class<?>, Object> instancesDict = new ConcurrentHashMap<>();
    /**
     * Read from the system property at class load. The change listener rereads the system property
     * rather than using the value passed to it.
     */
    private static boolean jarDeployEnable = false;
    private static final String JAR_DEPLOY_ENABLE = "jar_deploy_enable";
    private static TypeCreator typeCreator = null;

    static {
        jarDeployEnable = Boolean.parseBoolean(System.getProperty(JAR_DEPLOY_ENABLE));
        ConfigurationUtil.observeChange(JAR_DEPLOY_ENABLE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                jarDeployEnable = Boolean.parseBoolean(System.getProperty(JAR_DEPLOY_ENABLE));
            }
        });
        typeCreator = new TypeCreator() {
            @Override
            public <T> T createInstance(Class<T> type) throws Exception {
                return type.newInstance();
            }
        };
    }

    private static boolean canBeDeploy() {
        // All three conditions must hold; with no request context or a blank account id, lookups
        // take the local path.
        return jarDeployEnable && RequestContext.get() != null && StringUtils.isNotBlank(RequestContext.get().getAccountId());
    }

    /**
     * 根据类型名，获取该类型的单例实例
     *
     * @param type
     * @return
     */
    public static Object getOrRegisterSingletonInstance(String type) {
        if (canBeDeploy()) {
            return ClassManagerHelper.getSingleton(type);
        }
        Class<?> t = getOrRegister(type);
        if (t != null) {
            // A cache hit returns without locking, and only misses synchronize. The second get
            // inside the lock stops two threads that both missed from creating two instances.
            Object ret = instancesDict.get(t);
            // 双重检测
            if (ret == null) {
                synchronized (instancesDict) {
                    ret = instancesDict.get(t);
                    if (ret == null) {
                        ret = createInstance(t);
                        instancesDict.put(t, ret);
                    }
                }
            }
            return ret;
        }
        return null;
    }

    public static Class<?> getOrRegister(String type) {
        if (canBeDeploy()) {
            // The null and empty check below is skipped on this path, so a null name throws
            // NullPointerException at trim.
            return ClassManagerHelper.forName(type.trim());
        }
        Class<?> t;
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type");
        }
        try {
            // Leading and trailing whitespace is trimmed before loading. An unknown class is
            // rethrown as a RuntimeException naming the application.
            t = Class.forName(type.trim());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), type), e);
        }
        return t;
    }

    public static void removeRegister(String type) {
    }

    public static <T> T createInstance(String className) {
        Class<?> type = getOrRegister(className);
        if (type == null) {
            throw new RuntimeException(String.format("%1$s failed to  Create Instance.", className));
        }
        return createInstance(type);
    }

    public static <T> T createInstance(Class<?> type) {
        if (type == null) {
            throw new RuntimeException(" failed to  Create Instance,Class is Null.");
        }
        try {
            // Any failure of the creator, such as a missing no-argument constructor, is wrapped
            // with the class name and the cause's message.
            return (T) typeCreator.createInstance(type);
        } catch (Exception e) {
            throw new RuntimeException(String.format("%1$s failed to  Create Instance:%2$s", type.getName(), e.getMessage()), e);
        }
    }

    public static void setTypeCreator(TypeCreator typeCreator) {
        // Replaces the creator for all later creations, including singleton misses; instances
        // already cached are kept.
        TypesContainer.typeCreator = typeCreator;
    }

    public interface TypeCreator {
        <T> T createInstance(Class<T> type) throws Exception;
    }
}
