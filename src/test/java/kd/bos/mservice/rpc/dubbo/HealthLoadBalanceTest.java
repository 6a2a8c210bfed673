/*
 * Builds two stub invokers on different ports whose only working part is their URL, and drives
 * HealthLoadBalance with them while changing the per-URL state that RpcStatus.getStatus returns.
 * Because that state is looked up by URL, the handshake and active-call counts set here are what
 * select sees.
 */
package kd.bos.mservice.rpc.dubbo;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcStatus;
import com.alibaba.dubbo.rpc.cluster.loadbalance.HealthLoadBalance;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * HealthLoadBalance: a provider whose handshake broke is avoided; among healthy ones (no status
 * reported yet) the one with fewer active calls wins.
 */
class HealthLoadBalanceTest {

    @Test
    void avoidsBrokenHandshakesThenPrefersFewerActiveCalls() {
        Invoker<Object> a = invoker("dubbo://127.0.0.1:30001/kd.Hlb");
        Invoker<Object> b = invoker("dubbo://127.0.0.1:30002/kd.Hlb");
        List<Invoker<Object>> invokers = Arrays.asList(a, b);
        Invocation invocation = new RpcInvocation("call", new Class<?>[0], new Object[0]);
        HealthLoadBalance lb = new HealthLoadBalance();

        // With a's handshake marked failed, b is chosen every time; five rounds make a lucky
        // random pick unlikely to pass.
        RpcStatus.getStatus(a.getUrl()).getHandShakeStatus().failedHandShake();
        for (int i = 0; i < 5; i++) {
            assertSame(b, lb.select(invokers, a.getUrl(), invocation));
        }

        // A successful handshake makes a healthy again.
        RpcStatus.getStatus(a.getUrl()).getHandShakeStatus().sucessHandShake();
        // Two calls begun on b and never ended leave b with 2 active calls and a with 0, so a
        // wins.
        RpcStatus.beginCount(b.getUrl(), "call");
        RpcStatus.beginCount(b.getUrl(), "call");
        for (int i = 0; i < 5; i++) {
            assertSame(a, lb.select(invokers, a.getUrl(), invocation));
        }
    }

    private static Invoker<Object> invoker(String url) {
        URL u = URL.valueOf(url);
        // A stub whose invoke is never reached by select; only its URL and availability matter.
        return new Invoker<Object>() {
            @Override
            public Class<Object> getInterface() {
                return Object.class;
            }

            @Override
            public Result invoke(Invocation invocation) {
                return null;
            }

            @Override
            public URL getUrl() {
                return u;
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public void destroy() {
            }
        };
    }
}
