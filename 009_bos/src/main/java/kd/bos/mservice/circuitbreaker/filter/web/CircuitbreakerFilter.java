/*
 * Servlet filter that runs each web request inside a circuit breaker, so that flow or degrade
 * rules can reject it. For invokeAction and batchInvokeAction URIs, it first uses ParsingUrlUtil
 * to rewrite the breaker name into a per-action path. It also puts the dotted appId.formId.action
 * name into ThreadTruck under batchInvokeAction, and the finally block removes that entry after
 * the chain returns. A rejection arrives as ArmorException and ExceptionHandler turns it into a
 * JSON showMessage response.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.armor.core.ArmorException;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ExceptionHandler;
import kd.bos.util.ParsingUrlUtil;

public class CircuitbreakerFilter implements Filter {


	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String requestURI = httpRequest.getRequestURI();
		String appId = httpRequest.getHeader( "cqappid" );
		if( appId == null )
		{
			appId = "bos" ;
		}
		try {
			// If parsing throws, the original URI stays the breaker name; when no appId header is
			// sent, the breaker is looked up for the bos app.
			if(requestURI.contains("batchInvokeAction") ||
					requestURI.contains("invokeAction")){
				// 获取请求参数
				Map<String, String[]> paramMap = httpRequest.getParameterMap();
				// 使用 ParsingUrlUtil 类来解析请求 URL
				List<String> list = ParsingUrlUtil.parseBatchInvokeAction(requestURI, paramMap);
				ThreadTruck.put("batchInvokeAction", list.get(1));
				requestURI = list.get(0);
			}
		} catch (Exception e) {
			// if there is error,use origin name
		}
		
		try {
			
			// The breaker is keyed by resource type, app and URI, so each rewritten action path
			// gets its own rules, and try-with-resources closes it even when the chain throws.
			try( Circuitbreaker circuitbreaker = CircuitbreakerFactory.get( "WebRequest" ,appId)
				.withName( requestURI ).begin() )
			{
				circuitbreaker.call( ()->{
					chain.doFilter( request , response );
					return null;
				}  );
			}
		} catch ( ArmorException e ) 
		{
			ExceptionHandler.responseException( e, response );
		}
		finally {
			//remove from thread context
			ThreadTruck.remove("batchInvokeAction");
		}
	}

	@Override
	public void destroy() {
	}

}
