package kd.bos.eye.api.armor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.monitor.util.HttpClients;

/**
 * Posts JSON to a path on a node's monitor port (as another monitor node, with the proxy header).
 */
public class Grocery {

    public static String httpPost(String ip, int port, String json, String path) throws IOException {
        Map<String, String> header = new HashMap<>(1);
        header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        int timeout = Integer.parseInt(System.getProperty("monitor.realtime.timeout", "50000"));
        return HttpClients.postjson("http://" + ip + ":" + port + (path.startsWith("/") ? path : "/" + path), header,
                json, timeout, timeout);
    }
}
