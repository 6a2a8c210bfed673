/*
 * Adapts a servlet request and response to the HttpExchange API so handlers written for the JDK
 * HTTP server can serve inside a servlet container. Headers on both sides are copied into Headers
 * objects at construction. The response body is held in memory until close(), which runs either
 * directly or when a handler closes the stream from getResponseBody(). close() then copies the
 * response headers to the servlet response and writes the buffered bytes. Members with no servlet
 * counterpart throw a RuntimeException.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.StringUtils;

public class ServletExchangeImpl extends HttpExchange implements Redirectable {
	private HttpServletRequest request;
	private HttpServletResponse response;
	private final Headers requestHeaders;
	private final Headers responseHeaders;
	private final ByteArrayOutputStream out;
	private final OutputStream outputStream;

	private static final String NOT_GOOD = "ServletExchangeImpl not good.";

	public ServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		requestHeaders = new Headers();
		// Only headers with a non-empty value are copied, and getHeader gives one value per name.
		for (Enumeration<String> enu = request.getHeaderNames(); enu.hasMoreElements(); ) {
			String name = enu.nextElement();
			String header = request.getHeader(name);
			if (StringUtils.isNotEmpty(header)) {
				requestHeaders.add(name, header);
			}
		}
		responseHeaders = new Headers();
		// Headers already set on the servlet response start out in the exchange's response
		// headers, so handlers can read or replace them.
		for (String name : response.getHeaderNames()) {
			String header = response.getHeader(name);
			if (StringUtils.isNotEmpty(header)) {
				responseHeaders.add(name, header);
			}
		}
		out = new ByteArrayOutputStream();
		outputStream = createOutputStream();
	}

	private OutputStream createOutputStream() {
		return new FilterOutputStream(out) {
			@Override
			public void close() {
				// Closing the handler's body stream routes to close(), which sends the buffered
				// body, instead of closing the in-memory buffer.
				ServletExchangeImpl.this.close();
			}
		};
	}

	@Override
	public Headers getRequestHeaders() {
		return requestHeaders;
	}

	@Override
	public Headers getResponseHeaders() {
		return responseHeaders;
	}

	@Override
	public URI getRequestURI() {
		try {
			if (request.getQueryString() != null) {
				// Rebuilds the full target because the servlet splits path and query, e.g. "/a"
				// and "x=1" become "/a?x=1".
				return new URI(request.getRequestURI() + "?" + request.getQueryString());
			} else {
				return new URI(request.getRequestURI());
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(NOT_GOOD, e);
		}
	}

	@Override
	public String getRequestMethod() {
		return request.getMethod();
	}

	@Override
	public HttpContext getHttpContext() {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public void close() {

		for (String key : responseHeaders.keySet()) {
			// Only the first value of each header is sent, and setHeader replaces any value
			// already on the response.
			response.setHeader(key, responseHeaders.getFirst(key));
		}
		try (ServletOutputStream outputStream = response.getOutputStream()) {
			// explicitly flush the response body
			this.outputStream.flush();
			// **Note**: ByteArrayOutputStream.toByteArray() will make a
			// full copy of the buffer, which causes this implementation
			// to require 2x memory usage of other approaches.
			final byte[] bytes = out.toByteArray();
			// The copy writes the whole buffered body in one pass. IOExceptions from writing are
			// swallowed, so the handler sees no failure.
			try (ByteArrayInputStream bodyIn = new ByteArrayInputStream(bytes)) {
				ByteStreams.copy(bodyIn, outputStream);
			}
			response.setContentLengthLong(bytes.length);
		} catch (IOException e) {
			// ignored
		}
	}

	private void closeStream(ServletOutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	@Override
	public InputStream getRequestBody() {
		try {
			return request.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(NOT_GOOD, e);
		}
	}

	@Override
	public OutputStream getResponseBody() {
		return this.outputStream;
	}

	@Override
	public void sendResponseHeaders(int resCode, long length) throws IOException {
        // A positive declared length is applied only to 200 responses; other codes set the status alone.
        if (resCode == HttpServletResponse.SC_OK && length > 0) {
            response.setContentLengthLong(length);
        }
        response.setStatus(resCode);
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return new InetSocketAddress(request.getRemoteHost(), request.getRemotePort());
	}

	@Override
	public int getResponseCode() {
		return response.getStatus();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public String getProtocol() {
		return request.getProtocol();
	}

	@Override
	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	@Override
	public void setStreams(InputStream input, OutputStream output) {
		throw new RuntimeException(NOT_GOOD);
	}

	@Override
	public HttpPrincipal getPrincipal() {
		throw new RuntimeException(NOT_GOOD);
	}
	
	@Override
	public void sendRedirect(String url) throws IOException {
		// Pending headers are applied before the redirect, since sendRedirect commits the
		// response.
		for (String key : responseHeaders.keySet()) {
			response.setHeader(key, responseHeaders.getFirst(key));
		}		
		// The target is percent-encoded with xssClean before the container builds the Location
		// header.
		response.sendRedirect(xssClean(url));
	}

	/**
	 * Markup characters are percent-encoded; ampersands are kept as query parameter separators.
	 */
	private static String xssClean(String value) {
		if (value != null) {
			// replaceAll takes regexes, but these four characters are literal there, e.g. "a<b"
			// becomes "a%3Cb".
			return value.replaceAll("<", "%3C")
					.replaceAll(">", "%3E").replaceAll("\"", "%22")
					.replaceAll("'", "%27");
		}
		// A null url is returned unchanged.
		return value;
	}
}
