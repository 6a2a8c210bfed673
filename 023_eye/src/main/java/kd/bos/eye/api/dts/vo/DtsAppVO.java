/*
 * Bean for a node that may run DTS. It holds the app ids the node serves, its host and port, its
 * instance id, its start time, and whether it is the master.
 */
package kd.bos.eye.api.dts.vo;

/**
 * A node that may run DTS, and whether it is the master.
 */
public class DtsAppVO {
    /**
     * This is an array, so one node can carry several app ids.
     */
    private String[] appIds;
    private String hostIp;
    /**
     * port and startTime are kept as strings and not parsed.
     */
    private String port;
    private String instanceId;
    /**
     * This is a boxed Integer, so it stays null until set; this bean gives no meaning to its
     * values.
     */
    private Integer isMaster;
    private String startTime;

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Integer getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(Integer isMaster) {
        this.isMaster = isMaster;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
