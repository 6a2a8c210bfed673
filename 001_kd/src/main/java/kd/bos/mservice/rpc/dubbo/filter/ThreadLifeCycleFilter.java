/*
 * Provider-side filter that brackets every call with a thread life-cycle start and end and keeps a
 * live count of running calls. The count is raised before start and lowered in finally, so it
 * falls back even when start or the call throws.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 线程生命周期过滤器
 *
 */
@Activate(group = { Constants.PROVIDER }, order = -8000)
public class ThreadLifeCycleFilter implements Filter
{
    /** The provider calls running (read by the HA service status). */
    private static final Counter activeRequests = MetricSystem.counter("kd.metrics.dubbo.provider.activeRequests");

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation)
        throws RpcException
    {
        activeRequests.inc();
        try {
            // 开始线程生命周期
            ThreadLifeCycleManager.start();
            return invoker.invoke(invocation);
        }
        finally {
            // The life-cycle end runs after the decrement, even when start itself failed.
            activeRequests.dec();
            ThreadLifeCycleManager.end();
        }
    }
}
