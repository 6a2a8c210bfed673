package kd.bos.kdtx.common.response;

import java.io.Serializable;
import java.util.List;

/**
 * The result of a compensation console call: the transactions in a state that allows no
 * compensation (wrong) and those whose compensation failed (err).
 */
public class CompensateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TxInfo> wrongTxList;
    private List<TxInfo> errTxList;

    public List<TxInfo> getWrongTxList() {
        return wrongTxList;
    }

    public void setWrongTxList(List<TxInfo> wrongTxList) {
        this.wrongTxList = wrongTxList;
    }

    public List<TxInfo> getErrTxList() {
        return errTxList;
    }

    public void setErrTxList(List<TxInfo> errTxList) {
        this.errTxList = errTxList;
    }

    /**
     * A transaction named in the response: its xid and name.
     */
    public static class TxInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String xid;
        private String txName;

        public TxInfo(String xid, String txName) {
            this.xid = xid;
            this.txName = txName;
        }

        public String getXid() {
            return xid;
        }

        public String getTxName() {
            return txName;
        }
    }
}
