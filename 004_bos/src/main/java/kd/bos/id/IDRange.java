package kd.bos.id;

/**
 * The smallest and the largest long id a span of time can give, both included.
 */
public class IDRange {

    private final long minId;
    private final long maxId;

    public IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public long getMaxId() {
        return maxId;
    }

    @Override
    public String toString() {
        return "[" + minId + ", " + maxId + "]";
    }
}
