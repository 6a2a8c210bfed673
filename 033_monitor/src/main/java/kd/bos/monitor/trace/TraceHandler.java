/*
 * Serves a trace HTML page from the classpath after filling its {baseUrl} placeholder with a path
 * taken from the request. handle0 lets ClassicTo404 end the exchange first. It then works out the
 * base path, loads trace.html from the configured resource folder, substitutes the placeholder and
 * writes the whole body with an exact content length.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.util.ClassicTo404;
import kd.bos.monitor.util.UrlUtils;

public class TraceHandler extends AbstractHttpHandler {
	private final String path;

	public TraceHandler(String path) {
		this.path = path;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// A true result means the exchange is treated as already answered, so nothing more is
		// written.
		if(ClassicTo404.redirectTo404(exchange))return;
		OutputStream os = null;
		InputStream in = null;
		try {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			String baseUrl = UrlUtils.getHomeUrl(exchange,"tc");
			if(baseUrl.toLowerCase().startsWith("http")){
			    baseUrl = baseUrl.substring(baseUrl.indexOf("//")+2);
                baseUrl = baseUrl.substring(baseUrl.indexOf("/"));
            }else{
                // Otherwise the value is cut just after the slash before "/traces", e.g.
                // "/a/traces/x" gives "/a/"; a match at index 0 leaves it unchanged.
                int pos = baseUrl.indexOf("/traces");
                if(pos>0){
                    baseUrl = baseUrl.substring(0,pos + 1);
                }
            }
			in = MetricHandler.class.getResourceAsStream(path+"/trace.html");
			byte[] response = readBytes(in);
			response = replaceIndex(response, baseUrl);
			// The length must be the byte count after substitution, since replacing the
			// placeholder changes the size.
			exchange.sendResponseHeaders(200, response.length);
			os = exchange.getResponseBody();
			os.write(response);
			exchange.close();
		} finally {
			if (in != null) {
				in.close();
			}
			if (os != null) {
				os.close();
			}
		}

	}

	private byte[] replaceIndex(byte[] response, String baseUrl)
			throws UnsupportedEncodingException {
		String text = new String(response, "UTF-8");
		text = text.replace("{baseUrl}", baseUrl);
		return text.getBytes("UTF-8");

	}

	private byte[] readBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int value;
		try {
			while ((value = stream.read()) != -1) {
				bos.write(value);
			}
			bos.flush();
			return bos.toByteArray();
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
	}
}
