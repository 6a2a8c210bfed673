/*
 * Handles third-party login to the monitoring console. It reads user, role, source and token from
 * the request and checks the token, either with the default checker or with a plugin class named
 * by a system property keyed on the source. On success it stores a session under the token, sets a
 * cookie and redirects to the home page. Each failure writes a JSON body with code "1" and returns
 * without redirecting. The plugin property is read on every request, and the handler holds no
 * per-request state, so the shared instance can serve all exchanges.
 */
package kd.bos.eye.api.thirdauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.auth.third.DefaultTokenCheckPlugin;
import kd.bos.eye.auth.third.TokenCheckPlugin;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class ThirdAuthHandler implements HttpHandler {

	private final Log logger = LogFactory.getLog(ThirdAuthHandler.class);

	/**
	 * 共享实例
	 */
	public static final ThirdAuthHandler instance = new ThirdAuthHandler();

	private static final String HOME_URL = "/monitor/eye/#/home/index";

	private static final String AUTH_TOKEN = "Auth_Token";

	private static final String PLUGIN_PREFIX = "monitor.auth.plugin";

	private static final String URL_SUFFIX = "url";

	private static final String DEFAULT_PLUGIN = "default";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// 提取token，source
		Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);

		AuthResponseInfo response = new AuthResponseInfo();
		AuthRequestInfo request = new AuthRequestInfo(params.get("user"), params.get("role"), params.get("source"),
				params.get("token"));

		// 校验参数是否完整
		if (!request.isComplete()) {
			sendParamsError(response, exchange);
			return;
		}

		// 取token校验类
		String plugin = System.getProperty(PLUGIN_PREFIX + "." + request.getSource(), DEFAULT_PLUGIN);
		// The property name is built from the source: source "crm" reads
		// "monitor.auth.plugin.crm", and an unset property falls back to "default".
		if (plugin.equals(DEFAULT_PLUGIN)) {
			// 取token校验路径
			String authUrl = System.getProperty(
					new StringBuilder().append(PLUGIN_PREFIX).append(".").append(request.getSource()).append(".")
							.append(URL_SUFFIX).toString());
			// The default path requires "monitor.auth.plugin.<source>.url" to be set. Only its
			// presence is checked here; the checker itself receives the request parameters.
			if (authUrl == null) {
				sendAuthUrlError(response, exchange);
				return;
			}
			TokenCheckPlugin tokenCheckPlugin = new DefaultTokenCheckPlugin();
			// token校验，失败则返回错误信息
			if (!tokenCheckPlugin.check(params)) {
				sendCheckError(response, exchange);
				return;
			}
		} else {
			Class<?> tokenCheckPlugin;
			try {
				// The property value must be a fully qualified class name loadable from this
				// class's loader.
				tokenCheckPlugin = Class.forName(plugin);
			} catch (ClassNotFoundException e) {
				sendClassNotFoundError(response, exchange, e);
				return;
			}

			// A plugin that loads but cannot be instantiated or invoked is reported as a check
			// failure, not as a missing class.
			if (!checkByThridPlugin(tokenCheckPlugin, params)) {
				sendCheckError(response, exchange);
				return;
			}
		}

		// 成功则跳转到监控首页
		success(exchange, request);
	}

	private void sendParamsError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
		response.setCode("1");
		response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_0", "参数错误"));
		writeJson(JSONUtils.toString(response), exchange);
	}

	private void sendAuthUrlError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
		response.setCode("1");
		response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_1", "Token校验的HTTP接口未配置"));
		writeJson(JSONUtils.toString(response), exchange);
	}

	private void sendCheckError(AuthResponseInfo response, HttpExchange exchange) throws IOException {
		response.setCode("1");
		response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_2", "Token校验失败"));
		writeJson(JSONUtils.toString(response), exchange);
	}

	private void sendClassNotFoundError(AuthResponseInfo response, HttpExchange exchange, Exception e)
			throws IOException {
		response.setCode("1");
		response.setMessage(BosRes.get("bos-eye", "ThirdAuthHandler_3", "校验插件不存在") + "Eeception: " + e);
		writeJson(JSONUtils.toString(response), exchange);
	}

	private boolean checkByThridPlugin(Class<?> tokenCheckPlugin, Map<String, String> params) {
		boolean isSucceed = false;
		try {
			// The plugin needs a public check(Map) method and a public no-argument constructor; a
			// fresh instance is created on each call.
			Method checkMethod = tokenCheckPlugin.getMethod("check", new Class[] { Map.class });
			// 调用第三方插件方法验证
			isSucceed = (Boolean) checkMethod.invoke(tokenCheckPlugin.newInstance(), params);
		} catch (Exception e) {
			// Any reflection failure, including a null return that fails when unboxed, is logged
			// and counts as a failed check.
			logger.error("Method invoke is fialed.", e);
		}
		return isSucceed;
	}

	protected void writeJson(String str, HttpExchange exchange) throws IOException {
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
		// JSON replies use status 202 with the exact byte length, and closing the exchange ends
		// the response.
		exchange.sendResponseHeaders(202, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void success(HttpExchange exchange, AuthRequestInfo request) throws IOException {
		// The session is stored before the cookie and redirect, so it already exists when the
		// browser follows the redirect.
		writeSession(request);
		// 加token到cookie，跳转时自动带上
		exchange.getResponseHeaders().add("Set-Cookie", AUTH_TOKEN + "=" + request.getToken() + ";path=/");
		
		// 拼写目标url
		String url = HOME_URL + "?clusterName=" + Instance.getClusterName() + "&webPort="
				+ Integer.getInteger("EYE_HTTP_PORT") + "&circuitbreaker="
				+ System.getProperty("circuitbreaker.type", "nothing").toLowerCase() + "&traceType="
				+ System.getProperty("trace.reporter.type", "sword").toLowerCase();
		ExchangeVueUtils.redirect(exchange, url);
	}

	private void writeSession(AuthRequestInfo request) {
		Map<String, String> info = new HashMap<>();
		info.put("user", request.getUser());
		info.put("role", request.getRole());
		info.put("source", request.getSource());
		info.put("token", request.getToken());
		info.put("isFirstLogin", "false");
		info.put("isExpired", "false");
		// Both flags are fixed to "false" for third-party logins.
		SessionStore.get().store(request.getToken(), info);
		
	}
}
