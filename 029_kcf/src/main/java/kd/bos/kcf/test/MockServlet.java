/*
 * Runs a servlet test case against EasyMock mocks of the request, response, config and context.
 * Subclasses first set the URL, HTTP method, content types and init parameters, then call test
 * with a request body. It records expectations from those fields, switches every mock to replay,
 * passes them to executeTestCase, then verifies them. The body is served as UTF-8 bytes, and
 * whatever the case writes to the response goes to standard output.
 */
package kd.bos.kcf.test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class MockServlet {
	
	private String queryString;
	private String servletPath;
	
	public void test(String data) throws IOException, ServletException,
			NoSuchMethodException, SecurityException {
		// 初始化Mock对象
		HttpServletRequest request = createMock(HttpServletRequest.class);
		HttpServletResponse response = createMock(HttpServletResponse.class);
		ServletConfig config = createMock(ServletConfig.class);
		ServletContext context = createMock(ServletContext.class);
		expect(config.getServletContext()).andReturn(context).anyTimes();
		// 设置Config对象的getInitParameter
		for (Entry<String, String> entry : initParameters.entrySet()) {
			// Without anyTimes each init parameter is expected exactly once, so verify fails if
			// the case reads one zero or two times.
			expect(config.getInitParameter(entry.getKey())).andReturn(
					initParameters.get(entry.getKey()));
		}

		// 设置请求Content-Type
		Vector<String> content_types = new Vector<String>();
		// The header yields just one value, the configured request content type.
		content_types.addElement(requestContentType);
		expect(request.getHeaders("Content-Type")).andReturn(
				content_types.elements()).anyTimes();

		expect(request.getQueryString()).andReturn(queryString).anyTimes();
		expect(request.getServletPath()).andReturn(servletPath).anyTimes();
		expect(request.getMethod()).andReturn(method).anyTimes();

		// 设置请求输入流
		expect(request.getInputStream()).andReturn(new MockInputStream(data));
		// 设置请求输出流
		expect(response.getOutputStream()).andReturn(getOutputStream());

		// Only flushBuffer gets anyTimes; setContentType and setCharacterEncoding must each be
		// called exactly once with these arguments.
		response.setContentType(responseContentType);
		response.setCharacterEncoding("UTF-8");
		response.flushBuffer();
		expectLastCall().anyTimes();

		// 状态转换到replay
		replay(request);
		replay(response);
		replay(config);
		replay(context);

		// 执行测试用例
		executeTestCase(context, config, request, response);

		// 状态转换到verify
		verify(request);
		verify(response);
		verify(config);
		verify(context);
	}

	/**
	 * Example: "/api/run?a=1" gives servletPath "/api/run" and queryString "a=1". Without '?' the
	 * query string keeps its earlier value, initially null. With "a?b?c" only "b" becomes the
	 * query string.
	 */
	public void setUrl(String url) {
		String[] segs = url.split("\\?");
		servletPath = segs[0];
		if(segs.length > 1) {
			queryString = segs[1];
		}
	}

	private String responseContentType = "text/plain";

	protected void setResponseContentType(String content_type) {
		responseContentType = content_type;
	}

	private String method = "POST";

	public void setHttpMethod(String method) {
		this.method = method;
	}

	private String requestContentType = "application/json";

	protected void setRequestContentType(String contentType) {
		requestContentType = contentType;
	}

	protected abstract void executeTestCase(ServletContext servletContext,
			ServletConfig servletConfig, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException;

	private Map<String, String> initParameters = new HashMap<String, String>();

	public void setInitParameter(String key, String value) {
		initParameters.put(key, value);
	}

	/**
	 * A fresh stream is made per call; test asks for one.
	 */
	private ServletOutputStream getOutputStream() throws IOException {
		return new MockOutputStream();
	}

	class MockInputStream extends ServletInputStream {

		/**
		 * Logs only if UTF-8 encoding fails, which leaves the byte source unset.
		 */
		private Log log = LogFactory.getLog(MockInputStream.class);
		private ByteArrayInputStream is;

		public MockInputStream(String data) {
			try {
				is = new ByteArrayInputStream(data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				log.error(e);
			}
		}

		@Override
		public boolean isFinished() {
			// Reports finished even when unread bytes remain; read still returns -1 only at the
			// end of the data.
			return true;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setReadListener(ReadListener readListener) {

		}

		@Override
		public int read() throws IOException {
			return is.read();
		}

	}

	class MockOutputStream extends ServletOutputStream {

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {

		}

		@Override
		public void write(int b) throws IOException {
			// Each byte goes straight to standard output, unbuffered.
			System.out.write(b);
		}

		@Override
		public void flush() throws IOException {
			System.out.flush();
		}
	}
}
