/*
 * Turns a circuit-breaker rejection into an HTTP response the front end can show.
 * responseException copies the shared response headers, may add no-cache and XSS headers, then
 * writes the output of toJsonString as UTF-8 JSON and flushes. toJsonString builds a one-element
 * list holding a showMessage action with a generic message and a detail built from the rule. Flow
 * rules describe the rate or concurrency limit, and other rules are read as degrade rules with
 * their limit and time window. If building fails, a hand-escaped JSON string carrying only the
 * exception message is returned instead.
 */
package kd.bos.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeaderManage;

public class ExceptionHandler {
	private static final Log log = LogFactory.getLog(ExceptionHandler.class);
	/**
	 * 为true时，在响应中设置禁止缓存及XSS防护的响应头
	 */
	private static final String CACHE_CONTROL_KEY = "cosmic.http.proection.enable";

	/**
	 * Read at class load and again from the system property whenever configuration reports a
	 * change to this key; it is true when the property is unset.
	 */
	private static boolean enableCacheControl = Boolean
			.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"));
	private static final String BOS_MSERVICE = "bos-mservice";

	static {
		ConfigurationUtil.observeChange(CACHE_CONTROL_KEY, (key, newValue) -> {
			enableCacheControl = Boolean
					.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"));
		});
	}

	public static void responseException(ArmorException e, ServletResponse response) throws IOException {
		// Headers are set only on HTTP responses, but every response type still gets the JSON
		// body.
		if (response instanceof HttpServletResponse) {
			HttpServletResponse res = (HttpServletResponse) response;
			Map<String, String> headers = ResponseHeaderManage.getHeaders();
			headers.forEach((k, v) -> {
				res.addHeader(k, v);
			});
			if (enableCacheControl) {
				res.setHeader("Cache-Control", "max-age=0");
				res.setHeader("Expires", "0");
				res.setHeader("X-XSS-Protection", "1");
			}
		}
		String result = toJsonString(e);
		response.setContentType("text/json;charset=utf-8");
		// Closing the writer and the buffered stream also closes the servlet output stream, which
		// ends the body.
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(response.getOutputStream())) {
			try (OutputStreamWriter writer = new OutputStreamWriter(bufferedOutputStream, "utf-8")) {
				writer.write(result);
				writer.flush();
			}
		} catch (IOException ioException) {
			throw ioException;
		}
		response.flushBuffer();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String toJsonString(ArmorException armorException) {
		try {
			// 构造前端 showMessage 指令：限流给出规则提示，降级给出资源及限制时长提示
			List<Object> acts = new ArrayList(1);
			Map<String, Object> act = new HashMap<>();

			List<Object> params = new ArrayList(1);

			Map<String, Object> param = new HashMap<>();
			// 注意当前线程 丢进去的request ctx 需要为空或者不为空 这里需要为空！
			RequestContext.set(null);
			param.put("msg", BosRes.get(BOS_MSERVICE, "CircuitBreakerFilter_0", "系统繁忙，请稍后再试"));
			AbstractRule rule = armorException.getRule();
			if (rule != null) {
				StringBuilder strBuild = new StringBuilder();
				String msg = null;

				if (rule instanceof FlowRule) {
					FlowRule flowRule = (FlowRule) rule;
					strBuild.append(flowRule.getResource())
							.append(BosRes.get(BOS_MSERVICE, "CircuitBreakerFilter_1", "请求过于频繁,"));

					// Grade 1 gets the per-second text, with the count cut to int so 20.0 prints
					// as 20; any other grade gets the concurrency text.
					if (flowRule.getGrade() == 1) {
						// qps
						msg = String.format(
								ResManager.loadKDString("达到%s次每秒被流量控制,请联系系统管理员进行管理和配置",
										"CircuitBreakerFilter_2", BOS_MSERVICE),
								(int) flowRule.getCount());
						strBuild.append(msg);
					} else {
						// 线程数
						strBuild.append(BosRes.get(BOS_MSERVICE, "CircuitBreakerFilter_3",
								"瞬间并发过高被流量控制,请联系系统管理员进行管理和配置"));
					}

				} else {
					// Any rule that is not a FlowRule is cast here. Grades 0 and 1 get the
					// response-time and error-ratio texts and all other grades the error-count
					// text. A rule of another type throws and ends in the fallback string.
					DegradeRule degradeRule = (DegradeRule) rule;
					int grade = degradeRule.getGrade();

					if (grade == 0) {
						// 响应时间
						msg = String.format(ResManager.loadKDString(
								"服务在系统中响应过慢，防止系统崩溃，服务被限制%s秒,请联系系统管理员进行管理和配置",
								"CircuitBreakerFilter_4", BOS_MSERVICE), degradeRule.getTimeWindow());
						strBuild.append(degradeRule.getResource()).append(msg);
					} else if (grade == 1) {
						// 异常比例
						msg = String.format(ResManager.loadKDString(
								"服务异常比例高于%s，防止系统崩溃，服务被限制%s秒,请联系系统管理员进行管理和配置",
								"CircuitBreakerFilter_5", BOS_MSERVICE), degradeRule.getCount(),
								degradeRule.getTimeWindow());
						strBuild.append(degradeRule.getResource()).append(msg);
					} else {
						// 异常数
						msg = String.format(ResManager.loadKDString(
								"服务出错次数大于%s，防止系统崩溃，服务被限制%s秒,请联系系统管理员进行管理和配置",
								"CircuitBreakerFilter_6", BOS_MSERVICE), degradeRule.getCount(),
								degradeRule.getTimeWindow());
						strBuild.append(degradeRule.getResource()).append(msg);
					}
				}
				String endMsg = strBuild.toString();
				param.put("detail", endMsg);
				// The full detail is also logged at error level for each rejection that carries a
				// rule.
				log.error(endMsg);
			} else {
				param.put("detail", "too many request");
			}

			params.add(param);
			// The short keys hold the action name and its parameter list, giving e.g.
			// [{"a":"showMessage","p":[{"msg":...,"detail":...}]}].
			act.put("a", "showMessage");
			act.put("p", params);
			acts.add(act);
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(acts);
		} catch (Exception e) {
			String exceptionMessage = armorException.getMessage();
			if (StringUtils.isNotEmpty(exceptionMessage)) {
				// Backslashes are escaped before quotes so that quote escapes are not doubled, and
				// line breaks become spaces to keep the literal valid. A null message is inserted
				// as the word null.
				exceptionMessage = exceptionMessage.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\n", " ").replaceAll("\r", " ");
			}
			return "[{\"p\":[{\"msg\":\"" + exceptionMessage + "\"}],\"a\":\"showMessage\"}]";
		}
	}
}
