package kd.bos.db.pktemptable;

import java.time.LocalDateTime;
import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;

/**
 * A PK temp table borrowed for one use (new version): keys are inserted, then used in SQL by the
 * table's name (rows of this use have its version in the version field); closing hands it back.
 */
public interface PKTempTable extends AutoCloseable {

    String getName();

    void insert(Collection<?> pks);

    /**
     * Removes the keys of this use.
     */
    void clear();

    boolean isTimeout();

    LocalDateTime getBorrowTime();

    RequestContextInfo getContext();

    DBRoute getRoute();

    PKTempTableType getType();

    boolean isClosed();

    @Override
    void close();

    String getPKFieldName();

    String getVersionFieldName();
}
