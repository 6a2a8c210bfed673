/*
 * Marks the node type and drives the framework lifecycle from the servlet context: on startup it
 * sets the isWebNode system property and then starts LifecycleManager, and when the context is
 * destroyed it stops it.
 */
package kd.bos.service.web;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import kd.bos.framework.lifecycle.LifecycleManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.SystemProperties;

public class ServiceInitListener  implements ServletContextListener {
	
	private static final Log log = LogFactory.getLog(ServiceInitListener.class);
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String ISMSERVICENODE = "isMserviceNode";
	private static final String CONFIG_APPNAME = "configAppName";
	public static final String isWebNode="isWebNode";
	
	public void contextDestroyed(ServletContextEvent sce) {
		LifecycleManager.stop();
	}

	public void contextInitialized(ServletContextEvent sce) {
		log.info("服务{}开始启动", Instance.getInstanceId());
		// The hook only logs the instance id when the JVM exits; it does not stop the lifecycle.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log.info("服务{}已终止", Instance.getInstanceId());
		}));
		String configAppName = SystemProperties.getWithEnv(CONFIG_APPNAME);
		String webmserviceinone = SystemProperties.getWithEnv("webmserviceinone");
		String isMserviceNode = SystemProperties.getWithEnv(ISMSERVICENODE);
		// First match wins: webmserviceinone=true gives a web node even when isMserviceNode=true,
		// and a configAppName like "mservice-a" gives a service node.
		if(TRUE.equals(webmserviceinone)){
			System.setProperty(isWebNode, "true");
		}else if(TRUE.equals(isMserviceNode)) { 
			System.setProperty(isWebNode, "false");
		}else if(configAppName!=null && configAppName.indexOf("mservice")>=0){
			// 配好了appName,当前节点配置是appName为mservice的,基本可以判定其是服务节点.
			System.setProperty(isWebNode, "false");
		}else {
			System.setProperty(isWebNode, "true");			
		}
		// Started after isWebNode is set, so startup already sees the node type.
		LifecycleManager.start();
	}

}
