/*
 * Adapts TCCService to one-phase work: doTry and doCancel are final no-ops, and doConfirm hands
 * param and doTryReturn to the subclass's execute and returns its DtxResponse.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService implements TCCService {

    @Override
    final public void doTry( Object param ) throws Exception {
    }

    @Override
    public final DtxResponse doConfirm( Object param, Object doTryReturn ) throws Exception {
        return this.execute(param, doTryReturn);
    }

    @Override
    final public void doCancel( Object param ) throws Exception {
    }

    public abstract DtxResponse execute(Object param, Object doTryReturn) throws Exception;
}
