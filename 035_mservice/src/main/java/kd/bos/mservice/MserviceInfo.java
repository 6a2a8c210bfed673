/*
 * Looks up registered services: the instance id and app name for an IP, one service's info by app
 * name, and the full list.
 */
package kd.bos.mservice;

import java.util.List;

import kd.bos.mservice.monitor.ServiceInfo;

public interface MserviceInfo {
	public abstract String getInstanceIdByIp(String ip);

	public abstract String getAppNameByIp(String ip);

	public abstract ServiceInfo getServiceInfoByAppName(String appName);

	public abstract List<ServiceInfo> getServiceList();
}
