/*
 * Builds one connection speed test per pool in KDDriverUtil, reading its private static
 * conCreatorMap by reflection. Map keys have the form "url#user".
 */
package kd.bos.monitor.testspeed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KDConnectionTesterCreator implements TesterCreator {

	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		try {
			Class<?> driverUtilClass = Class.forName("kd.bos.ksql.shell.KDDriverUtil");
			Field conCreatorMapField = driverUtilClass.getDeclaredField("conCreatorMap");
			conCreatorMapField.setAccessible(true);

			// 获取连接池Map url#username -> conpool
			@SuppressWarnings("unchecked")
			Map<String, Object> poolmap = (Map<String, Object>) conCreatorMapField.get(driverUtilClass);
			poolmap.forEach((k, v) -> {
				String[] urlAndUser = k.split("#");
				// A key without '#' throws here and ends the loop. The catch then returns only the
				// testers built so far, and any reflection failure gives an empty list.
				testls.add(new KDConnectionSpeedTest(urlAndUser[0], urlAndUser[1]));
			});
		} catch (Exception e) {
			// nothing
		}
		return testls;
	}

}
