package kd.bos.db.datasource;

/**
 * Where transactions take their data sources from; by default the pools of DataSourceFactory.
 */
public interface DataSourceInfoProvider {

    default DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly) {
        return DataSourceFactory.getDataSource(tenantId, routeKey, accountId, readOnly);
    }

    /**
     * The route key that stands for every route key of the account on the same database.
     */
    default String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
        return DataSourceFactory.getSharedRouteKey(tenantId, routeKey, accountId);
    }
}
