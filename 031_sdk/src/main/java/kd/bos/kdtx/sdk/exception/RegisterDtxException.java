package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * Thrown when the distributed transaction's register fails; carries the error code when it is known.
 */
public class RegisterDtxException extends KdtxException {

    public RegisterDtxException(DtxErrorCodeConstants constants) {
        super(constants);
    }

    public RegisterDtxException(Throwable cause, DtxErrorCodeConstants constants) {
        super(constants);
        initCause(cause);
    }

    public RegisterDtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
