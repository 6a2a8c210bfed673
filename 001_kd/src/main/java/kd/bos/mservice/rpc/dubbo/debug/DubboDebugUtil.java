package kd.bos.mservice.rpc.dubbo.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.service.rpc.feign.debug.FeignDebugUtil;

/**
 * Runs a provider call on the script debugger's thread when the caller's request context is in a
 * debug session (as for Feign calls), else in place.
 */
public class DubboDebugUtil {

    private DubboDebugUtil() {
    }

    public static <T> T invoke(KDInvokeContext ctx, Callable<T> invoker, Supplier<String> invokerInfo) throws Exception {
        return FeignDebugUtil.invoke(ctx == null ? null : ctx.getRequestContext(), invoker, invokerInfo);
    }
}
