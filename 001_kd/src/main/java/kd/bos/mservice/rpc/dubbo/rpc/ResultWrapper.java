package kd.bos.mservice.rpc.dubbo.rpc;

import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcResult;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * A call's result (its value or exception and attachments) with the invoke context that goes with
 * it: on the provider side the codec sends the context (service status, response headers) back with
 * the result. An RpcResult, as Dubbo's filters take results.
 */
public class ResultWrapper extends RpcResult {
    private static final long serialVersionUID = 1L;
    private final transient KDInvokeContext invokeContext;

    public ResultWrapper(Result result, KDInvokeContext invokeContext) {
        setValue(result.getValue());
        setException(result.getException());
        setAttachments(result.getAttachments());
        this.invokeContext = invokeContext;
    }

    public KDInvokeContext getInvokeContext() {
        return invokeContext;
    }
}
