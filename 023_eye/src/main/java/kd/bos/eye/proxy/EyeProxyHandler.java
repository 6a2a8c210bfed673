/*
 * Forwards a request to the target named by the "url" parameter. The target is first checked
 * against registered services, optionally given a proxyurl back-link to this server, and then
 * fetched by GET or sent the request body by POST, always with the shared proxy header. Failures
 * become an ApiResponse with code -1 and a message. The exception is a pauseService call whose
 * target fails with IOException: there ZkManagerService unregistration is called and success is
 * reported. EyeJmxProxyHandler subclasses this and overrides handle0.
 */
package kd.bos.eye.proxy;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.monitor.util.HttpClients;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ZkManagerService;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class EyeProxyHandler extends AbstractHttpHandler {
	
	/**
	 * This header pair is sent on every proxied call; EyeIerpProxyHandler, EyeJmxProxyHandler and
	 * EyeProxyHandler2 reuse it.
	 */
	public static final String PROXY_HEADER_KEY = "MSPTrOoNxEy";
	public static final String PROXY_HEADER_VALUE = "NSaAtRaAsShUaNNY";
	/**
	 * Same name as the query parameter that process appends when appendProxyUrl is set.
	 */
	public final static String KEY = "proxyurl";
	protected boolean appendProxyUrl;
	/**
	 * Read timeout in seconds, parsed once at class load from monitor.proxy.readtimeout (default
	 * 60); a non-numeric value makes class initialization fail.
	 */
	private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout","60"));
	/**
	 * When true, GET responses are written as HTML instead of JSON; POST responses are written as
	 * JSON either way.
	 */
	protected boolean isHtmlResp = false;
	private static final Log logger = LogFactory.getLog(EyeProxyHandler.class);

	public EyeProxyHandler(boolean appendProxyUrl) {
		this.appendProxyUrl = appendProxyUrl;
	}
	public EyeProxyHandler(boolean appendProxyUrl, boolean isHtmlResp) {
		this(appendProxyUrl);
		this.isHtmlResp = isHtmlResp;
	}

	@Override
	public void handle0(HttpExchange exchange) throws IOException {

		try (final StringWriter sw = new StringWriter();
				final PrintWriter out = new PrintWriter(sw)){
			final Map<String,String> params = getParams(exchange, true);
			// Home URL of this server, used as the prefix of the proxyurl back-link.
			final String context = UrlUtils.getHomeUrl(exchange, null);

			try {
				process(context, params, exchange);
			} catch (Exception e) {
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				throw new IOException(e);
			}
			out.flush();
			this.writeHtml(sw.toString(), exchange);
		}
	}

	protected void process(String context, Map<String, String> params, HttpExchange exchange) throws Exception {
		
		String url = params.get("url");
		// A rejected or missing url gets code -1 with a localized message, and no outbound call is
		// made.
		if(!checkUrl(url)){
			ApiResponse response = new ApiResponse<>();
			response.setCode(-1);
			response.setData(null);
			response.setMsg( BosRes.get("bos-eye", "EyeProxyHandler_0", "\u5f53\u524dIP\u5df2\u4e0d\u5b58\u5728,\u8bf7\u5237\u65b0\u6ce8\u518c\u4e2d\u5fc3\u91cd\u8bd5",   new Object[0]));
			String responseStr = JSONUtils.toString(response);			
			writeJson(responseStr, exchange);
			return;
		}
		
		if(appendProxyUrl) {
			if(url.contains("?")) {
				url = url + "&proxyurl=" + context + "proxy";
			}else
				url = url + "?proxyurl=" + context + "proxy";
		}
		
		String method = exchange.getRequestMethod();
		
		HashMap<String, String> proxyHeader = new HashMap<>();
		proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);

		String errorMsg = "";
		// pauseService calls use a fixed 5 s read timeout and other calls use READ_TIMEOUT seconds
		// times 1000; the connect timeout is 5000 ms for both methods.
		int readTimeout = url.contains("pauseService") ? 5000 : READ_TIMEOUT * 1000;
		try {
			if("GET".equalsIgnoreCase(method)) {
				String response = HttpClients.get(url, proxyHeader, 5000, readTimeout);
				if(isHtmlResp)
					writeHtml(response, exchange);
				else
					writeJson(response, exchange);
			}else {
				Map<String, List<String>> headers = exchange.getRequestHeaders();
			    Map<String,String> map = new HashMap<>();
			    for(Map.Entry<String, List<String>> entry : headers.entrySet()) {
			    	List<String> values = entry.getValue();
			    	if(values != null)
			        map.put(entry.getKey(),values.get(0));
			    }
			    
			    InputStream in = null;
	
				in = exchange.getRequestBody();			
				// The request body is read fully as UTF-8 and posted as JSON, and the response is
				// passed through cleanXSSResponse before being written.
				String text = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
				String response = HttpClients.postjson(url, proxyHeader, text, 5000, readTimeout);
				response = cleanXSSResponse(response);
				writeJson(response, exchange);
			}
		} catch (IOException e) {
			// An IOException on a pauseService call is taken as the target not responding:
			// doUnRegisterRpc and doUnRegisterMonitor for the target host are called, and a
			// success response is written instead of an error.
			if (url.contains("pauseService")) {
				try {
					URL urlObj = new URL(url);
					ZkManagerService.doUnRegisterRpc();
					ZkManagerService.doUnRegisterMonitor(urlObj.getHost());
					ApiResponse response = new ApiResponse<>();
					response.setData("The target server is not responding,and forcePaused success");
					writeJson(JSONUtils.toString(response), exchange);
					return;
				} catch (Exception ex) {
					errorMsg += "force Pause server exception:" + ex.getMessage();
				}
			}else{
				errorMsg += "server exception:" + e.getMessage();
			}
		}
		catch (Exception e) {
			errorMsg +=  e.getMessage();
		}
		// errorMsg stays empty on success, so an error body is written only after a caught
		// failure; an exception with a null message still appends the text "null", which is
		// non-empty.
		if(StringUtils.isNotEmpty(errorMsg))
		{
			ApiResponse response = new ApiResponse<>();
			response.setCode(-1);
			response.setData(null);			
			response.setMsg(errorMsg);
			writeJson(JSONUtils.toString(response), exchange);
		}
	}


	private boolean checkUrl(String url) {
		boolean result = false;
		try{
			if(url==null)
				 return false;
			int strStartIndex = url.indexOf("http://");
			int strEndIndex = url.indexOf("/monitor/goldeye");
			if (strStartIndex >= 0 && strEndIndex >= 0) {
				String[] destIpPort = { new URL(url).getHost() };
				List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
				for (ServiceInfo serviceInfo : serviceInfoList) {
					if (serviceInfo.getIp().equals(destIpPort[0]) || serviceInfo.getHostIp().equals(destIpPort[0])) {
						result = true;
						break;
					}
				}
			}
		}catch(Exception e){
			result = false;
		}
		return result;
	}



}
