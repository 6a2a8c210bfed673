/*
 * Per-account runtime that reaches archive service classes by name through reflection. It holds
 * the state loadArchiveConfigs coordinates on: a loaded flag, a lock object and the thread doing
 * the load. The first get() for an account builds an instance, which runs DBArchiveManager setup
 * and so registers another reload listener. One loader instance is shared by all accounts.
 */
package kd.bos.db.archive;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;

public final class DBArchiveRuntime {
    private final static ArchiveConfigLoader archiveConfigLoader;
    private static Method isAccountEnable;
    private static Method loadHasArchiveEntity;
    private static Method loadArchivePlanName;

    static {
        // Any missing class or method fails class initialization, so nothing in this class works
        // without these classes present.
        try {
            archiveConfigLoader = (ArchiveConfigLoader) Class.forName("kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl").newInstance();
            isAccountEnable = Class.forName("kd.bos.archive.config.AccountEnable").getMethod("isAccountEnable");
            Class<?> archiveServiceClass = Class.forName("kd.bos.archive.service.ArchiveService");
            loadHasArchiveEntity = archiveServiceClass.getMethod("loadHasArchiveEntity",String.class);
            loadArchivePlanName = archiveServiceClass.getMethod("loadArchivePlanName",String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final static Map<String, DBArchiveRuntime> instanceMap = new ConcurrentHashMap<>();

    private DBArchiveRuntime() {
        DBArchiveManager.get().setup();
    }

    public static DBArchiveRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // Keyed by account id alone, while ArchiveConfigProvider keys by tenant and account.
        return instanceMap.computeIfAbsent(accountId, key -> new DBArchiveRuntime());
    }

    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();

    AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    Object getConfigLoadLock() {
        return configLoadLock;
    }

    public int loadArchiveConfigs(boolean forceReload) {
        return DBArchiveManager.get().loadArchiveConfigs(forceReload);
    }

    public boolean getArchiveAccountEnable() {
        try {
            // A static method, hence the null target; any reflective or thrown error is wrapped in
            // a RuntimeException.
            return (boolean) isAccountEnable.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object loadHasArchiveEntity(String entityNumber) {
        try {
            // The service result is returned untyped, with errors wrapped as above.
            return loadHasArchiveEntity.invoke(null,entityNumber);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object loadArchivePlanName(String archiveRouteKey) {
        try {
            return loadArchivePlanName.invoke(null,archiveRouteKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static ArchiveConfigLoader getArchiveConfigLoader() {
        return archiveConfigLoader;
    }
}
