/*
 * Gathers the configuration property names for the engine: client submission, cluster
 * coordination, master and worker resources, network memory and timeouts, the web refresh
 * interval, local config files and region. The nested Local class holds the local-mode overrides.
 * Every constant here is a key string except DEFAULT_REGION, and no default values are defined.
 */
package kd.bos.algox;

public class ConfigKeys {
  /**
   * 默认配置-local model下启动底层计算引擎
   */
  public static final String CLIENT_INVOKEMODE = "algox.client.invokemode";
  
  /**
   * 默认配置-提交作业并行度
   */
  public static final String CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";

  /**
   * These two flags are read independently, so one node's settings can enable the master, the
   * worker, both or neither.
   */
  public static final String MASTER_ENABLE = "algox.master.enable";
  public static final String WORKER_ENABLE = "algox.worker.enable";
  public static final String CLUSTERID = "algox.cluster.name";
  /**
   * ZKROOTPATH below is a separate key, so the ZooKeeper connection and its root path are
   * configured independently.
   */
  public static final String ZOOKEEPER = "algox.cluster.zookeeper";
  public static final String ZKROOTPATH = "algox.cluster.zkRootPath";
  public static final String STORAGEDIR = "algox.cluster.storageDir";
  public static final String IGNORELOSTJOBLEADER = "algox.cluster.ignoreLostJobLeader";

  public static final String MASTERPORT = "algox.master.port";
  public static final String MASTERWEBPORT = "algox.master.webport";
  public static final String MASTERMEMORY = "algox.master.memory";
  public static final String WORKERMEMORY = "algox.worker.memory";
  /**
   * The constant is named WORKERSLOTS but its key ends in worker.threads. Search by the key string
   * when tracing where it is read.
   */
  public static final String WORKERSLOTS = "algox.worker.threads";
  /**
   * The job store cache is tuned by three separate keys (count, size and expiry), and each can be
   * set without the others.
   */
  public static final String MASTERJOBSTORE_CACHECOUNT = "algox.master.jobstore.cacheCount";
  public static final String MASTERJOBSTORE_CACHESIZE = "algox.master.jobstore.cacheSize";
  public static final String MASTERJOBSTORE_EXPIRETIME = "algox.master.jobstore.expireTime";

  public static final String IO_TMP_DIRS = "algox.io.tmp.dirs";
  public static final String DISABLESYSTEMEXIT = "algox.disableSystemExit";

  // ---------- the deployment parameter for TaskManager network memory -----------
  public static final String WORKER_NETWORK_MEMORY_FRACTION = "algox.worker.network.memory.fraction";
  /**
   * Min and max are separate keys that sit alongside the fraction key above.
   */
  public static final String WORKER_NETWORK_MEMORY_MIN = "algox.worker.network.memory.min";
  public static final String WORKER_NETWORK_MEMORY_MAX = "algox.worker.network.memory.max";
  // ---------- the deployment parameter for heart beat -----------
  public static final String NETWORK_HEARTBEAT_INTERVAL = "algox.network.heartbeat.interval";
  /**
   * Heartbeat, request and RPC timeouts each have their own key, so they are configured
   * independently.
   */
  public static final String NETWORK_HEARTBEAT_TIMEOUT = "algox.network.heartbeat.timeout";
  public static final String NETWORK_REQUEST_TIMEOUT = "algox.network.request.timeout";
  public static final String NETWORK_RPC_READ_TIMEOUT = "algox.network.rpc.read.timeout";
  public static final String NETWORK_RPC_CONNECTION_TIMEOUT = "algox.network.rpc.connection.timeout";

  // The memory segment size in bytes used by the stack memory manager
  public static final String WORKER_NETWORK_MEMORY_SEGMENT_SIZE = "algox.worker.memory.segment-size";

  // Defines if memory for network buffers is allocated off-heap or not.
  public static final String WORKER_NETWORK_MEMORY_OFFHEAP = "algox.worker.network.memory.off-heap";

  /**
   * 需要AlgoX管理的内存大小，主要用于网络buffer(网络传输，sort/hash的内存分配)
   */
  public static final String WORKER_NETWORK_MEMORY = "algox.worker.network.memory";
  
  /**
   * Sits with the master web port keys but has no counterpart in Local.
   */
  public static final String WEB_REFRESH_INTERVAL = "algox.web.refresh.interval";
  
  /**
  * 本地配置文件
  */
  public static final String CONFIG = "algox.config";
  
	/**
	* 集群所在区域
	*/
	public static final String CLUSTER_REGION = "algox.cluster.region";
	
	/**
	 * Holds a region value, not a property name, so it must not be used as a lookup key like the
	 * others.
	 */
	public static final String DEFAULT_REGION = "default";
  
  /**
   * 本地模式配置文件
   */
  public static final String LOCAL_CONFIG = "algox.local.config";
  
  /**
   * Holds local-mode counterparts of the master and worker keys, each prefixed algox.local. Unlike
   * the cluster section, there is no jobstore cacheCount key and there are no enable, network or
   * cluster keys.
   */
  public static class Local {
    public static final String MASTERPORT = "algox.local.master.port";
    public static final String MASTERWEBPORT = "algox.local.master.webport";
    public static final String MASTERMEMORY = "algox.local.master.memory";
    public static final String WORKERMEMORY = "algox.local.worker.memory";
    public static final String WORKERSLOTS = "algox.local.worker.threads";
    public static final String MASTERJOBSTORE_CACHESIZE = "algox.local.master.jobstore.cacheSize";
    public static final String MASTERJOBSTORE_EXPIRETIME = "algox.local.master.jobstore.expireTime";
  }
}
