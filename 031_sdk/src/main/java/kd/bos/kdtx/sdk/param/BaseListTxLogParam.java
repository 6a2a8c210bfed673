package kd.bos.kdtx.sdk.param;

import java.io.Serializable;

/**
 * The query of the transaction log as the SDK's compensation interface passes it.
 */
public class BaseListTxLogParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
