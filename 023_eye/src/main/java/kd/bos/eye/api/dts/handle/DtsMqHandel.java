/*
 * Reports the RabbitMQ queues used by DTS through the broker's management HTTP API. The vhost
 * comes from the mq.server system property, parsed as properties text. The handler builds an API
 * path from the query parameters, fetches the JSON and reshapes it, keeping the paging counters
 * and a few fields per queue. For each queue it makes a second API call to find its first
 * consumer. The reply data is the reshaped object plus the vhost, or code -1 with the error.
 */
package kd.bos.eye.api.dts.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.mq.rabbit.ConfigPicker;
import kd.bos.eye.api.mq.rabbit.RabbitRestTool;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * @Description DTS Mq Info
 */
public class DtsMqHandel extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(DtsMqHandel.class);
    private static final String V_HOST = "vhost";
    private static final String PAGE_SIZE = "page_size";


    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(3);
        try {
            // If mq.server is unset, the StringReader constructor throws NullPointerException and
            // the reply is code -1.
            String property = System.getProperty("mq.server");
            Properties prop = new Properties();
            StringReader reader = new StringReader(property);
            prop.load(reader);
            String vhost = prop.getProperty(V_HOST);
            Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
            // The configured vhost overwrites any vhost given in the query string.
            params.put(V_HOST, vhost);
            JSONObject json = JSON.parseObject(buildJson(getMqInfo(getApi(params))));
            json.put(V_HOST, vhost);
            response.put("data",json);
            response.put("code", 0);
        } catch (Exception e) {
            LOGGER.error("query dts mq info error: ",e);
            response.put("code", -1);
            response.put("errorMsg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * With queue_name, the path targets that single queue. Otherwise it requests a page of queues
     * filtered by name "dts".
     */
    private String getApi(Map<String, String> params){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("/api/queues/");
        // The vhost is encoded as a single path segment, so the default vhost "/" becomes %2F and
        // the path reads /api/queues/%2F.
        stringBuilder.append(encodeUrlPart(params.get(V_HOST)));
        if (!Objects.isNull(params.get("queue_name"))) {
            stringBuilder.append("/");
            stringBuilder.append(encodeUrlPart(params.get("queue_name")));
            return stringBuilder.toString();
        }
        // When page or page_size is absent, encodeUrlPart returns null and StringBuilder appends
        // the text null.
        stringBuilder.append("?page=");
        stringBuilder.append(encodeUrlPart(params.get("page")));
        stringBuilder.append("&");
        stringBuilder.append(PAGE_SIZE);
        stringBuilder.append("=");
        stringBuilder.append(encodeUrlPart(params.get(PAGE_SIZE)));
        stringBuilder.append("&name=dts");
        return stringBuilder.toString();
    }

    /**
     * URLEncoder form-encodes a space as "+". Replacing it gives %20, e.g. "dts queue" becomes
     * "dts%20queue". A literal plus is already encoded as %2B, so only spaces are affected. UTF-8
     * is a charset every Java platform must support, so the catch only rethrows.
     */
    private static String encodeUrlPart(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Host, credentials and web port come from ConfigPicker on every call. A non-numeric port
     * throws NumberFormatException. Any REST failure is wrapped in a KDException carrying the
     * rabbitmqConfiguration code.
     */
    private JSONObject getMqInfo(String apiUrl){
        ConfigPicker configPicker = new ConfigPicker();
        String host = configPicker.getHost();
        String user = configPicker.getUser();
        String pwd = configPicker.getPassword();
        int webPort = Integer.parseInt(configPicker.getWebPort());
        String result = null;
        try {
            result = RabbitRestTool.getRestfulResult(host, webPort, apiUrl, user, pwd);
        } catch (Exception e) {
            throw new KDException(e,BosErrorCode.rabbitmqConfiguration,new Object[] { e.getMessage() });
        }

        return JSONObject.parseObject(result);
    }

    /**
     * Single-queue endpoint, used for the per-queue consumer lookup.
     */
    private JSONObject getQueueConsume(String vhost,String queName){

        String apiUrl = "/api/queues/" + encodeUrlPart(vhost) + "/" + encodeUrlPart(queName);
        return this.getMqInfo(apiUrl);
    }


    /**
     * A paged answer has an items array. A single-queue answer has none, so the object itself is
     * wrapped as a one-item list. In that case the five counters come out null.
     */
    private String buildJson(JSONObject result){
        String item_count = result.getString("item_count");
        String total_count = result.getString("total_count");
        String page_count = result.getString("page_count");
        String page_size = result.getString("page_size");
        String filtered_count = result.getString("filtered_count");
        JSONArray itemsArray;
        itemsArray = result.getJSONArray("items");
        if (itemsArray == null) {
            itemsArray = new JSONArray();
            itemsArray.add(result);
        }

        JSONObject nobject = new JSONObject();
        nobject.put("item_count",item_count);
        nobject.put("total_count",total_count);
        nobject.put("page_count",page_count);
        nobject.put("page_size",page_size);
        nobject.put("filtered_count",filtered_count);
        JSONArray nArray = new JSONArray();

        for (int i = 0; i < itemsArray.size(); i++) {
            JSONObject queueitem = (JSONObject)itemsArray.get(i);

            String total = queueitem.getString("messages");
            String messages_ready = queueitem.getString("messages_ready");
            String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
            String vhost = queueitem.getString("vhost");
            String name = queueitem.getString("name");
            String state = queueitem.getString("state");

            // Each queue costs one more REST call for its consumer, so a page of 20 queues makes
            // 21 requests in total.
            JSONObject nitem  = new JSONObject();
            nitem.put("name",name);
            nitem.put("total",total);
            nitem.put("ready",messages_ready);
            nitem.put("unacknowledged",messages_unacknowledged);
            nitem.put("vhost",vhost);
            nitem.put("state",state);

            //获取到name后去查consumer
            setQueuesConsumer(nitem,vhost,name);
            nArray.add(nitem);
        }
        nobject.put("items",nArray);
        return nobject.toJSONString();
    }
    /**
     * Marks the queue "no" when it has no consumers. Otherwise only the first consumer is shown,
     * formatted as peerHost:peerPort@consumerTag. A missing consumer_details array throws and
     * turns the whole reply into code -1.
     */
    private void setQueuesConsumer(JSONObject nitem, String vhost, String name) {
        JSONObject result = this.getQueueConsume(vhost, name);
        if ( result.getJSONArray("consumer_details").isEmpty()) {
            nitem.put("consumer","no");
        } else {
            JSONArray itemsArray = result.getJSONArray("consumer_details");
            JSONObject detail = (JSONObject)itemsArray.get(0);
            String tag = detail.getString("consumer_tag");
            JSONObject channel = detail.getJSONObject("channel_details");
            String ip =  channel.getString("peer_host");
            String port =  channel.getString("peer_port");
            nitem.put("consumer",ip + ":" + port + "@" + tag
            );

        }
    }
}
