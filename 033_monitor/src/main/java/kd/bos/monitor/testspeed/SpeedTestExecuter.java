/*
 * Collects one TestResultInfo per SpeedTest from every TesterCreator that ServiceLoader finds.
 * Each test runs through CompletableUtils.runAsyc with a six-second limit, and its description is
 * joined with the test's last step times.
 */
package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.testspeed.serviceindicator.CompletableUtils;

/**
 * Runs every speed test of the TesterCreators (ServiceLoader), one after another, each given six
 * seconds.
 */
public class SpeedTestExecuter {
    private static final Log log = LogFactory.getLog(SpeedTestExecuter.class);
    private static final int TIMEOUT_SECONDS = 6;

    public static List<TestResultInfo> test() {
        List<TestResultInfo> results = new ArrayList<>();
        Iterator<TesterCreator> it = ServiceLoader.load(TesterCreator.class).iterator();
        while (true) {
            List<SpeedTest> testers;
            TesterCreator creator = null;
            // hasNext and next sit inside the try because ServiceLoader can throw while loading a
            // listed provider. Such a creator, or one whose getTesters fails, is logged and
            // skipped.
            try {
                if (!it.hasNext()) {
                    break;
                }
                creator = it.next();
                testers = creator.getTesters();
            } catch (Throwable e) {
                log.warn("speed test: no testers from " + (creator == null ? "a listed creator" : creator.getClass().getName()) + ": " + e);
                continue;
            }
            for (SpeedTest tester : testers) {
                long time;
                try {
                    Object r = CompletableUtils.runAsyc(tester::doTest, TIMEOUT_SECONDS);
                    // A Long result is taken as the run time in ms; any other result, or an
                    // exception, gives -1.
                    time = r instanceof Long ? (Long) r : -1;
                } catch (Exception e) {
                    time = -1;
                }
                // A non-empty detail is appended after a space, e.g. db test connect=3ms; a null
                // or empty detail adds nothing.
                String detail = tester.getLastDetailTestInfo();
                results.add(new TestResultInfo(tester.getName(), time,
                        tester.getDes() + (detail == null || detail.isEmpty() ? "" : " " + detail)));
            }
        }
        return results;
    }
}
