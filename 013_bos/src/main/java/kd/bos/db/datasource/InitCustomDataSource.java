package kd.bos.db.datasource;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Puts a deployment's own data source provider in place of the pools of DataSourceFactory: the
 * class named in the setting datasource.custom.provider (a DataSourceInfoProvider), if any.
 */
final class InitCustomDataSource {
    private static final Log log = LogFactory.getLog(InitCustomDataSource.class);

    private InitCustomDataSource() {
    }

    static void init() {
        String cls = ConfigurationUtil.getString("datasource.custom.provider", null);
        if (cls == null || cls.trim().isEmpty()) {
            return;
        }
        try {
            TX.__setDataSourceProvider((DataSourceInfoProvider) Class.forName(cls.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.error("datasource.custom.provider " + cls + " can not be used: " + e.getMessage(), e);
        }
    }
}
