/*
 * Shared string constants for microservice calls: two action names, a circuit-breaker type key, a
 * custom RPC timeout key and two separators.
 */
package kd.bos.mservice;

public class Constants {
	public static final String SERVICE_METHOD_SEPARATOR = ":";
	public static final String CIRCUIT_BREAKER_TYPE = "circuitbreaker.type";
	public static final String BATCH_INVOKE_ACTION_DO = "batchInvokeAction";
	public static final String INVOKE_ACTION_DO = "invokeAction";
	public static final String RPC_TIMEOUT_SEPARATOR = ".";
	public static final String CUSTOM_RPC_TIMEOUT = "customRpcTimeout";
}
