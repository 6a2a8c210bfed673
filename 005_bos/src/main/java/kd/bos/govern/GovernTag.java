/*
 * Collects the string keys and values used to tag governance reports, grouped into nested holder
 * classes of constants. Topology and APICall keys start with their group name, such as "topology."
 * and "APICall.". DestComponent and protocol hold plain values naming destination components and
 * call protocols.
 */
package kd.bos.govern;

public class GovernTag {

  /**
   * Keys for one caller-to-callee edge: source and destination service, instance and app ids,
   * protocol, destination component, timestamp and a duration in microseconds.
   */
  public static class Topology {
    // 系统间调用拓扑关系, 拓扑中的来源节点
    public final static String SRC_SERVICE = "topology.srcService";
    // topology 目标服务, 拓扑中的目标节点
    public final static String DEST_SERVICE = "topology.descService";
    // topology 目标服务组件
    public final static String DEST_COMPONENT = "topology.destComponent";
    // 对远程调用过程进行业务协议抽象（接口），http，https，mq，rpc，数据库访问
    public final static String PROTOCOL = "topology.protocol";
    // 服务实例ID
    public final static String SRC_SERVICE_INSTANCE_ID = "topology.srcServiceInstanceId";
    //目标服务实例id
    public final static String DEST_SERVICE_INSTANCE_ID = "topology.descServiceInstanceId";
    // topology srcApp id
    public final static String SRC_APP_ID = "topology.srcAppId";
    // topology descAppId id
    public final static String DEST_APP_ID = "topology.descAppId";
    // topology 时间戳
    public final static String TIMESTAMP = "topology.timestamp";
    // topology 持续时间 微秒
    public final static String DURATION_MICROS = "topology.durationMicros";
  }

  /**
   * Keys for one reported API call, from the trace id and the service and method names to the
   * source and destination IPs, the argument signature and a millisecond collection time.
   */
  public static class APICall {
    // 上报类型
    public final static String TYPE = "APICall.type";
    // traceId字段
    public final static String TRACE_ID = "APICall.traceId";
    // 类名
    public final static String SERVICE_NAME = "APICall.serviceName";
    // 调用方法名
    public final static String METHOD_NAME = "APICall.methodName";
    // 源 IP
    public final static String SRC_IP = "APICall.srcIp";
    // 目的 IP
    public final static String DEST_IP = "APICall.destIp";
    // 入参签名
    public final static String SIGNATURE = "APICall.signature";
    // AppId
    public final static String APP_ID = "APICall.appId";
    // 云环境
    public final static String CLOUD = "APICall.cloud";
    // 采集时间（系统时间），毫秒级的时间戳
    public final static String COLLECTION＿TIME = "APICall.collectionTime";
  }

  /**
   * Product names written in their usual mixed case, unlike the lowercase protocol values.
   */
  public static class DestComponent {
    // MService
    public static final String M_SERVICE = "MService";
    // RabbitMQ
    public static final String RABBIT_MQ = "RabbitMQ";
    // RocketMQ
    public static final String ROCKET_MQ = "RocketMQ";
    // Redis
    public static final String REDIS = "Redis";
    // Zookeeper
    public static final String ZOOKEEPER = "Zookeeper";
    // Kafka
    public static final String KAFKA = "Kafka";
  }

  /**
   * Lowercase protocol identifiers covering RPC frameworks, HTTP, database, message queue,
   * ZooKeeper and Redis access.
   */
  public static class protocol {

    public static final String DUBBO = "dubbo";

    public static final String FEIGN = "feign";

    public static final String HTTP = "http";

    public static final String DB = "db";

    public static final String MQ = "mq";

    public static final String ZK = "zk";

    public static final String REDIS = "redis";
  }
}
