package kd.bos.monitor.testspeed;

/**
 * The time of one step of a speed test.
 */
public class DetailSpeedItem {
    private final String name;
    private final long ms;

    public DetailSpeedItem(String name, long ms) {
        this.name = name;
        this.ms = ms;
    }

    @Override
    public String toString() {
        return name + "=" + ms + "ms";
    }
}
