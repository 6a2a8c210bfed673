/*
 * Stores the given string in the trace context's attachments under the key batchInvokeAction,
 * replacing any earlier value; the dispatch controller reads that key to name batch calls.
 */
package kd.bos.service.rpc.feign.circuitbreaker;

import java.util.Map;

import kd.bos.mservice.common.circuitbreaker.Injector;
import kd.bos.mservice.common.trace.CommonTraceContext;

public class CircuitbreakerInjector implements Injector<String, CommonTraceContext> {

	@Override
	public void inject(String info, CommonTraceContext commonTraceContext) {

		Map<String, String> attachments = commonTraceContext.getAttachments();
		attachments.put("batchInvokeAction", info);

	}

}
