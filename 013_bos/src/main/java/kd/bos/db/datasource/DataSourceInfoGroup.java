package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.db.datasource.x.XDataSource;

/**
 * The data sources of one route of an account: the primary (read-write) one and the read-only
 * copies, a read going to a copy chosen by the copies' load factors.
 */
public class DataSourceInfoGroup {
    private final String name;
    private final DataSourceInfo[] dataSources;

    DataSourceInfoGroup(String name, DataSourceInfo[] dataSources) {
        this.name = name;
        this.dataSources = dataSources;
    }

    public String getName() {
        return name;
    }

    /**
     * The primary, or for a read a read-only copy when the route has any.
     */
    public DataSourceInfo serve(boolean readOnly) {
        DataSourceInfo primary = null;
        List<DataSourceInfo> copies = new ArrayList<>(dataSources.length);
        int total = 0;
        for (DataSourceInfo ds : dataSources) {
            if (ds.getDBConfig().isReadOnly()) {
                copies.add(ds);
                total += Math.max(1, ds.getDBConfig().getLoadFactor());
            } else if (primary == null) {
                primary = ds;
            }
        }
        if (!readOnly || copies.isEmpty()) {
            return primary != null ? primary : dataSources[0];
        }
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (DataSourceInfo ds : copies) {
            pick -= Math.max(1, ds.getDBConfig().getLoadFactor());
            if (pick < 0) {
                return ds;
            }
        }
        return copies.get(0);
    }

    public List<DBConfig> getReadOnlyDBConfigs() {
        List<DBConfig> ret = new ArrayList<>(dataSources.length);
        for (DataSourceInfo ds : dataSources) {
            if (ds.getDBConfig().isReadOnly()) {
                ret.add(ds.getDBConfig());
            }
        }
        return ret;
    }

    /**
     * A data source of this group on the same database and user, of the same kind (read-only or
     * not), which can serve the config too.
     */
    DataSourceInfo findForSharing(DBConfig config) {
        for (DataSourceInfo ds : dataSources) {
            if (ds.askForSharing(config) && ds.getDBConfig().isReadOnly() == config.isReadOnly()) {
                return ds;
            }
        }
        return null;
    }

    /**
     * A data source of this group on the same server and user (any schema), for accounts sharing
     * pools (CONNECTION_SHARD).
     */
    DataSourceInfo findSharedDataSource(DBConfig config) {
        for (DataSourceInfo ds : dataSources) {
            if (ds.getDBConfig().sameServer(config) && ds.getDBConfig().isReadOnly() == config.isReadOnly()) {
                return ds;
            }
        }
        return null;
    }

    /**
     * The database's password changed: the data sources on it take the new config, and their
     * pools the new password.
     */
    void changePWD(DBConfig config) {
        for (DataSourceInfo ds : dataSources) {
            if (ds.getDBConfig().canSharing(config) && ds.getDBConfig().isReadOnly() == config.isReadOnly()) {
                XDataSource xds = ds.getXDataSource();
                xds.setPassword(config.getPassword());
                xds.setDBConfig(config);
                ds.setDBConfig(config);
            }
        }
    }

    DataSourceInfo[] getDataSources() {
        return dataSources;
    }

    /**
     * Releases this group's use of its data sources; a pool no longer used by any group closes.
     */
    void close() throws Exception {
        for (DataSourceInfo ds : dataSources) {
            ds.close();
            if (ds.noSharing()) {
                ds.getXDataSource().close();
            }
        }
    }

    Map<String, Object> status(boolean withDetail) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DataSourceInfo ds : dataSources) {
            map.put(ds.getDBConfig().getSharingId() + (ds.getDBConfig().isReadOnly() ? "(r)" : "(rw)"),
                    withDetail ? ds.toString() : ds.getXDataSource().getPoolStatus().toString());
        }
        return map;
    }

    @Override
    public String toString() {
        return name + status(false);
    }
}
