/*
 * Resolves the data source groups of account routes through the maps of DataSourceCreateService,
 * handing each request the current default pool properties and pool kind. A configuration observer
 * keeps those defaults in step with datasource.config by swapping in a freshly parsed Properties
 * object each time. The remaining methods walk the same group maps: to register missing routes, to
 * find which route of an account shares a database with another, to pick a data source for split
 * reads, and to report status and total connection counts.
 */
package kd.bos.db.datasource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Keeps the data source groups of the accounts' routes (through DataSourceCreateService). The
 * pools take the properties in the setting datasource.config (properties text; its
 * datasource.type, or the setting datasource.type, names the pool kind).
 */
final class DataSourceManager {
    private static final Log log = LogFactory.getLog(DataSourceManager.class);

    /**
     * Volatile because the observer callback assigns it while request threads read it; the
     * callback replaces the object instead of editing it.
     */
    private volatile Properties defaultProps = new Properties();

    DataSourceManager() {
        ConfigurationUtil.observeString(DataSourceFactory.datasource_config, "", v -> {
            Properties p = new Properties();
            try {
                p.load(new StringReader(v));
            } catch (IOException e) {
                // Even after a load error, p still becomes the defaults with whatever entries were
                // read before the failure.
                log.error("bad " + DataSourceFactory.datasource_config + ": " + e.getMessage(), e);
            }
            defaultProps = p;
        });
    }

    private DataSourceType getDataSourceType() {
        // Precedence is datasource.type inside datasource.config, then the separate
        // datasource.type setting, then druid. DataSourceType.of ignores case and maps any unknown
        // name to druid, so "DRUID" or "foo" both give druid.
        return DataSourceType.of(defaultProps.getProperty(DataSourceFactory.datasource_type,
                ConfigurationUtil.getString(DataSourceFactory.datasource_type, DataSourceType.druid.name())));
    }

    DataSourceInfoGroup getGroup(String tenantId, String routeKey, String accountId) {
        // Normalised the same way DBConfig stores route keys, so " Sys" and "sys" reach one group.
        return DataSourceCreateService.getOrCreateGroup(tenantId, accountId, routeKey.trim().toLowerCase(), defaultProps,
                getDataSourceType(), null);
    }

    void registDataSourceIfNotExists(String tenantId, String accountId, String routeKey, DBType dbType, String ip,
            int port, String db, String user, String pwd, Properties props) {
        // The key may list several routes separated by commas, each handled alone. Padding such as
        // " fi" is harmless, since the data-centre lookup trims and lowercases the key. A route
        // gets a new config (load factor 1, read-write) only when neither the registered nor the
        // cached data-centre lists have any for it.
        for (String key : routeKey.split(",")) {
            if (DBConfig.loadFromDataCenter(tenantId, key, accountId, true).isEmpty()) {
                DataSourceInfo.setupDataSource(tenantId, accountId, key, dbType, ip, port, db, user, pwd, props, 1, false);
            }
        }
    }

    /**
     * Of the account's routes on the same database as this one, the first by name.
     */
    String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
        // Routes are matched by the sharing id (server, port, schema, user) of their read-write
        // data source, not by their copies.
        String sharingId = getGroup(tenantId, routeKey, accountId).serve(false).getDBConfig().getSharingId();
        // Copying into a TreeMap sorts by route name, so every route on one database gets the same
        // answer. For example, "fi" and "sys" on the same schema both yield "fi".
        Map<String, DataSourceInfoGroup> groups = new TreeMap<>(DataSourceCreateService.getAccountGroupMap(tenantId, accountId));
        for (Map.Entry<String, DataSourceInfoGroup> e : groups.entrySet()) {
            if (e.getValue().serve(false).getDBConfig().getSharingId().equals(sharingId)) {
                return e.getKey();
            }
        }
        // Reached when no group of the account matches; the key is returned as given, not
        // normalised.
        return routeKey;
    }

    void destoryGroup(String tenantId, String routeKey, String accountId) {
        // The group leaves the account map before it closes, so later lookups do not hand out a
        // group being closed. A close failure is only logged.
        DataSourceInfoGroup group = DataSourceCreateService.getAccountGroupMap(tenantId, accountId)
                .remove(routeKey.trim().toLowerCase());
        if (group != null) {
            try {
                group.close();
            } catch (Exception e) {
                log.warn("close data source group " + group.getName() + " failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The data source of one of the configs, picked at random.
     */
    DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
        List<DBConfig> configs = new ArrayList<>(dbConfigSet);
        // Requires a non-empty set, since nextInt(0) throws.
        DBConfig pick = configs.get(ThreadLocalRandom.current().nextInt(configs.size()));
        for (DataSourceInfoGroup g : DataSourceCreateService.toPlatGroupMap().values()) {
            for (DataSourceInfo ds : g.getDataSources()) {
                // DBConfig.equals compares URL, user, read-only flag and route key, so the first
                // data source in any group with those four values is taken.
                if (ds.getDBConfig().equals(pick)) {
                    return ds;
                }
            }
        }
        // When no group holds the pick, its route's group serves it. For a read-only pick, that
        // group may return another copy chosen by load factor.
        return getGroup(pick.getTenantId(), pick.getRouteKey(), pick.getAccountId()).serve(pick.isReadOnly());
    }

    Map<String, Object> dumpStatusMap(boolean withDetail) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Sorted by group key so the dump order is stable.
        for (Map.Entry<String, DataSourceInfoGroup> e : new TreeMap<>(DataSourceCreateService.toPlatGroupMap()).entrySet()) {
            map.put(e.getKey(), e.getValue().status(withDetail));
        }
        return map;
    }

    String dumpStatus(boolean withDetail) {
        StringBuilder sb = new StringBuilder();
        dumpStatusMap(withDetail).forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
        return sb.toString();
    }

    /**
     * The connections of all pools together, each pool counted once.
     */
    XDataSource.PoolStatus statTotalPoolStatus() {
        // Identity keys ensure a pool shared by several routes is summed once. For example, two
        // routes on one pool with 3 active connections add 3, not 6.
        Map<XDataSource, Boolean> seen = new IdentityHashMap<>();
        int active = 0;
        int idle = 0;
        int max = 0;
        for (DataSourceInfoGroup g : DataSourceCreateService.toPlatGroupMap().values()) {
            for (DataSourceInfo ds : g.getDataSources()) {
                // put returns null only on the first sighting of a pool.
                if (seen.put(ds.getXDataSource(), Boolean.TRUE) == null) {
                    XDataSource.PoolStatus s = ds.getXDataSource().getPoolStatus();
                    active += s.getActive();
                    idle += s.getIdle();
                    max += s.getMaxTotal();
                }
            }
        }
        return new XDataSource.PoolStatus(active, idle, max);
    }
}
