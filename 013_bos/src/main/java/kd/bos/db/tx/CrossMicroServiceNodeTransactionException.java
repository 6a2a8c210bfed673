package kd.bos.db.tx;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Thrown when a REQUIRED transaction is begun in a call from another micro-service node whose
 * caller already holds a transaction (with db.check_cross_trans on): one transaction cannot span
 * nodes.
 */
public class CrossMicroServiceNodeTransactionException extends KDException {
    private static final long serialVersionUID = -4520906329914406742L;

    public CrossMicroServiceNodeTransactionException() {
        super(BosErrorCode.sQL, "A transaction can not span micro-service nodes: the caller already has a transaction.");
    }
}
