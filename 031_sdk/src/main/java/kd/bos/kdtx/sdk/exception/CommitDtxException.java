package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * Thrown when the distributed transaction's commit fails; carries the error code when it is known.
 */
public class CommitDtxException extends KdtxException {

    public CommitDtxException(DtxErrorCodeConstants constants) {
        super(constants);
    }

    public CommitDtxException(Throwable cause, DtxErrorCodeConstants constants) {
        super(constants);
        initCause(cause);
    }

    public CommitDtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
