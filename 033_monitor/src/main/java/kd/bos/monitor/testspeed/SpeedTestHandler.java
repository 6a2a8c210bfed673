/*
 * Serves a speed test HTML page whose form submits to the proxyurl parameter, with a hidden url
 * field pointing back to this handler with begintest=true. When a request carries begintest=true,
 * it runs SpeedTestExecuter.test() and adds a table of each result's name, time and description
 * before writing the page.
 */
package kd.bos.monitor.testspeed;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.InnerHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.resource.Resources;

public class SpeedTestHandler extends InnerHandler {

	public SpeedTestHandler(String context) {
		super(context);
	}

	private static final String TR = "<tr>";
	private static final String TR_SUF = "</tr>";
	private static final String TH = "<th>";
	private static final String TH_SUF = "</th>";
	private static final String TD = "<td>";
	private static final String TD_SUF = "</td>";

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// Parameters come only from the query string, so GET form submissions supply them.
		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		String uri = super.getInnerHandlerUrl();
		String proxyurl = params.get("proxyurl");
		String ip = MonitorConfig.getNodeInfo().getIp();
		// The title is localized and names this node's IP and instance id.
		String title = Resources.getString("测速", "SpeedTestHandler_0", "bos-monitor", new Object[0]) + "(" + ip + "/"
				+ Instance.getInstanceId() + ")";

		StringBuilder sb = new StringBuilder();

		sb.append("<html><head><title>").append(title).append("</title></head>").append("<center><h1>").append(title)
				.append("</h1></center>").append("<center><h2></h2></center>");
		sb.append("<center>");
		// proxyurl is HTML-escaped for the attribute. When it is missing, StringBuilder appends
		// the text "null" as the action.
		sb.append("<form action='").append(escapeHtml(proxyurl)).append("' method=\"get\" onsubmit=\"").append("testspeed")
				.append("\">");
		sb.append("<div>");

		sb.append(TR);
		sb.append("<br>");
		sb.append("<input type=\"submit\" value=\"").append(Resources.getString("开始测速", "SpeedTestHandler_1", "bos-monitor", new Object[0]))
				.append("\"/>");
		sb.append("<input type=\"hidden\" id=\"url\" name=\"url\" value='").append(uri).append("?begintest=true'")
				.append("/>");
		sb.append(TR_SUF);

		sb.append("</div>");
		sb.append("</form>");
		sb.append("<br>");

		// Tests run only for the exact value "true"; any other value shows just the form.
		if ("true".equals(params.get("begintest"))) {
			List<TestResultInfo> results = SpeedTestExecuter.test();

			sb.append("<table border=\"0\" cellpadding=\"10\"> ");

			sb.append(TR);
			sb.append(TH);
			sb.append(Resources.getString("测试项", "SpeedTestHandler_2", "bos-monitor", new Object[0]));
			sb.append(TH_SUF);
			sb.append(TH);
			sb.append(Resources.getString("时间", "SpeedTestHandler_3", "bos-monitor", new Object[0]));
			sb.append(TH_SUF);
			sb.append(TH);
			sb.append(Resources.getString("描述", "SpeedTestHandler_4", "bos-monitor", new Object[0]));
			sb.append(TH_SUF);
			sb.append(TR_SUF);

			results.forEach((v) -> {
				sb.append(TR);
				sb.append(TD);
				sb.append(v.getName());
				sb.append(TD_SUF);
				sb.append(TD);
				// A negative time is shown as " > 6000 ms", e.g. -1; otherwise 120 shows as
				// "120ms".
				sb.append(v.getTimestap() >= 0 ? (v.getTimestap() + "ms") : " > 6000 ms");
				sb.append(TD_SUF);
				sb.append(TD);
				sb.append(v.getDes());
				sb.append(TD_SUF);
				sb.append(TR_SUF);
			});

			sb.append("</table>");
		}

		sb.append("</center>");
		writeHtml(sb.toString(), exchange);
	}

	// escapes request values before they are written into an HTML attribute
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first so the entities added after it are not escaped again, e.g. "<"
		// becomes "&lt;" rather than "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
