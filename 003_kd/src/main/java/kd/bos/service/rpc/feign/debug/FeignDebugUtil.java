/*
 * Runs a callable either directly or through DebugUtil's debug hooks, chosen by the debug id in
 * the request context.
 */
package kd.bos.service.rpc.feign.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;

public class FeignDebugUtil {
    private static final Log log = LogFactory.getLog(FeignDebugUtil.class);
    public static <T> T invoke(RequestContext rc, Callable<T> invoker, Supplier<String> invokerInfo) throws Exception {
        // The description supplier is evaluated only when debug logging is on and DebugUtil's
        // sysout flag is off.
        if (!DebugUtil.dev_log_sysout && log.isDebugEnabled()) {
            log.debug("#" + DebugUtil.wrapInvokerInfoSupplier(invokerInfo).get());
        }
        if (rc != null) {
            DebugInfo di = rc.getDebugInfo();
            String debugId = null;
            if ( di!= null) {
                debugId = di.getDebugId();
            }
            // A debug id that is null, or the literal text null, means there is no debug session.
            if (debugId != null && !"null".equals(debugId)) {
                // Command-mode debug info selects the command hook; otherwise the main hook is
                // used.
                if (di.isCmd()) {
                    return (T) DebugUtil.runAtDebugCmdThread
                            .invoke(null, debugId, invoker, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
                } else {
                    return (T) DebugUtil.runAtDebugMainThread
                            .invoke(null, debugId, invoker, DebugUtil.wrapInvokerInfoSupplier(invokerInfo));
                }
            }
        }
        // Reached when there is no context, no debug info or no usable debug id.
        return invoker.call();
    }

}
