/*
 * Holds one monitored node's identity, cluster and application names, network endpoints and
 * registration flags as a mutable bean filled through setters. The only values computed here are
 * the start time, stamped once when the object is created, and the monitor endpoint. getHostIp and
 * getHostMonitorPort fall back to ip and monitorPort when no host-side value is set, and
 * getMonitorUrl builds its address from those two getters.
 */
package kd.bos.monitor.home;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NodeInfo {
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
    /**
     * Set only by the constructor and never changed afterwards, since there is no setter;
     * startTime is the same instant as text.
     */
    private long startTimestamp;
    private String startTime;
    /**
     * Both registration flags start out true and stay true unless a caller sets them to false.
     */
    private boolean dubboRegister = true;
    private boolean mqConsumerRegister = true;
    private String[] appIds;
    /**
     * Primitive int, so it reads 0 until setArmorPort is called.
     */
    private int armorPort;

    public NodeInfo(){
        // A new formatter is built per object because SimpleDateFormat is not thread-safe; it
        // formats in the JVM's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The text is derived from the same captured millisecond, so getStartTime and
        // getStartTimestamp always describe one instant.
        this.startTimestamp = System.currentTimeMillis();
        this.startTime = simpleDateFormat.format(new Date(startTimestamp));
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
        return hostIp ==null ? ip:hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        // Same fallback as getHostIp: an unset hostMonitorPort yields monitorPort.
        return hostMonitorPort == null ? this.monitorPort : hostMonitorPort;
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
        return (https ? "https://" : "http://") + this.getHostIp() + ":"  + this.getHostMonitorPort();
    }

    public String getNodePath(){
        return this.nodePath;
    }

    public void setNodePath(String nodePath){
        this.nodePath = nodePath;
    }

    public long getStartTimestamp(){
        return this.startTimestamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isDubboRegister() {
        return dubboRegister;
    }

    public void setDubboRegister(boolean dubboRegister){
        this.dubboRegister = dubboRegister;
    }

    public boolean isMqConsumerRegister() {
        return mqConsumerRegister;
    }

    public void setMqConsumerRegister(boolean mqConsumerRegister) {
        this.mqConsumerRegister = mqConsumerRegister;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this object.
     */
    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public int getArmorPort() {
        return armorPort;
    }

    public void setArmorPort(int armorPort) {
        this.armorPort = armorPort;
    }
}
