package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

public class EyeProxyHandler2 extends AbstractHttpHandler {

	// 跟下面请求路径保持一致
	private static final String PLACEHOLDER = "/abc/";
	private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	public void handle0(HttpExchange exchange) throws IOException {

		URI uri = exchange.getRequestURI();
		String reqPath = uri.getPath();

		// 取出URI解析部分
		int pos = reqPath.indexOf(PLACEHOLDER);
		reqPath = "http://" + reqPath.substring(pos + PLACEHOLDER.length());

		String response;
		try {
			if (!isServiceHost(reqPath)) {
				throw new IOException("target host is not a registered service");
			}
			HashMap<String, String> proxyHeader = new HashMap<>();
			proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
			// The connect timeout is 5000 ms and the read timeout is monitor.proxy.readtimeout
			// seconds (default 60) times 1000.
			response = HttpClients.get(reqPath, proxyHeader, 5000, this.readtimeout * 1000);
			response = cleanXSSResponse(response);
			writeJson(response, exchange);
		} catch (Exception e) {
			String msg = cleanXSSResponse(e.getMessage());
			writeHtml(msg, exchange);
		}
		exchange.close();
	}

	/**
	 * True only when the parsed URL has a host equal to the IP or host IP of some registered
	 * service; parse errors and a missing host give false.
	 */
	private boolean isServiceHost(String url) {
		try {
			String host = new URI(url).getHost();
			if (host == null) {
				return false;
			}
			for (ServiceInfo serviceInfo : ServiceInfoFactory.get().getServiceList()) {
				if (host.equals(serviceInfo.getIp()) || host.equals(serviceInfo.getHostIp())) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
}
