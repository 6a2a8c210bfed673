/*
 * Builds registry names from the cluster name and app id, and keeps the current request's app id
 * in ThreadTruck for the duration of a FeignProxyFactory call.
 */
package kd.bos.service.rpc.feign;

import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;

public class RegisterAppNameUtils {
	
	public static final String APP_PREFIX = "KDMSERVICE";
	
	public static final String REQUESTAPPID = "feign.request.appid";

	public static String getRegisterAppName(String appid) {
		// E.g. cluster "my_cls" and appid "fi_ar" give "KDMSERVICE-MYCLS-FIAR".
		return getRegisterAppName() + "-" + appid.toUpperCase().replaceAll("_", "");
	}
	
	public static String getRegisterAppName() {
	    return APP_PREFIX + "-" + Instance.getClusterName().replaceAll("_", "").toUpperCase();
	}
	
	public static void setRequestAppID(String appid) {
		// A null app id leaves any earlier value in place.
		if(appid != null) {
			ThreadTruck.put(REQUESTAPPID, appid.toUpperCase());
		}
	}
	
	public static String getRequestAppID() {
		return (String) ThreadTruck.get(REQUESTAPPID);
	}
	
	public static void removeRequestAppID() {
		ThreadTruck.remove(REQUESTAPPID);
	}
	
}
