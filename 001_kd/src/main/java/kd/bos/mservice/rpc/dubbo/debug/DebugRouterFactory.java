package kd.bos.mservice.rpc.dubbo.debug;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;
import com.alibaba.dubbo.rpc.cluster.router.AbstractRouter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.debug.conf.DebugAttachConf;

/**
 * The router kd_debug_router (KDRegistryConfig names it on every registry): outside a script debug
 * session all providers stay; in one, the calls stick to the provider the session is attached to
 * (DebugAttachConf, by provider address); the debugger's command thread picks one at random and
 * attaches the session to it when none is attached yet; other threads then find none.
 */
public class DebugRouterFactory implements RouterFactory {

    @Override
    public Router getRouter(URL url) {
        return new DebugRouter(url);
    }

    private static class DebugRouter extends AbstractRouter {

        DebugRouter(URL url) {
            // runtime: the directory routes every call, not only when the providers change
            this.url = url.addParameter(Constants.RUNTIME_KEY, true);
        }

        @Override
        public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
            if (invokers == null || invokers.isEmpty() || !DebugUtil.isDebugMode()) {
                return invokers;
            }
            String debugId = DebugUtil.getDebugId();
            DebugAttachConf conf = DebugAttachConf.get();
            String stickRouteKey = conf.getRouteKey(debugId);
            if (stickRouteKey != null) {
                for (Invoker<T> invoker : invokers) {
                    if (stickRouteKey.equals(invoker.getUrl().getAddress())) {
                        return Collections.singletonList(invoker);
                    }
                }
            }
            if (DebugUtil.isCMDThread()) {
                Invoker<T> invoker = invokers.get(ThreadLocalRandom.current().nextInt(invokers.size()));
                conf.attach(debugId, invoker.getUrl().getAddress());
                return Collections.singletonList(invoker);
            }
            DebugUtil.debug("no debug provider attached, debugId=" + debugId);
            return Collections.emptyList();
        }
    }
}
