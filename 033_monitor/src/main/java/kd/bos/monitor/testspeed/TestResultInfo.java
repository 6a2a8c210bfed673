package kd.bos.monitor.testspeed;

/**
 * A speed test's result: its name, the time it took in ms (-1 when it did not finish in time)
 * and its description.
 */
public class TestResultInfo {
    private final String name;
    private final long timestap;
    private final String des;

    public TestResultInfo(String name, long timestap, String des) {
        this.name = name;
        this.timestap = timestap;
        this.des = des;
    }

    public String getName() {
        return name;
    }

    public long getTimestap() {
        return timestap;
    }

    public String getDes() {
        return des;
    }
}
