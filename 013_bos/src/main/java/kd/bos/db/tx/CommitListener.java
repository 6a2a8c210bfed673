package kd.bos.db.tx;

/**
 * Hears the end of the transaction it was added to (TX.addCommitListener): before commit or
 * rollback, after it, and when the transaction has ended. Every method does nothing unless
 * overridden.
 */
public interface CommitListener {

    default void preCommit() {
    }

    default void preRollback() {
    }

    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
