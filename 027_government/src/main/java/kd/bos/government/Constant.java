/*
 * Shared constants for the governance module: storage keys, system property names, per-cluster
 * index name prefixes, ZooKeeper config paths and MC API endpoints. Several values call
 * Instance.getClusterName() or read system properties in static initializers, so they are fixed
 * when the class first loads.
 */
package kd.bos.government;

import kd.bos.instance.Instance;

public class Constant {

    public static final String API_CALL = "apiCall";
    public static final String API_METADATA = "apiMetadata";
    //API元数据的key，添加集群号前缀
    public static final String API_METADATA_CLUSTER = Instance.getClusterName() + '_' + API_METADATA;
    public static final String SWORD = "sword";
    /**
     * Lower-cased cluster name that starts every index prefix below. For example, cluster "Prod"
     * gives API_CALL_DATA "prod-apicalldata-", while API_METADATA_CLUSTER above keeps the name's
     * original case.
     */
    public static final String CLUSTER_NAME=Instance.getClusterName().toLowerCase();
    public static final String APM_STORAGE_TYPE="apm.gov.invoke.report.storage.type";
    /**
     * Integer.parseInt runs during class initialization, so a non-numeric apm.gov.storage.days
     * makes loading this class fail; an unset property means 1.
     */
    public static final int STORAGE_DAYS_MAX= Integer.parseInt(System.getProperty("apm.gov.storage.days","1"));
    public static final String APM_STORAGE_ASYNC="apm.gov.invoke.report.storage.async";

    /**
     * 索引前缀
     */
    public static final String TOPOLOGY_PRE = CLUSTER_NAME + "-servicerelation-";
    /**
     * Each prefix ends in '-' so that a suffix appended by the caller forms the full index name.
     */
    public static final String TOPOLOGY_SERVICE_PRE = CLUSTER_NAME + "-serviceinstancerelation-";
    public static final String API_CALL_DATA = CLUSTER_NAME + "-apicalldata-";
    public static final String ARMOR_LINK_DATA = CLUSTER_NAME+ "-armorlinkdata-";
    public static final String SWORD_SPAN_DATA = CLUSTER_NAME+"-span-";
    public static final String METRIC_INDEX_PRE = CLUSTER_NAME+"-metrics-";
    /**
     * Unlike the prefixes above, this is a property key and is not built from the cluster name.
     */
    public static final String SWORD_INDEX_PRE="trace.sword.es.index";

    /**
     * 查询时间范围限制
     */
    public static final int SEARCH_RANGE_MAX=Integer.getInteger("monitor.log.maxSearchRange", 5);

    /**
     * These are keys for the monitor Elasticsearch connection settings, not the values themselves.
     */
    public static final String KEY_ES_URL = "monitor.es.url";
    public static final String KEY_ES_USERNAME = "monitor.es.user";
    public static final String KEY_ES_PASSWORD = "monitor.es.password";
    public static final String KEY_ES_CLIENT_TYPE = "monitor.es.client.type";
    public static final String KEY_ES_CLUSTERNAME = "monitor.es.clustername";

    /**
     * DBHelper sets this system property to "true" or "false" after testing the monitor database
     * connection.
     */
    public static final String MONITOR_DB_IS_CONFIGURED = "isDBConfigured";

    public static final String MONITOR_CONFIG_ZK_PATH = "/runtime/monitor/config";
    /**
     * Resolves to "/runtime/monitor/config/dbConfig". DBHelper prefixes it with the ZooKeeper root
     * and cluster name, and also passes it as the key of the MC lookup.
     */
    public static final String MONITOR_DB_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/dbConfig";
    public static final String MONITOR_RPC_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/rpcConfig";
    public static final String MONITOR_GOV_CONFIG_ZK_PATH = MONITOR_CONFIG_ZK_PATH + "/govConfig";
    public static final String MONITOR_ARMOR_FLOW_ZK_PATH = MONITOR_CONFIG_ZK_PATH+"/armorRule/flowRule";
    public static final String MONITOR_ARMOR_DEGRADE_ZK_PATH = MONITOR_CONFIG_ZK_PATH+"/armorRule/degradeRule";

    public static final String MC_API_GET_MC_DATA = "/kapi/app/mc/DataSaveGetService";
    public static final String MC_API_SET_MC_DATA = "/kapi/app/mc/DataSaveSetService";

}
