/*
 * Provides the shared setup and operation logging used by fulltext implementations. init(region)
 * derives the data and monitor index names from the region's index prefix and gets the region's
 * Storage. It creates both indexes unless that prefix is already recorded in a static map, then
 * builds the monitor DAO on the monitor index. The static initializer creates that map, reads the
 * operation-logging switch, and registers listeners that refresh the switch and recreate a
 * region's indexes when its server configuration changes. optLogOut and optEndLog bracket an
 * operation with a start line and an elapsed-time line.
 */
package kd.bos.fulltext.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.monitor.FtMonitorDao;
import kd.bos.fulltext.storage.Storage;
import kd.bos.fulltext.storage.StorageFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class FullTextImplBase {
    private static Log log = LogFactory.getLog("FullText");

    protected static final String DATA_TYPE_NAME = "t_data";
    protected static final String LOG_PREFIX = "FullText error:";

    /**
     * Static and shared by every instance. It is set at class load, reassigned by a configuration
     * listener, and read by subclasses to decide whether to log each operation.
     */
    protected static boolean enableOptLogOut = false;

    protected String dataIndexName = "";
    protected Storage storage = null;
    protected FtMonitorDao monitorDao = null;
    //存储索引前缀，若创建了就不在创建
    private static Map<String,Boolean> indexNamePrefixInit;

    /**
     * Must run before storage, dataIndexName or monitorDao are used. For a prefix abc the indexes
     * are abc_data and abc_monitor. The map is checked before the lock and again inside it. The
     * prefix is recorded only after both createIndex calls return, so if creation fails the prefix
     * stays unrecorded and a later init tries again.
     */
    void init(String region) {
        try {
            String indexNamePrefix = CommonUtil.getIndexNamePrefix(region);
            Map<String, Integer> settingsMap = CommonUtil.getIndexSettings(region);
            this.dataIndexName = indexNamePrefix + "_data";
            this.storage = StorageFactory.getStorage(region);
            String monitorIndexName = indexNamePrefix + "_monitor";
            if(!indexNamePrefixInit.containsKey(indexNamePrefix)) {
            	synchronized (this) {
            		if(!indexNamePrefixInit.containsKey(indexNamePrefix)){
            			this.storage.createIndex(dataIndexName, settingsMap);
                        this.storage.createIndex(monitorIndexName, settingsMap);
                        indexNamePrefixInit.put(indexNamePrefix, true);
            		}
				}
			}
            this.monitorDao = new FtMonitorDao(storage, monitorIndexName);
           
        } catch (Exception ex) {
        	 log.error(LOG_PREFIX + CommonUtil.getStackTrace(ex));
            throw new KDException(ex, BosErrorCode.fulltextException, "fulltext init error:" + ex.getMessage());
        }

    }

    /**
     * Returns the start time, which callers pass back to optEndLog so it can log the elapsed
     * milliseconds.
     */
    protected long optLogOut(String opt, Object[] params) {
        long ts = System.currentTimeMillis();
        StringBuilder msg = new StringBuilder("----@fulltext-->");
        msg.append(opt);
        msg.append(":");
        if (params != null && params.length > 0) {
            msg.append("\r\n");
            msg.append(this.toParameterString(params));
        }
        log.info(msg.toString());
        return ts;
    }

    protected void optEndLog(String opt, long ts) {
        long te = System.currentTimeMillis();
        long ms = te - ts;
        String msg = "----@fulltext_End----" + opt + "------" + ms + "ms----\r\n";
        log.info(msg);
    }

    static {
    	indexNamePrefixInit= new ConcurrentHashMap<String, Boolean>();
        enableOptLogOut = isLogOut();
        ConfigurationUtil.observeChange("fulltext.withoptlogout", new ConfigurationChangeListener() {
            @Override
            public void onChange(Object oldValue, Object newValue) {
                enableOptLogOut = isLogOut();
            }
        });
        addRegionsListener(RequestContext.get());
    }

    private static boolean isLogOut() {
        return "true".equals(System.getProperty("fulltext.withoptlogout", "false"));
    }

    private String toParameterString(Object[] params) {
        if (null == params || params.length == 0) {
            return "";
        }
        // At most 200 parameters are printed, followed by the total count: three values a, b, c
        // give a,b,c...(3), and 250 values give the first 200 followed by ...(250).
        int len = Math.min(200, params.length);
        StringBuilder s = new StringBuilder(len * 8);

        for (int i = 0; i < len; i++) {
            if (i > 0) {
                s.append(",");
            }
            s.append(params[i]);
        }
        s.append("...(");
        s.append(params.length);
        s.append(")");
        return s.toString();
    }

    private static void addRegionsListener(final RequestContext rc) {
        // Regions come from the comma-separated fulltext.serverlist setting, default quicksearch;
        // the parts are not trimmed.
        String[] regionArr = ConfigurationUtil.getString("fulltext.serverlist", "quicksearch").split(",");
        for (final String region : regionArr) {
            ConfigurationUtil.observeChange("elasticsearch.server." + region, new ConfigurationChangeListener() {
                @Override
                public void onChange(Object oldValue, Object newValue) {
                    try {
                        // The context captured at class load is copied onto the listener's thread,
                        // because reading configuration needs it.
                        RequestContext.copyAndSet(rc);// 访问配置，必须初始化账套环境
                        String bStr = ElasticSearchFactory.getServerConfig(region).get("enable");
                        // Indexes are created only when the fulltext.enable system property is
                        // exactly true and the region's own enable flag parses as true. Errors are
                        // logged and not rethrown, and the prefix map used by init is not updated.
                        if ("true".equals(System.getProperty("fulltext.enable")) && Boolean.parseBoolean(bStr)) {
                            Storage st = StorageFactory.getStorage(region);
                            String indexNamePrefix = CommonUtil.getIndexNamePrefix(region);
                            Map<String, Integer> settingsMap = CommonUtil.getIndexSettings(region);
                            st.createIndex(indexNamePrefix + "_monitor", settingsMap);
                            st.createIndex(indexNamePrefix + "_data", settingsMap);
                        }
                    } catch (Exception e) {
                        log.error(LOG_PREFIX+CommonUtil.getStackTrace(e));
                    }
                }
            });
        }
    }
}
