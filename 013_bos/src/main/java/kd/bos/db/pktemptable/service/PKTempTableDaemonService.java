package kd.bos.db.pktemptable.service;

/**
 * A background service of the PK temp tables; start runs it once.
 */
public interface PKTempTableDaemonService {
    void start();
}
