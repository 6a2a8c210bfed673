/*
 * Keeps an in-memory list of the service instances stored as child nodes under this cluster's
 * monitor node in ZooKeeper, and answers lookups by IP or app name from that list. A ZooKeeper
 * configuration listener on the node reloads the whole list whenever it reports a change. The
 * static block only registers the listener and loads nothing itself, so lookups see whatever the
 * last successful reload produced.
 */
package kd.bos.mservice.monitor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ServiceInfoManger implements MserviceInfo{
	
	private static final Charset charset = StandardCharsets.UTF_8;
	private static final Log log = LogFactory.getLog(ServiceInfoManger.class);
	private static volatile CopyOnWriteArrayList<ServiceInfo> serviceList = new CopyOnWriteArrayList<>();
	private static MserviceInfo instance = new ServiceInfoManger();
	
	static{
		String configUrl = SystemProperties.getWithEnv("configUrl");
		ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(configUrl, getRootPath());
		zkconfig.addConfigurationChangeListener((k,v)->{
			initServiceInfos();
		});
	}
	
	public static MserviceInfo getInstance(){
		return instance;
	}
	
	public static void initServiceInfos() {
		String hosts = SystemProperties.getWithEnv("configUrl");
		CuratorFramework client = ZKFactory.getZKClient(hosts);
		String path = getRootPath();
		List<String> child = null;
		// The list is built separately and swapped in only after every node has been read, so
		// readers never see a half-filled list; if any read fails, the previous list stays in
		// place.
		CopyOnWriteArrayList<ServiceInfo> tempServiceList = new CopyOnWriteArrayList<>(); 
		try {
			// each child node holds one instance's ServiceInfo as JSON
			child = client.getChildren().forPath(path);
			for(String nodeName:child)
			{
			   String json = new String(client.getData().forPath(path + "/" + nodeName),charset);
			   ServiceInfo serviceInfo = JSONUtils.cast(json, ServiceInfo.class,true);
			   tempServiceList.add(serviceInfo);
			}
			serviceList = tempServiceList;
		} catch (Exception e) {
			log.warn("ServiceInfoManger.initServiceInfos connect zk error,path: {}",path,e);
		}
		
	}
	
	private static String getRootPath() {
		String hosts = SystemProperties.getWithEnv("configUrl");
		// The ZooKeeper root for configUrl, followed by the cluster name and
		// /runtime/monitor/nodes.
		return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName()+ "/runtime/monitor/nodes";
	}
	
	@Override
	public String getInstanceIdByIp(String ip) {
		if(null == ip){
			return null;
		}
		String instanceId = null;
		 
		// Only the part before the first colon is compared, so "h:8080" matches an instance whose
		// ip is "h"; the match uses ip, not hostIp, and the first match wins.
		String[] ips = ip.split(":");
		if(ips.length > 1){
			ip = ips[0];
		}
		for(ServiceInfo serviceInfo:serviceList){
			if(ip.equals(serviceInfo.getIp())){
				instanceId = serviceInfo.getInstanceId();
				break;
			}
		}
		return instanceId;
	}

	@Override
	public String getAppNameByIp(String ip){
		if(null == ip){
			return null;
		}
		String appName = null;
		String[] ips = ip.split(":");
		if(ips.length > 1){
			ip = ips[0];
		}
		for(ServiceInfo serviceInfo:serviceList){
			if(ip.equals(serviceInfo.getIp())){
				appName = serviceInfo.getAppName();
				break;
			}
		}
		return appName;
		
	}
	
	@Override
	public ServiceInfo getServiceInfoByAppName(String appName){
		if(null == appName){
			return null;
		}
		ServiceInfo service = null;
		for(ServiceInfo serviceInfo:serviceList){
			if(serviceInfo.getAppName().equals(appName)){
				service = serviceInfo;
				break;
			}
		}
		return service;
	}
	
	@Override
	public List getServiceList(){
		return serviceList;
	}
	
}
