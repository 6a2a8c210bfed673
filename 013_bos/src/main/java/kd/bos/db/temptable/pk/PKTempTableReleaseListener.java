package kd.bos.db.temptable.pk;

/**
 * Hears the release of a PK temp table.
 */
@FunctionalInterface
public interface PKTempTableReleaseListener {
    void onReleased();
}
