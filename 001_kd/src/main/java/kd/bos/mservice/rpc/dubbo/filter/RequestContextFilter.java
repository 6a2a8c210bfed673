/*
 * Runs on both ends of a Dubbo call and moves the caller's request state across it. On the
 * consumer it packs the current RequestContext, transaction flag and route map into a
 * KDInvokeContext on the invocation, calls on, merges the returned response header and TCC
 * transaction id into the caller's thread, and finally clears the context from the invocation. On
 * the provider it takes that context off, installs it into thread-local state, runs the call with
 * audit and timing, returns service status and header inside a ResultWrapper, logs slow calls, and
 * tears thread state down in nested finally blocks.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult;

import java.util.Arrays;
import java.util.Map;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.monitor.MserviceStatus;
import kd.bos.mservice.monitor.MserviceStatusManger;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.rpc.dubbo.debug.DubboDebugUtil;
import kd.bos.mservice.rpc.dubbo.rpc.RequestStatus;
import kd.bos.mservice.rpc.dubbo.rpc.ResultWrapper;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.slowlog.SlowLogger;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.util.resource.Resources;

/**
 * 请求上下文过滤器，负责将请求上下文数据从consumer端透传到provider端
 *
 */
@Activate(group = { Constants.PROVIDER, Constants.CONSUMER }, order = 1000, before = "exception")
public class RequestContextFilter implements Filter
{
    /** 审计名字 **/
    private static final String AUDIT_NAME = "dubbo_cost";
    // Attachment key under which the consumer sends its own instance id.
    public static final String CLIENT_INSTANCE_ID = "clientInstanceId";
    private static final String KEY_LOGPARAMS_ENABLE = "SlowLogger.rpc.params.enable";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation)
        throws RpcException
    {
        // One filter instance serves both groups, so the side is decided per call from the RPC
        // context.
        if (RpcContext.getContext().isConsumerSide()) {
            return invokeConsumerSide(invoker, invocation);
        }
        else {
            return invokeProviderSide(invoker, invocation);
        }
    }

    // --------------------------------------------------------------------

    /**
     * 调用者侧处理
     * 
     * @param invoker
     *            {@link Invoker}
     * @param invocation
     *            {@link Invocation}
     * @return {@link Result}
     */
    private Result invokeConsumerSide(Invoker<?> invoker, Invocation invocation)
    {
        // The finally clears the invocation's context even when setup throws for a missing login
        // or the call fails.
        try {
            // 将上下文信息保存到invocation
            KDInvokeContext ctx = setupConsumerSideContext(invocation);

            // 审计启动（调用时耗信息）
            try (Auditable audit =
                Audit.audit(AUDIT_NAME, "consumer", invocation.getAttachment("interface"), invocation.getMethodName())) {

                // 执行真正的其他invoker
                Result result = invoker.invoke(invocation);
                // Only a decoded remote result carries the provider's returned context; other
                // results are wrapped without merging.
                if (result instanceof DecodeableRpcResult) {
                    // 合并响应正文和响应头
                    KDInvokeContext invokeContext = ((DecodeableRpcResult)result).getInvokeContext();
                    ResponseHeader resHeader = invokeContext.getResHeader();
                    String tccXid = invokeContext.getRequestContext().getTccTransactionId();

                    RequestContext rc = RequestContext.get();
                    // A TCC transaction id reported by the provider is adopted only if the caller
                    // has none yet, so an existing id is never overwritten.
                    if (tccXid != null && rc != null && rc.getTccTransactionId() == null) {
                        rc.setTccTransactionId(tccXid);
                    }
                    ResponseHeaderManage.merge(resHeader);
                }
                // The wrapper pairs the result with the context that was sent out, not the one
                // received.
                return new ResultWrapper(result, ctx);
            }
        } finally {
            // 清除本次调用时所有上下文及事务信息
            takeContext(invocation);
        }
    }

    /**
     * 消费者侧请求上下文转换
     * 
     * @param invocation
     *            {@link Invocation}
     * @return {@link KDInvokeContext}
     * @throws RpcException
     */
    private KDInvokeContext setupConsumerSideContext(Invocation invocation)
        throws RpcException
    {
        // 将上下文信息对象放入invocation
        // 如果上下文为空
        KDInvokeContext ctx = new KDInvokeContext();
        ctx.setRequestContext(RequestContext.get());
        // Calls without a request context are refused before anything is sent; after this check
        // the caller counts as transactional when its propagation is anything but NOT_SUPPORTED or
        // when an outer call already passed in a transaction flag.
        if (ctx.getRequestContext() == null) {
            throw new RpcException(Resources.getString("无请求上下文(未登录)，不允许调用微服务。", "RequestContextFilter_0", "bos-dubboservice", new Object[0]));// 调用服务时，抛出异常，由于上下文为空。
        }

        // 设置事务标识
        ctx.setCallerHasTransaction(TX.getPropagation() != Propagation.NOT_SUPPORTED || TX.__isCrossCallerHasTransaction());
        Map<String, String> routeMap = CustomRouteMap.getRouteMap();
        // An empty route map is not sent, so the provider sees null and skips route setup.
        if (!routeMap.isEmpty()) {
            ctx.setEntityDBRouteMap(routeMap);
        }
        // 设置上下文信息到RPC调用中
        ((RpcInvocation)invocation).setInvokeContext(ctx);
        ((RpcInvocation)invocation).setAttachment(CLIENT_INSTANCE_ID, Instance.getInstanceId());
        return ctx;
    }

    /**
     * 取出并清除请求上下文
     * 
     * @param invocation
     *            {@link Invocation}
     * @return {@link KDInvokeContext}
     */
    private KDInvokeContext takeContext(Invocation invocation)
    {
        // 将上下文信息对象从invocation中取出
        KDInvokeContext ctx = ((RpcInvocation)invocation).getInvokeContext();
        // On the provider the context may be absent, in which case no transaction state changes
        // and null is returned.
        if (ctx != null) {
            // 设置跨调用事务状态
            TX.__setCrossCallerHasTransaction(ctx.isCallerHasTransaction());
            
         // 清除invocation中的上下文数据
            ((RpcInvocation)invocation).setInvokeContext(null);
            return ctx;
        }
        else {
            return null;
        }
    }

    // --------------------------------------------------------------------

    /**
     * 提供者侧请求上下文转换
     * 
     * @param ctx
     *            {@link KDInvokeContext}
     */
    private void setupProviderSideContext(KDInvokeContext ctx)
    {
        // Expects a context from a consumer, whose request context is not null because the
        // consumer refuses to send without one.
        RequestContext rc = ctx.getRequestContext();
        
        // 设置上下文数据 
        RequestContext.set(rc);
        // 设置开启跟踪标志
        DebugInfo.setupThreadDebug(rc.getDebugInfo());
        Map<String, String> routeMap = ctx.getEntityDBRouteMap();
        if (routeMap != null) {
            // Each route entry is registered on the provider thread so database routing matches
            // the caller's.
            for (Map.Entry<String, String> entity : routeMap.entrySet()) {
                CustomRouteMap.setDBRouteKey(entity.getKey(), entity.getValue());
            }
        }
        RequestContextThreadBinder.bind(rc);
        // The trace id is taken from the caller so the provider's work joins the same trace.
        TraceIdUtil.setCurrentTraceId(rc.getTraceId());
    }

    /**
     * 提供者侧服务调用
     * 
     * @param invoker
     *            {@link Invoker}
     * @param invocation
     *            {@link Invocation}
     * @return {@link Result}
     */
    private Result invokeProviderSide(final Invoker<?> invoker, final Invocation invocation)
    {
        // Taken before the call so the cross-caller transaction flag is in place for the whole
        // provider invocation; ctx may be null, and each use below checks for that.
        KDInvokeContext ctx = takeContext(invocation);
        
       //构造应用的请求状态
        RequestStatus.requestApp(invoker.getUrl().getParameter(Constants.GROUP_KEY));
        
        try {
            // The second lambda builds a description of the call for DubboDebugUtil: interface
            // name, dot, method name and its argument info in parentheses.
            return DubboDebugUtil.invoke(ctx,()->{
                // 上下文设置
                if(ctx != null) {
                    setupProviderSideContext(ctx);
                }
                
                // Stays 0 if the call throws before timing finishes, so such a call is measured as
                // 0 ms.
                int invokerCostTime =0;
                try {
                    // 审计启动（调用时耗信息）
                    try (Auditable audit = Audit.audit(AUDIT_NAME, "provider", invocation.getAttachment("interface"), invocation.getMethodName())) {
                        long startInvokeTime = System.currentTimeMillis();
                        
                        // 执行其他invoker
                        Result result = invoker.invoke(invocation);
                        
                        // Cost covers only the inner invoker, e.g. a start at 1000 and a finish at
                        // 1250 gives 250 ms.
                        invokerCostTime = (int)(System.currentTimeMillis() - startInvokeTime);
                        
                        // 获取当前服务状态
                        MserviceStatus servicestatus = MserviceStatusManger.getMserviceStatus();
                        // Status and header travel back to the consumer inside ctx, which the
                        // wrapper carries with the result.
                        if(ctx != null) {
                            ctx.setStatus(servicestatus);
                        }
                        ResponseHeader resHeader = ResponseHeader.get();
                        // An empty response header is not attached, leaving the field null.
                        if(ctx != null && !resHeader.isEmpty()) {
                            ctx.setResHeader(resHeader);
                        }
                        // 封装返回结果及服务状态
                        return new ResultWrapper(result, ctx);
                    }
                }finally {
                    // Runs whether the call succeeded or threw, using the caller's client URL and
                    // trace id when a context exists.
                    staticSlowLog(invokerCostTime, invocation,
                            ctx != null ? ctx.getRequestContext().getClientUrl() : null,
                            ctx != null ? ctx.getRequestContext().getTraceId() : null);
                }
            }, ()->{
                return invoker.getInterface().getName()+"."+invocation.getMethodName()+"("+DebugUtil.argumentsInfo(invocation.getArguments())+")";
            });
        }
        catch (Exception | Error t) {
            // 记录调用异常
            TX.setResponseException(t);
            // Errors as well as exceptions end here, including ones from context setup, and are
            // rethrown wrapped in RpcException after being recorded.
            throw new RpcException(t);
        }
        finally {
            // 检查事务是否正常关闭了
            try {
                // Each cleanup step sits in its own finally, so a failure in the leak check, audit
                // close or thread-local release still lets the later steps run, and RequestContext
                // is reset last.
                TX.checkLeak();
            } finally {

                try {
                    // 审计关闭
                    Audit.finallyAudit();
                } finally {

                    try {
                        // 线程变量自动回收
                        ThreadLocals.release();
                    } finally {
                        // 清除上下文信息
                        RequestContext.set(null);
                    }
                }
            }
        }
    }


    @SuppressWarnings("rawtypes")
	private void staticSlowLog(int cost,Invocation invocation,String clientUrl,String traceId) {
        // Only calls slower than the configured rpcRequest threshold are logged; e.g. with
        // threshold 3000, a cost of 3200 logs and a cost of 3000 does not.
        boolean force = cost > SlowConfig.getSlowTime("rpcRequest");
        if(force) {
            String identity = invocation.getInvoker().getUrl().toIdentityString();
            Class[] argTypes = invocation.getParameterTypes();
            Object[] arguments = invocation.getArguments();
            StringBuilder paramStr = new StringBuilder("(");
            for(int i=0;i<argTypes.length;i++) {
                // Object array arguments are printed element by element inside brackets, other
                // arguments in their string form, and every argument is followed by a comma, so
                // arguments a and b give (a,b,).
                if(argTypes[i] == Object[].class) {
                    paramStr.append("[")
                            .append(Arrays.toString((Object[])arguments[i]))
                            .append("]");
                }else {
                    paramStr.append(arguments[i]);
                }
                paramStr.append(",");
            }
            paramStr.append(")");
            String params = paramStr.toString();
            String msg = "SlowLogger-RPC: cost "+cost+"ms,traceId is:"+traceId;
            msg += "\r\n the invoker is:\r\n    "+clientUrl;
            msg += "\r\n the invokeMehod is:\r\n    "+identity;
            if(this.isSlowLoggerParamsEnable()) {
                msg += "\r\n the invokeParam is:\r\n    "+params;
            }
            
            // Per-thread trace statistics are appended with HTML spaces and line breaks turned
            // into plain text.
            String statics = TraceStatistics.getThreadTraceStatistic(Thread.currentThread());
            if(StringUtils.isNotEmpty(statics)) {
                msg+="\r\n the statics is:\r\n"+statics.replaceAll("&nbsp;"," ").replaceAll("<br>","\n");
            }
            
            
            SlowLogger.log(msg,new Object[]{
                    "SlowLogger",cost
            });
        }
    }
    
    private boolean isSlowLoggerParamsEnable() {
        String str = System.getProperty(KEY_LOGPARAMS_ENABLE);
        // Unset means enabled; any value other than true, in any letter case, keeps parameters out
        // of the slow-call message.
        if(str!=null) {
            return "true".equalsIgnoreCase(str);
        }else {
            return true;
        }
    }
}
