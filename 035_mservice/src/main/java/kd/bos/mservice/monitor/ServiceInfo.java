/*
 * Describes one running service instance: cluster and app names, instance id, addresses and ports,
 * start time, whether it registers with Dubbo and as an MQ consumer, and its app ids.
 * ServiceInfoManger builds these from JSON read from ZooKeeper. The host getters fall back to the
 * instance's own address when no host value is set.
 */
package kd.bos.mservice.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceInfo {

	private String clusterName;

	private String appName;

	private String configAppName;

	private String instanceId;

	private String ip;

	private String monitorPort;

	private String hostIp;

	private String hostMonitorPort;

	private String webPort;

	private String mservicePort;

	private String hostName;

	private String nodePath;

	private long startTimestamp;

	private String startTime;
	
	/**
	 * Both registration flags default to true, so an instance counts as registered unless told
	 * otherwise.
	 */
	private boolean dubboRegister = true;
	
	private boolean mqConsumerRegister = true;

	private String[] appIds;

	/**
	 * The start time is fixed when the object is constructed and has no setter; its text form uses
	 * the JVM's default time zone.
	 */
	public ServiceInfo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		startTimestamp = System.currentTimeMillis();
		startTime = format.format(new Date(startTimestamp));
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getConfigAppName() {
		return configAppName;
	}

	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMonitorPort() {
		return monitorPort;
	}

	public void setMonitorPort(String monitorPort) {
		this.monitorPort = monitorPort;
	}

	public String getHostIp() {
		// Falls back to ip when no separate host IP is set; getHostMonitorPort does the same with
		// monitorPort.
		return hostIp == null ? ip : hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getHostMonitorPort() {
		return hostMonitorPort == null ? monitorPort : hostMonitorPort;
	}

	public void setHostMonitorPort(String hostMonitorPort) {
		this.hostMonitorPort = hostMonitorPort;
	}

	public String getWebPort() {
		return webPort;
	}

	public void setWebPort(String webPort) {
		this.webPort = webPort;
	}

	public String getMservicePort() {
		return mservicePort;
	}

	public void setMservicePort(String mservicePort) {
		this.mservicePort = mservicePort;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getMonitorUrl(boolean https) {
		return (https ? ("https://") : "http://") + getHostIp() + ":" + getHostMonitorPort();
	}

	public String getNodePath() {
		return nodePath;
	}

	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public String getStartTime() {
		return startTime;
	}

	public boolean isDubboRegister() {
		return dubboRegister;
	}

	public void setDubboRegister(boolean b) {
		this.dubboRegister = b;
	}

	public boolean isMqConsumerRegister() {
		return mqConsumerRegister;
	}

	public void setMqConsumerRegister(boolean mqConsumerRegister) {
		this.mqConsumerRegister = mqConsumerRegister;
	}

	public String[] getAppIds() {
		return appIds;
	}

	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}

}
