/*
 * The phase calls name a service factory and a resource and take varargs parameters. Only commit
 * returns a value. manualCompensate takes a plugin address, a parameter type name and the
 * parameter as text, and returns an McpResult.
 */
package kd.bos.kdtx.common.service;

import kd.bos.kdtx.common.entity.McpResult;

/**
 * 参与方（业务应用）提供的分支事务调度服务：由协调者调用各分支的 prepare/commit/rollback 与人工补偿
 */
public interface DtxBranchDispatchService {

	void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception;

	Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception;

	void rollback(String appServiceFactory, String resourceName, Object... paras) throws Exception;

	McpResult manualCompensate(String pluginAddress, String paramType, String param) throws Exception;
}
