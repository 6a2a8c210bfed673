/*
 * Serializable bean whose three fields have the same types as the parameters of
 * DtxTxDispatchService.begin: scene code, type string and TxBusinessInfo.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

import kd.bos.kdtx.common.entity.TxBusinessInfo;

/**
 * The parameters of a global transaction action: scene code, type code and business info.
 */
public class TxActionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String txCode;
    /**
     * txType is a string, not DtxType, and nothing here checks it, so it holds whatever text the
     * caller passes.
     */
    private String txType;
    /**
     * The TxBusinessInfo reference is kept as given, not copied.
     */
    private TxBusinessInfo txBusinessInfo;

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public TxBusinessInfo getTxBusinessInfo() {
        return txBusinessInfo;
    }

    public void setTxBusinessInfo(TxBusinessInfo txBusinessInfo) {
        this.txBusinessInfo = txBusinessInfo;
    }
}
