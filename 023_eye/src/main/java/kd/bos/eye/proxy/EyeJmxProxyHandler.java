/*
 * Proxies batched JMX queries. A JSON POST body is bound to JmxProxyRequest, where each
 * RequestInfo names a target URL and its ReqMeta entries, and every target is handled on its own
 * pooled task that posts its metas as JSON. Results are collected into a concurrent map keyed by
 * URL. After all tasks report or 30 seconds pass, that map is written back as one JSON object.
 * Targets whose host is not a registered service, and calls that fail, are left out of the map.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.util.ApiRequest;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.monitor.util.HttpClients;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

/**
 * 对JMX的API进行代理访问
 * <p>内部提供多线程(`java.util.concurrent`的库)发送请求
 * @see EyeProxyHandler
 *
 */
public class EyeJmxProxyHandler extends EyeProxyHandler {

    private static final Log log = LogFactory.getLog(EyeJmxProxyHandler.class);

    public EyeJmxProxyHandler(boolean appendProxyUrl) {
        super(appendProxyUrl);
    }

    private static class JmxProxyRequest extends ApiRequest {

		private RequestInfo[] reqsInfo;

		public RequestInfo[] getReqsInfo() {
			return reqsInfo;
		}

		public void setReqsInfo(RequestInfo[] reqsInfo) {
			this.reqsInfo = reqsInfo;
		}

		private static class RequestInfo {
			private String url;

			private ReqMeta[] reqMetas;

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public ReqMeta[] getReqMetas() {
				return reqMetas;
			}

			public void setReqMetas(ReqMeta[] reqMetas) {
				this.reqMetas = reqMetas;
			}

			/**
			 * One query item for a target; the whole ReqMeta array is serialized by
			 * JSONUtils.toString into the body posted to that target's URL.
			 */
			private static class ReqMeta{
				private String type;

				private String mbean;

				private String attribute;

				private String path;

				public String getType() {
					return type;
				}

				public void setType(String type) {
					this.type = type;
				}

				public String getMbean() {
					return mbean;
				}

				public void setMbean(String mbean) {
					this.mbean = mbean;
				}

				public String getAttribute() {
					return attribute;
				}

				public void setAttribute(String attribute) {
					this.attribute = attribute;
				}

				public String getPath() {
					return path;
				}

				public void setPath(String path) {
					this.path = path;
				}
			}
		}
	}

    @Override
    public void handle0(HttpExchange exchange) throws IOException {

    	final StringWriter sw = new StringWriter();
		final PrintWriter out = new PrintWriter(sw);

		JmxProxyRequest request;
		try {
			// Reflection failures while binding the body are logged and rethrown as IOException;
			// failures from process are rethrown as IOException, with an existing IOException
			// passed through unwrapped.
			request = ExchangeVueUtils.parsePostJson(exchange, JmxProxyRequest.class);
			try {
				process(request, exchange);
			} catch (Exception e) {
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				throw new IOException(e);
			}
		} catch (IllegalAccessException | InstantiationException e) {
			log.error(e);
			throw new IOException(e);
		}
		out.flush();
		this.writeHtml(sw.toString(), exchange);

    }

    protected void process( JmxProxyRequest request, HttpExchange exchange) throws Exception {

    	JmxProxyRequest.RequestInfo[] reqsInfo = request.getReqsInfo();

    	// The map is concurrent because worker threads put into it while the request thread later
    	// serializes it; if a URL appears twice, the response stored last wins.
    	Map<String, String> respMap = new ConcurrentHashMap<>(8);
    	// A null array skips the fan-out entirely, so the empty map is written.
    	if(reqsInfo != null) {
			int threadNum = reqsInfo.length;
			// There is one count per target, and each task counts down after storing or dropping
			// its result, so the await returns once every target has reported.
			CountDownLatch countDownLatch = new CountDownLatch(threadNum);

			for (JmxProxyRequest.RequestInfo reqInfo : reqsInfo) {
				// Each target is handed to ThreadPools.executeOnce under the name "jmxRequest";
				// the loop variable is captured per iteration, so every task works on its own
				// RequestInfo.
				ThreadPools.executeOnce("jmxRequest", (() -> {
					String resp = sendReq(reqInfo);
					if(null == resp) {
						log.warn("jmx request to " + reqInfo.getUrl() + " fail!");
					}else{
						respMap.put(reqInfo.getUrl(), resp);
					}
					countDownLatch.countDown();
				}));
			}

			// 以此处的30s作为默认超时，处理不会依赖于HttpClient的超时时间
			boolean allDone = countDownLatch.await(30L, TimeUnit.SECONDS);
			if (!allDone) {
				log.info("jmx request await timeout!");
			}
		}

    	this.writeJson(JSONUtils.toString(respMap), exchange);

    }

    /**
     * Returns the cleaned response, or null when the host is not registered or anything throws;
     * the caller logs a null as a failed request.
     */
    private String sendReq(JmxProxyRequest.RequestInfo requestInfo) {

		HashMap<String, String> proxyHeader = new HashMap<>(1);
		proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
    	try {
    		if (!isServiceHost(requestInfo.getUrl())) {
    			return null;
    		}
    		// monitor.realtime.timeout (milliseconds, default 50000) is used as both the connect
    		// and read timeout; a non-numeric value throws here and ends as null.
    		String property = System.getProperty("monitor.realtime.timeout", "50000");
    		int timeout = Integer.parseInt(property);
			String param = JSONUtils.toString(requestInfo.getReqMetas());
			String response = HttpClients.postjson(requestInfo.getUrl(), proxyHeader, param, timeout, timeout);
			response = cleanXSSResponse(response);
			return response;
		} catch (Exception e) {
			return null;
		}


	}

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
