/*
 * String constants naming four kinds of entry points: web request, RPC request, MQ consumer and
 * thread pool.
 */
package kd.bos;

public class Constants {
    public static final String WEB_REQUEST = "WebRequest";
    public static final String RPC_REQUEST = "RpcRequest";
    public static final String MQ_CONSUMER = "MQConsumer";
    public static final String THREAD_POOL = "ThreadPool";
}
