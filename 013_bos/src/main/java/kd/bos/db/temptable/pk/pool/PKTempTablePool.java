package kd.bos.db.temptable.pk.pool;

/**
 * A pool of PK temp tables of one kind on one route, handed out by name.
 */
public interface PKTempTablePool {

    String borrowTable();

    void returnTable(String table);

    void destoryTable(String table);

    int getActiveNum();

    int getTotalNum();
}
