/*
 * Runtime helpers for the lock code that reach other modules by reflection: the current account id
 * from the request context, whether an instance is alive from the monitor service, and the list of
 * instances registered under the cluster's ZooKeeper monitor node. The request-context methods and
 * the host address are resolved once when the class loads, while the liveness method is looked up
 * on first use and then cached.
 */
package kd.bos.dlock;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class DLockUtil {

	private static Method getRequestContextMethod;
	private static Method getAccountIdMethod;
	
	private static String hostAddress;
	
	private static Method isInstanceAliveMethod;
	
	static {
		// A missing RequestContext class or method fails class initialization, so any later use of
		// DLockUtil fails instead of running without account ids.
		try {
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			getRequestContextMethod = cls.getMethod("get");
			getAccountIdMethod = cls.getMethod("getAccountId");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			hostAddress = Instance.getInstanceId();
		}
		isInstanceAliveMethod = null;
	}
	
	/**
	 * Get accountId from RequestContext(reflect).
	 * 
	 */
	private static String getAccountId() {
		try {
			// get is static, so it is invoked with a null target; any failure, including a null
			// context, yields NOACCOUNT.
			Object rc = getRequestContextMethod.invoke(null);
			return (String) getAccountIdMethod.invoke(rc);
		} catch (Exception e) {
			return "NOACCOUNT";
		}
	}
	
	/**
	 * Get accountId from RequestContext(reflect), the path prefix.
	 * 
	 */
	public static String getPathPrefix(String prefix) {
		return prefix + getAccountId();
	}

	/**
	 * Get full lock path(prefix + accountId + path).
	 * 
	 */
	public static String getFullPath(String prefix, String lockPath) {
		// Example: prefix /dlock, account a1 and path /k give /dlocka1//k, which the replace turns
		// into /dlocka1/k.
		return (getPathPrefix(prefix) + '/' + lockPath).replaceAll("//", "/");
	}

	/**
	 * Get ip address of current instance, or the instance id if unavailable.
	 * 
	 */
	public static String getHostAddress() {
		return hostAddress;
	}
	
	/**
	 * Is the instance alive?
	 * 
	 */
	public static boolean isInstanceAlive(String instanceId) throws KDException {
		try {
			// The method is cached after the first successful lookup; any failure, in the lookup
			// or in the call, is rethrown as a KDException with the dlock error code.
			if (isInstanceAliveMethod == null) {
				Method m = Class.forName("kd.bos.monitor.service.LivingServiceUtils")
						.getMethod("isInstanceAlive", String.class);
				m.setAccessible(true);
				isInstanceAliveMethod = m;
			}
			return (Boolean) isInstanceAliveMethod.invoke(null, instanceId);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}
	
	/**
	 * Get instance list, which the instances registed in zk.
	 * 
	 */
	public static List<String> getInstanceList() throws KDException {
		// <cluster>/runtime/monitor/nodes
		// <instance>(...) | <instance> 
		String hosts = System.getProperty("configUrl");
		String path = ZKFactory.getZkRootPath(hosts)
				+ CrossCluster.getClusterNameForPath()
				+ "/runtime/monitor/nodes";
		CuratorFramework client =  ZKFactory.getZKClient(hosts);
		List<String> instancePaths = null;
		try {
			instancePaths = client.getChildren().forPath(path);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
		List<String> ret = new ArrayList<>(instancePaths.size());
		for (String instancePath : instancePaths) {
			// Child names look like <instance>(...) or a plain <instance>; for node1(x) only node1
			// is kept.
			int i = instancePath.indexOf('(');
			if (i == -1) {
				ret.add(instancePath);
				continue;
			}
			ret.add(instancePath.substring(0, i));
		}
		
		return ret;
	}
}
