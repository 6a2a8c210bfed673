/*
 * Wraps each web request in a chain assembled per request. The URI relative to the context path
 * selects at most one KServlet, which takes the place of the container's own chain, and every
 * matching KFilter in configured order. doFilter builds that chain and runs it while updating the
 * request timer, active-request counter and error counter.
 */
package kd.bos.service.web.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.service.web.servlet.KServletConfig;
import kd.bos.service.web.servlet.KServletHandler;

import org.apache.catalina.connector.RequestFacade;
import org.eclipse.jetty.server.Request;

/**
 * 公共filter
 */
public class KDCommonFilter implements Filter {

	private static List<KFilterHandler> filterList = KFilterConfig.getKFilters();
	private static List<KServletHandler> servletList = KServletConfig.getKServlets();
	/**
	 * Every web request: its time, the ones running and the ones that threw (read by the HA
	 * service status, the JMX realtime API and the metric reporters).
	 */
	private static final Timer requestTimer = MetricSystem.timer("kd.metrics.servletfilter.requestTimer");
	private static final Counter activeRequests = MetricSystem.counter("kd.metrics.servletfilter.activeRequests");
	private static final Counter errors = MetricSystem.counter("kd.metrics.servletfilter.errors");
	/**
	 * Compared with the container chain's toString(); kdservlet.chain.pre overrides the default,
	 * which is "dispatcherServlet@" when springboot.enable is true and "ChainEnd@" otherwise.
	 */
	private static String servletChainPre = System.getProperty("kdservlet.chain.pre",Boolean.getBoolean("springboot.enable") ? "dispatcherServlet@" : "ChainEnd@");

	private static FilterChain build(String uri, final FilterChain filterChain) {FilterChain filter_chain=filterChain;
		// Only the first matching KServlet is used, and its chain never calls the container's
		// original chain.
		if(servletList.size()>0 && filter_chain.toString().startsWith(servletChainPre)){//如果有kservlet配置
			int servletSize = servletList.size();
			for(int i=0;i<servletSize;i++) {
				final KServletHandler kservlet = servletList.get(i);
				if(kservlet.isMatch(uri)) {
					filter_chain = new FilterChain() {                               
	                    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {  
	                    	KServlet servet = kservlet.getServlet();
	                    	servet.service(request, response);
	                    }  
	                };
	                break;
				}
			};
		}
		FilterChain last = filter_chain;
		// Wrapping from the end means the first filter in the list runs outermost: with matching
		// filters A and B, A calls B, and B calls the servlet or original chain.
		for (int i = filterList.size() - 1; i >= 0; i--) {
			final KFilterHandler kfilter = filterList.get(i);
			if (kfilter.isMatch(uri)) {
				final KFilter filter = kfilter.getFilter();
				final FilterChain next = last;
				last = new FilterChain() {
					public void doFilter(ServletRequest request, ServletResponse response)
							throws IOException, ServletException {
						filter.doFilter(request, response, next);
					}
				};
			}
		}
		return last;
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		String uri = getURI(req);
		FilterChain filterChain = build(uri, chain);
		// Incremented before the try and decremented in finally, so the active count balances even
		// when the chain throws; build or getURI failures are neither counted nor timed.
		activeRequests.inc();
		try (Timer.Context context = requestTimer.time()) {
			filterChain.doFilter(req, res);
		} catch (IOException | ServletException | RuntimeException e) {
			errors.inc();
			throw e;
		} finally {
			activeRequests.dec();
		}
	}

	@SuppressWarnings("deprecation")
	private String getURI(ServletRequest request) {
		String uri = null;
		String contextPath = null;
		// A Jetty request gives its original URI; any other request must be Tomcat's RequestFacade
		// or the cast fails.
		if (request instanceof Request) {
			uri = ((Request) request).getOriginalURI();
			contextPath = ((Request) request).getContextPath();
		} else {
			uri = ((RequestFacade) request).getRequestURI();
			contextPath = ((RequestFacade) request).getContextPath();
		}
		// Strips any query string and the context path, so "/ierp/form/x?a=1" with context "/ierp"
		// becomes "/form/x".
		uri = uri.split("\\?")[0];
		return uri.substring(contextPath.length(), uri.length());
	}

}
