/*
 * Carries either a plain message or a DtxErrorCodeConstants entry, passed straight to
 * KdtxException.
 */
package kd.bos.kdtx.common.exception;

/**
 * 分支登记异常
 *
 */
public class BranchRegisterException extends KdtxException {


    public BranchRegisterException(String message) {
        super(message);
    }


    public BranchRegisterException(DtxErrorCodeConstants constatns) {
        super(constatns);
    }

}
