package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * Thrown when the distributed transaction's rollback fails; carries the error code when it is known.
 */
public class RollbackDtxException extends KdtxException {

    public RollbackDtxException(DtxErrorCodeConstants constants) {
        super(constants);
    }

    public RollbackDtxException(Throwable cause, DtxErrorCodeConstants constants) {
        super(constants);
        initCause(cause);
    }

    public RollbackDtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
