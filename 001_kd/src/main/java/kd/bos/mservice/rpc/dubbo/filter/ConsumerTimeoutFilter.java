/*
 * Consumer-side filter that looks up a per-API timeout in JVM system properties and, when one is
 * set, sends it to the provider as the customRpcTimeout attachment; the call itself always
 * proceeds unchanged.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.thread.ThreadTruck;
import kd.bos.util.StringUtils;

/**
 * consumerTimeout设置过滤器
 *
 */
@Activate(group = {Constants.CONSUMER}, order = -10000)
public class ConsumerTimeoutFilter implements Filter {

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		
		URL url = invoker.getUrl();
		Object[] arguments = invocation.getArguments();
		StringBuilder apiNameBuild = new StringBuilder();
		String appId = null;
		String serviceName = null;
		String methodName = null;
		int timeout = 0;
		// Calls with fewer than three arguments skip the lookup; otherwise argument 1 is the
		// service and argument 2 the method, e.g. group app1 with arguments [x, svc, run] reads
		// property app1.svc:run, or svc:run when no group is set.
		if (null != arguments && arguments.length >= 3) {
			appId = url.getParameter(Constants.GROUP_KEY);
			serviceName = String.valueOf(arguments[1]);
			methodName = String.valueOf(arguments[2]);
			// For batch calls the method name comes from a thread-bound value instead.
			if("batchInvokeAction".equals(methodName)) {
				methodName=(String)ThreadTruck.get("batchInvokeAction");
			}
			String fullApiName;
			if (StringUtils.isNotEmpty(appId)) {
				fullApiName = apiNameBuild.append(appId).append(".").append(serviceName).append(":").append(methodName).toString();
			}
			else {
				fullApiName = apiNameBuild.append(serviceName).append(":").append(methodName).toString();
			}
			
			String customRpcTimeout=System.getProperty(fullApiName);

			if (StringUtils.isNotEmpty(customRpcTimeout)) {
				// 通过附件传递自定义超时
				RpcContext.getContext().setAttachment("customRpcTimeout", customRpcTimeout);
			}
			
		}
		return invoker.invoke(invocation);
	}

}
