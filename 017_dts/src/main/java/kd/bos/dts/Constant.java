/*
 * Holds the configuration keys read through System.getProperty, the base queue names and a few
 * default strings shared by the sync code; DtsUtils supplies the defaults when a key is unset, and
 * DtsMsgSender may append a split suffix to the queue names.
 */
package kd.bos.dts;

public class Constant {
    public static final String DTS_REGION = "dts";
    /**
     * 队列切分配置项
     */
    public final static String DTS_QUEUE_SPLIT = "dts.queue.split.enable";
    /**
     * Lists split types separated by comma or semicolon, each matching a DtsQueueSplitType name;
     * DtsUtils defaults it to account.
     */
    public final static String DTS_QUEUE_SPLIT_TYPE = "dts.queue.split.type";
    /**
     * 数据同步开关配置项
     */
    public final static String DATA_SYNC_ENABLE = "dts.sync.enable";
    /** 初始化导入数据异步开关 */
    public final static String DATA_INIT_ASYNC_ENABLE = "dts.init.import.async";
    /** 数据同步ksql配置项 */
    public final static String RECORD_SQL_ENABLE = "dts.ksql.log.enable";
    /** 选举模式配置项 */
    public final static String DTS_ELECT_MODE = "dts.elect.mode";

    /** 队列名称 */
    public final static String DATA_SYNC_QUEUE = "kd.bos.service.dts.sync_data_queue";
    /**
     * Base queue names; with splitting on, a suffix such as -<account id> is appended before
     * publishing.
     */
    public final static String DATA_SYNC_WAITINIT_QUEUE = "kd.bos.service.dts.sync_data_waitinitqueue";
    public final static String DTS_CONFIG_QUEUE = "kd.bos.service.dts.init_config_queue";
    public final static String DTS_RETRY_QUEUE = "kd.bos.service.dts.sync_data_retry_queue";
    public final static String DTS_ASYNC_INIT_QUEUE = "kd.bos.service.dts.async_initialize_import_queue";

    /** 快速模式启用开关 */
    public static final String DTS_CONSUMER_FASTMODE = "dts.data.consumer.fastmode.enable";
    public static final String DTS_CONSUMER_FASTMODE_MAXTHREAD = "dts.data.consumeasyncthread.max";

    /** 运行在站点信息 */
    public final static String DTS_RUNNING_APPID_PROPERTY = "dts.running.appid";

    public final static String DESTINATION_DEFAULT_REGION = "quicksearch";
    public final static String EMPTY_STRING = "";

}
