/*
 * HTTP health check with two modes, chosen by the appId parameter. With appId, it asks one
 * instance of the named app, or of each app for "all", to reply through AppCheck, and reports the
 * instance info with status 200, or status 502 on failure. Without appId, it answers Kubernetes
 * probes for this instance: a monitor pause returns 200 for liveness and 421 otherwise, an
 * instance that cannot respond returns 421, and otherwise it returns 200. Each writer sets a UTF-8
 * HTML type, sends the exact byte length and closes the exchange.
 */
package kd.bos.ha.http.service.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.ha.http.service.healthcheck.appcheck.AppCheck;
import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;

public class HealthCheckK8SHandler extends AbstractHttpHandler {
    private static final String LIVENESS_STR = "liveness";
    private static final String READINESS_STR = "readiness";
    private static final String OK = " service is living,one of it`s instances is: ";
    private static final String FAIL = " service is not living, exception:  ";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> m = ExchangeUtils.parseParameters(exchange);
        // An empty appId is treated the same as an absent one and falls through to the probe
        // check.
        String appid = m.get("appId");

        // 检查应用服务是否在线
        if (appid != null && appid.length() > 0) {
            try {
                // "all" is matched after trimming, but a single appId is passed to the lookup
                // untrimmed.
                if ("all".equals(appid.trim())) {
                    if (Instance.isAppSplit()) {
                        // A comma-separated list, e.g. "a,b" checks a, then b; without app split,
                        // only "bos" is checked.
                        String strAppIds = System.getProperty("registedAppIds");
                        StringBuilder sbSucess = new StringBuilder();
                        String errorTag = "------ERROR-----";
                        // The buffer starts with the tag, so the length test below shows whether
                        // any failure was appended. Success lines come first, and the error
                        // section follows only if some id failed, still with status 200.
                        StringBuilder sbError = new StringBuilder(errorTag);
                        if (strAppIds != null) {
                            String[] arrayAppids = strAppIds.split(",");
                            for (String id : arrayAppids) {
                                try {
                                    // The per-id try keeps one failing app from stopping the
                                    // checks on the rest.
                                    sbSucess.append(OK).append(this.getInvokeInstanceInfo(id)).append("<br> ");
                                } catch (Exception e) {
                                    sbError.append(escapeHtml(id)).append(FAIL).append(escapeHtml(e.getMessage())).append("<br> ");
                                }
                            }
                            if (sbError.length() > errorTag.length()) {
                                sbSucess.append(sbError);
                            }
                            this.writeHtml(sbSucess.toString(), exchange);
                        } else {
                            this.writeHtml("No appid was designated from registedAppIds", exchange);
                        }
                    } else {
                        String instanceId = this.getInvokeInstanceInfo("bos");
                        this.writeHtml(OK + instanceId, exchange);
                    }
                } else {
                    String instanceId = this.getInvokeInstanceInfo(appid);
                    this.writeHtml(OK + instanceId, exchange);
                }
            } catch (Exception e) {
                // A failure in the single-app or non-split check gives 502 with the escaped id and
                // message.
                this.write502Html(escapeHtml(appid) + FAIL + "<br>" + escapeHtml(e.getMessage()), exchange);
            }
            return;
        }

        // 检查当前应用┊Instance是否可用
        String checktype = m.get("checktype");
        // Computed before the pause check but only used after it, since a pause takes priority.
        boolean canResponse = HealthCheckUtils.canResponse();
        //  优先检查是否暂停服务
        if (Instance.isPausedServiceByMonitor()) {
            // A missing checktype, or any value other than liveness (readiness included), gets 421
            // so the probe fails.
            if (LIVENESS_STR.equals(checktype)) {
                // liveness不重启pod
                this.writeHtml("service is Paused by monitor,but pod not need to restart:", exchange);
            } else {
                // 触发k8s重启pod
                this.write421Html("ERROR:service is Paused", exchange);

            }
            return;
        }
        if (!canResponse) {
            this.write421Html("ERROR:service is ", exchange);
            return;
        }

        StringBuilder str = new StringBuilder();
        str.append("canResponse:" + canResponse);

        this.writeHtml(str.toString(), exchange);
    }

    /**
     * 获取调用实例信息
     */
    private String getInvokeInstanceInfo(String id){
        // The timing covers only the remote lookup and call. The escaped result reads like "id,
        // cost 12ms,request AppId is bos".
        long start = System.currentTimeMillis();
        String instanceId = AppCheck.getOneOfInstanceId(id);
        return escapeHtml(instanceId + ", cost " + (System.currentTimeMillis() - start) + "ms,request AppId is " + id);
    }

    /**
     * Escapes the five HTML-special characters; null is returned as null, and StringBuilder then
     * appends it as "null".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void write421Html(String str, HttpExchange exchange) throws IOException {
        // The length comes from the UTF-8 bytes, not the character count, so multibyte text gets a
        // correct Content-Length.
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(421, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void write502Html(String str, HttpExchange exchange) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(502, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Overridden to force a UTF-8 content type with status 200 and to close the exchange after
     * writing.
     */
    @Override
    protected void writeHtml(String str, HttpExchange exchange) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
