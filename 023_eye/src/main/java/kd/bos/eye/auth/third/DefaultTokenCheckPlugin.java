package kd.bos.eye.auth.third;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.util.HttpClients;

/**
 * Checks a token at the source's HTTP interface monitor.auth.plugin.&lt;source&gt;.url: posts the
 * parameters as JSON; the token is good when the answer's "success" (or code 0) says so.
 */
public class DefaultTokenCheckPlugin implements TokenCheckPlugin {
    private static final Log log = LogFactory.getLog(DefaultTokenCheckPlugin.class);

    @Override
    public boolean check(Map<String, String> params) {
        String url = System.getProperty("monitor.auth.plugin." + params.get("source") + ".url");
        if (url == null) {
            return false;
        }
        try {
            String resp = HttpClients.postjson(url, new HashMap<>(), JSON.toJSONString(params), 5000, 10000);
            JSONObject json = JSON.parseObject(resp);
            return json != null && (Boolean.TRUE.equals(json.getBoolean("success"))
                    || Integer.valueOf(0).equals(json.getInteger("code")));
        } catch (Exception e) {
            log.error("token check at " + url + " failed", e);
            return false;
        }
    }
}
