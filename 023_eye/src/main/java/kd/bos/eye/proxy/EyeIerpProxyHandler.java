/*
 * Relays a GET to this node's host monitor. The target URL is rebuilt from the part of the request
 * path after the first "/cyh/", plus the node IP and host-monitor port from EyeConfig, and the
 * request carries EyeProxyHandler's proxy header. The cleaned body is written as JSON, or on any
 * failure the cleaned exception message is written as HTML, and then the exchange is closed.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.HttpClients;

public class EyeIerpProxyHandler  extends AbstractHttpHandler {
	
	private static final String PLACEHOLDER = "/cyh/";
	private static final int readtimeout = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		handle0(exchange);
	}

	public void handle0(HttpExchange exchange) throws IOException {
		
		URI uri = exchange.getRequestURI();
		String reqPath = uri.getPath();

		// 取出URI解析部分
		int pos = reqPath.indexOf(PLACEHOLDER);
		EyeNodeInfo info = EyeConfig.getNodeInfo();
		reqPath = "http://" + info.getIp()+":"+info.getHostMonitorPort()+"/" + reqPath.substring(pos + PLACEHOLDER.length());

		String response;
		try {
			HashMap<String, String> proxyHeader = new HashMap<>();
			proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
			// The connect timeout is fixed at 5000 ms, and the read timeout is the
			// monitor.proxy.readtimeout property in seconds (default 60) times 1000.
			response = HttpClients.get(reqPath, proxyHeader, 5000, this.readtimeout * 1000);
			response = cleanXSSResponse(response);
			writeJson(response, exchange);
		} catch (Exception e) {
			String msg = cleanXSSResponse(e.getMessage());
			writeHtml(msg, exchange);
		}
		exchange.close();
	}
	
}
