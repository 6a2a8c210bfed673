package kd.bos.monitor.testspeed;

/**
 * One speed test of a server the node uses (a database, an MQ server).
 */
public interface SpeedTest {
    void doTest();

    String getName();

    String getDes();

    /**
     * The times of the last run's steps, when the test keeps them.
     */
    default String getLastDetailTestInfo() {
        return "";
    }
}
