package kd.bos.db.stat;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;

/**
 * Collects the SQL the current thread sends to the DB between begin and close.
 */
public final class DBStat implements AutoCloseable {
    private static final ThreadLocal<DBStat> th = ThreadLocals.create();

    private final List<String> sqlList = new ArrayList<>();
    private final DBStat parent;

    private DBStat(DBStat parent) {
        this.parent = parent;
    }

    public static DBStat begin() {
        DBStat stat = new DBStat(th.get());
        th.set(stat);
        return stat;
    }

    /**
     * The thread's innermost statistics, or null.
     */
    public static DBStat get() {
        return th.get();
    }

    public List<String> getSQLList() {
        return sqlList;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
