package kd.bos.elasticsearch.common;

/**
 * ES的静态参数配置
 */
public class EsConstants {
    /**服务配置前缀*/
    public static final String SERVER_PREFIX = "elasticsearch.server";
    /**服务IP*/
    public static final String SERVER_IP = "ip";
    /**服务端口*/
    public static final String SERVER_PORT = "port";
    /**http端口*/
    public static final String SERVER_HTTP_PORT = "httpport";
    /**默认索引*/
    public static final String SERVER_INDEX = "index";
    /**服务可用性配置*/
    public static final String SERVER_ENABLE = "enable";
    /**服务ES集群名称*/
    public static final String SERVER_CLUSTERNAME = "clustername";
    /**总字段数的配置 {@link #SERVER_PREFIX}索引属性设置 */
    public static final String SERVER_TOTAL_FIELDS = "totalfields";
    /**分片数的配置 {@link #SERVER_PREFIX}索引属性设置 */
    public static final String SERVER_SHARDS_NUMBER = "shardsnumber";
    /**副本数的配置 {@link #SERVER_PREFIX}索引属性设置 */
    public static final String SERVER_REPLICAS_NUMBER = "replicasnumber";
    /**服务 用户名 */
    public static final String SERVER_USERNAME = "username";
    /**服务 用户名的密码 */
    public static final String SERVER_PW = "password";
    /**服务 主机 */
    public static final String SERVER_HOST = "host";
    /**默认总字段数*/
    public static final int DEFAULT_TOTAL_FIELDS = 8000;
    /**默认分片数*/
    public static final int DEFAULT_SHARDS_NUMBER = 5;
    /**默认副本数*/
    public static final int DEFAULT_REPLICAS_NUMBER = 2;
}
