/*
 * Maps each appid to the upper-case app names that serve it, and picks one of them for a call.
 * setAppSplitService rebuilds the whole table from entries keyed instanceId(appName) whose values
 * are comma-separated appids. getAppSplitService reads that table: it balances across several apps
 * and falls back to this instance's own app name.
 */
package kd.bos.mservice.appsplit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceParam;
import kd.bos.mservice.appsplit.loadbalance.AppLoadBalanceType;
import kd.bos.mservice.appsplit.loadbalance.AppRandomLoadBalance;

public class AppSplitServiceManager {

	/**
	 * The table is replaced as a whole rather than edited in place, so a reader sees either the
	 * old table or the new one.
	 */
	private static Map<String, List<String>> appInstanceMap = new ConcurrentHashMap<>(8);

	public static void setAppSplitService(Map<String, String> appidConfigures) {
		Map<String, List<String>> appTempMap = new ConcurrentHashMap<>(8);
		for (Map.Entry<String, String> m : appidConfigures.entrySet()) {
			String appName = getAppName(m.getKey());
			String value = m.getValue();
			if (null == value || value.length() <= 0) {
				continue;
			}
			// For example, "i1(app1)" -> "x,,y" adds APP1 under x and under y; the empty piece
			// between the two commas is skipped.
			String[] appids = value.split(",");
			for (String appid : appids) {
				if (appid.length() <= 0) {
					continue;
				}
				setAppNameByAppId(appTempMap, appid, appName);
			}
		}
		appInstanceMap = appTempMap;
	}

	public static String getAppSplitService(String appId, AppLoadBalanceParam param) {
		List<String> appNameList = null != appId ? appInstanceMap.get(appId) : null;
		if (null != appId) {
			if ((null != appNameList) && (appNameList.size() != 0)) {
				return getByBalanceType(appNameList, param);
			}
		} else {
			return Instance.getAppName().toUpperCase();
		}
		// An appid with no entry, or with an empty list, also routes to the local app.
		return Instance.getAppName().toUpperCase();
	}

	private static void setAppNameByAppId(Map<String, List<String>> appTempMap, String appId, String appName) {
		List<String> list = appTempMap.get(appId);
		// Two instances of the same app that list one appid give [APP, APP], which doubles that
		// app's weight in random selection.
		if (null != list && list.size() > 0)
			list.add(appName);
		else {
			list = new ArrayList<>(1);
			list.add(appName);
			appTempMap.put(appId, list);
		}
	}

	// key format: instanceId(appName)
	private static String getAppName(String instanceIdAndName) {
		String appName = instanceIdAndName.substring(instanceIdAndName.indexOf("(") + 1, instanceIdAndName.indexOf(")"));
		return appName.toUpperCase();
	}

	private static String getByBalanceType(List<String> list, AppLoadBalanceParam param) {
		if (list.size() == 1) {
			return list.get(0);
		}
		AppLoadBalanceType balanceType = param.getLoadBalanceType();
		switch (balanceType) {
		case RANDOM:
		default:
			return new AppRandomLoadBalance().select(list, param).toUpperCase();
		}
	}
}
