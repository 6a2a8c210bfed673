package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * Thrown when the distributed transaction's begin fails; carries the error code when it is known.
 */
public class BeginDtxException extends KdtxException {

    public BeginDtxException(DtxErrorCodeConstants constants) {
        super(constants);
    }

    public BeginDtxException(Throwable cause, DtxErrorCodeConstants constants) {
        super(constants);
        initCause(cause);
    }

    public BeginDtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
