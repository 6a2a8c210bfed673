package kd.bos.dts.lock;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * A lock of a key on the database (T_DTS_LOCK, route basedata): lock updates the key's row in the
 * caller's transaction, so the row lock is held (and other lockers wait) until that transaction
 * ends; a missing row is added first, in a transaction of its own (an update of a missing row in the
 * caller's transaction would lock the gap the insert needs).
 */
public class DBLock implements Lock {
    private static final String UPDATE_SQL = "UPDATE T_DTS_LOCK SET FLOCKTIME = ? WHERE FKEY = ?";
    private static final String SELECT_SQL = "SELECT FKEY FROM T_DTS_LOCK WHERE FKEY = ?";
    private static final String INSERT_SQL = "INSERT INTO T_DTS_LOCK (FKEY, FLOCKTIME) VALUES (?, ?)";

    private final String key;

    public DBLock(String key) {
        this.key = key;
    }

    @Override
    public boolean lock() {
        boolean exists = DB.query(DBRoute.basedata, SELECT_SQL, new Object[] { key }, rs -> rs.next());
        if (!exists) {
            try (TXHandle tx = TX.requiresNew("bos_dts_lock_add")) {
                DB.execute(DBRoute.basedata, INSERT_SQL, new Object[] { key, new Date() });
            } catch (Exception e) {
                // another node added the row at the same time
            }
        }
        return DB.update(DBRoute.basedata, UPDATE_SQL, new Object[] { new Date(), key }) > 0;
    }

    @Override
    public void close() {
    }
}
