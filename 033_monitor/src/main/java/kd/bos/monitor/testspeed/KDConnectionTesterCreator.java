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
			// Reads a private static field by reflection. The object argument to get() is ignored
			// for a static field.
			Class<?> kdriverutilcl = Class.forName("kd.bos.ksql.shell.KDDriverUtil");
			Field filed = kdriverutilcl.getDeclaredField("conCreatorMap");
			filed.setAccessible(true);

			// 获取连接池Map url#username -> conpool
			@SuppressWarnings("unchecked")
			Map<String, Object> poolmap = (Map<String, Object>) filed.get(kdriverutilcl);
			poolmap.forEach((k, v) -> {
				// Keys have the form url#user. A key without '#' throws, which ends the loop and
				// returns the testers added so far.
				String[] urlls = k.split("#");
				testls.add(new KDConnectionSpeedTest(urlls[0], urlls[1]));
			});
		} catch (Exception e) {
			// nothing
		}
		return testls;
	}

}
