/*
 * Converts any exception into one of four phase-specific dtx exceptions: begin, register, commit
 * or rollback. Each method follows the same order. A KdtxException that carries an error code is
 * wrapped with the matching DtxErrorCodeConstants value. An exception already of the target type
 * is returned unchanged. Anything else is wrapped with its own message, and with itself as the
 * cause.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;

public class ExceptionUtil {

    public static BeginDtxException wrapBeginExcpetion(Exception e) {
        if (e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            // A KdtxException without an error code falls through to the checks below and ends in
            // the message-and-cause wrapper.
            if (exception.getErrorCode() != null) {
                return new BeginDtxException(e,
                        DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }

        // This check runs after the KdtxException branch, so e itself is returned only when that
        // branch did not already wrap it.
        if (e instanceof BeginDtxException) {
            return (BeginDtxException) e;
        }
        return new BeginDtxException(e.getMessage(), e);
    }

    public static RegisterDtxException wrapRegisterExcpetion(Exception e) {
        if (e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if (exception.getErrorCode() != null) {
                return new RegisterDtxException(e,
                        DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }

        if (e instanceof RegisterDtxException) {
            return (RegisterDtxException) e;
        }
        return new RegisterDtxException(e.getMessage(), e);
    }

    public static CommitDtxException wrapCommintExcpetion(Exception e) {
        if (e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if (exception.getErrorCode() != null) {
                return new CommitDtxException(e,
                        DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if (e instanceof CommitDtxException) {
            return (CommitDtxException) e;
        }
        return new CommitDtxException(e.getMessage(), e);
    }

    /**
     * The rollback variant keeps the same three-step order: error-code wrap first, then the
     * same-type passthrough, then the generic wrapper.
     */
    public static RollbackDtxException wrapRollBackExcpetion(Exception e) {
        if (e instanceof KdtxException) {
            KdtxException exception = (KdtxException) e;
            if (exception.getErrorCode() != null) {
                return new RollbackDtxException(e,
                        DtxErrorCodeConstants.valueOfCode(exception.getErrorCode().getCode()));
            }
        }
        if (e instanceof RollbackDtxException) {
            return (RollbackDtxException) e;
        }
        return new RollbackDtxException(e.getMessage(), e);
    }

}
