/*
 * Fixed catalogue of distributed-transaction error cases, each pairing a dotted error-code key
 * with a short English message. KdtxException turns an entry into its exception text and its
 * ErrorCode.
 */
package kd.bos.kdtx.common.exception;

import java.io.Serializable;

public enum DtxErrorCodeConstants implements Serializable {
    TXCODE_EMPTY("bos.kdtx.txcode.empty", "tx code empty"),
    TXCODE_ERROR("bos.kdtx.txcode.error", "tx code error"),
    TXTYPE_EMPTY("bos.kdtx.txtype.empty", "tx type empty"),
    NEST_DTX_ERROR("bos.kdtx.nested.notsupport", "not support nested dtx"),
    XID_EMPTY("bos.kdtx.xid.empty", "xid is empty"),
    XID_NOT_EXISTS("bos.kdtx.xid.notexists", "xid not exists"),
    RETRY_XID_EMPTY("bos.kdtx.xid.retry.empty", "xid should be assigned while retry"),
    BRANCHID_EMPTY("bos.kdtx.branchid.empty", "branchid is empty"),
    LOCAL_TX_EMPTY("bos.kdtx.localtx.empty", "local tx empty,please open a local tx!"),
    DB_ROUTE_EMPTY("bos.kdtx.dbrout.empty", "dbroute empty"),
    DTX_EXIST_ERROR("bos.kdtx.dtcontext.error", "dtcontext exists error"),
    SESSION_EMPTY("bos.kdtx.session.empty", "current dtcontext not exists session"),
    CLOUDID_OR_APPID_EMPTY("bos.kdtx.cloudidorappid.empty", "appid or cloudid empty"),
    UNKNOW_ERROR("bos.kdtx.unknow.error", "unknow error");

    DtxErrorCodeConstants(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Assigned only in the constructor; there is no setter.
     */
    private String errorCode;

    private String errorMessage;

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Scans all constants in declaration order and compares each code key with equals. It returns
     * null when nothing matches, including for a null argument, since equals(null) is false.
     * Example: valueOfCode("bos.kdtx.xid.empty") returns XID_EMPTY.
     */
    public static DtxErrorCodeConstants valueOfCode(String errorCode) {
        DtxErrorCodeConstants[] enums = DtxErrorCodeConstants.values();
        for (DtxErrorCodeConstants e : enums) {
            if (e.getErrorCode().equals(errorCode)) {
                return e;
            }
        }
        return null;
    }
}
