/*
 * Starts a global transaction. It generates a new xid, puts it on the thread's TcContext, saves
 * the transaction through a NotFoundState and publishes the xid on the RequestContext. An empty
 * xid stops the start with KdtxException XID_EMPTY.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.xid.XIDGenerator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BeginTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    @Override
    public void handle(Object... paras) throws Exception {

        String xid = XIDGenerator.getXIDGenerator().generate();

        if(!StringUtils.isEmpty(xid)){

            // The xid is set here, before saveTx and before the RequestContext is updated, so that
            // later calls on this thread find the new transaction through TcContext.
            TcContext.getOrCreate().setXid(xid);

            TcState notFoundState = new NotFoundState();
            notFoundState.saveTx();
            RequestContext.get().setTccTransactionId(xid);

            LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx begin");

        }else {
            LOG.warn("TccMonitorLog | xid empty | tx begin");
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }

    }


}
