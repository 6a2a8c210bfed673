package kd.bos.xdb.service.calc;

import java.util.concurrent.Callable;

/**
 * Counts the rows of one physical table; the finished call carries the count and the original
 * (unsharded) table name it belongs to.
 */
public abstract class CountTableCall implements Callable<CountTableCall> {

    protected final String table;
    protected final String originalName;
    protected long count;

    protected CountTableCall(String table, String originalName) {
        this.table = table;
        this.originalName = originalName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public long getCount() {
        return count;
    }
}
