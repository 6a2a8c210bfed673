package kd.bos.monitor.testspeed;

import java.util.List;

/**
 * Gives the speed tests of one kind of server; the kinds are listed in
 * META-INF/services/kd.bos.monitor.testspeed.TesterCreator.
 */
public interface TesterCreator {
    List<SpeedTest> getTesters();
}
