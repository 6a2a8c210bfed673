package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * A TCC branch service of a participant: try, confirm (given what the confirm of the branch before
 * it returned) and cancel, each with the branch's parameter. KdtxBranchDispatchServiceImpl calls
 * them by these names.
 */
public interface TCCService {

    void doTry(Object param) throws Exception;

    DtxResponse doConfirm(Object param, Object doTryReturn) throws Exception;

    void doCancel(Object param) throws Exception;
}
