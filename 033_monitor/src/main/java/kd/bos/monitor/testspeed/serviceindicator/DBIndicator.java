/*
 * Rates database health from the averaged time of a random connection test. doTest runs one
 * randomly chosen tester from KDConnectionTesterCreator. getHealthLevel maps the average to a
 * level, for example 350 ms gives BUSY.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.security.SecureRandom;
import java.util.List;

import kd.bos.monitor.testspeed.KDConnectionTesterCreator;
import kd.bos.monitor.testspeed.SpeedTest;
import kd.bos.mservice.monitor.HealthLevel;

public class DBIndicator extends AbstractIndicator {

	private KDConnectionTesterCreator creatror = new KDConnectionTesterCreator();
	private final SecureRandom random = new SecureRandom();

	@Override
	public HealthLevel getHealthLevel() {

		// More than 3 pending probes means OVERLOAD, whatever the average.
		if (count.get() > 3) {
			return HealthLevel.OVERLOAD;
		}
		int avgMs = super.getAvgMs();

		if (avgMs <= 200) {
			return HealthLevel.NORMAL;
		}

		if (200 < avgMs && avgMs <= 500) {
			return HealthLevel.BUSY;
		}

		if (500 < avgMs && avgMs <= 1000) {
			return HealthLevel.OVERLOAD;
		}

		return HealthLevel.ERROR;

	}

	@Override
	public String getName() {
		return "db";
	}

	@Override
	public String getDesc() {
		return "db health";
	}

	@Override
	public boolean doTest() {
		// A skipped run records no time, so it does not pull the average down.
		if (count.get() > 5) {
			return false;
		}
		List<SpeedTest> testors = creatror.getTesters();
		// An empty tester list makes nextInt throw; touch then records 100000 ms.
		int index = random.nextInt(testors.size());
		testors.get(index).doTest();
		return true;
	}

}
