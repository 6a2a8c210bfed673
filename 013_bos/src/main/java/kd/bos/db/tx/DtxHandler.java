package kd.bos.db.tx;

/**
 * Ties a distributed transaction to the local REQUIRES_NEW transaction it is begun with.
 */
public interface DtxHandler {

    void onTXBegin();

    void onTXCommit();

    void onTXRollbacked();

    void onEnded();
}
