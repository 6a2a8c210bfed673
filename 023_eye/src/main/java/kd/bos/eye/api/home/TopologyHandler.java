/*
 * Serves the home-page service topology as JSON. handle0 checks the session and the topology
 * switch, then queries call relations for a time window from a storage backend chosen once at
 * class load. It flattens them into root nodes, deduplicated child nodes with shared numeric ids,
 * a cost map and a list for picking an instance. getId decides which children are merged, cost
 * repeats the child loop for one root, and onlyTest reads a bundled sample from data.json.
 */
package kd.bos.eye.api.home;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

public class TopologyHandler extends AbstractHttpHandler {


    /**
     * The backend type comes from apm.gov.invoke.report.storage.type, defaulting to elasticsearch,
     * and stays fixed for the life of the class.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    private static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // SimpleDateFormat is not thread-safe, so creating one per request keeps concurrent
        // requests from sharing it; it parses start and end in the form yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ApiResponse<Map<String,Object>> response = new ApiResponse<>();
        Map<String,Object> retMap = new HashMap<>(8);
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        boolean topologyEnable = GovernConfigs.getTopologyEnable();
        // When the topology switch is off, the response still succeeds with code 0 and tells the
        // client which configuration key enables the feature, along with the user's login flags.
        if (!topologyEnable) {
            response.setCode(0);
            retMap.put("isFirstLogin",userInfo.get("isFirstLogin"));
            retMap.put("isExpirePassword",userInfo.get("isExpired"));
            retMap.put("enable", "false");
            retMap.put("key", "gov.topology.enable");
            response.setData(retMap);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }
        try {
            Map<String, String> params = getParams(exchange, false);
            String start = params.get("start");
            String end = params.get("end");
            String instance = params.get("instance");
            List<Map<String, Object>> rootNode = new ArrayList<>(16);
            List<Map<String, Object>> childrenNode = new ArrayList<>(16);
            // One counter numbers roots and new children together, so every id is unique. For
            // example, root A with children X and Y, then root B with children X and Z, give A=0,
            // X=1, Y=2, B=3, Z=4, with childrenIds [1,2] for A and [1,4] for B.
            int id = 0;
            // start is required, and a missing end means up to now. Only a ParseException is
            // turned into code -1 below; other exceptions leave this method.
            List<Map<String, Object>> list = storage.queryTopology(dateFormat.parse(start),end != null ? dateFormat.parse(end):new Date(), instance);
            Map<String,Object> costMap = new HashMap<>(32);
            List<Map<String,Object>> serviceInstance = new ArrayList<>(16);
            for (Map<String, Object> objectMap : list) {
                objectMap.put("id", id++);
                rootNode.add(objectMap);
                List<Map<String, Object>> childrens = (List<Map<String, Object>>) objectMap.get("children");
                List<Object> ids = new ArrayList<>(32);
                String name = (String)objectMap.get("name");
                Map<String,Object> instanceMap = new HashMap(2);
                instanceMap.put("label", name);
                instanceMap.put("value", name);
                serviceInstance.add(instanceMap);
                for (Map<String, Object> child : childrens) {
                    // The key is the root name followed directly by the child name with no
                    // separator, and a later pair with the same key overwrites the earlier cost.
                    costMap.put(name + child.get("name"), child.get("cost"));
                    Object existingId = getId(childrenNode, child);
                    if (existingId != null) {
                        if (!ids.contains(existingId)) {
                            ids.add(existingId);
                        }
                    } else {
                        ids.add(id);
                        child.put("id", id++);
                        childrenNode.add(child);
                    }
                }
                objectMap.put("childrenIds", ids);
            }
            retMap.put("rootNode",rootNode);
            retMap.put("childrenNode",childrenNode);
            retMap.put("nodeCost", costMap);
            retMap.put("serviceInstance", serviceInstance);
            retMap.put("instance", instance);
            retMap.put("isFirstLogin",userInfo.get("isFirstLogin"));
            retMap.put("isExpirePassword",userInfo.get("isExpired"));
            response.setCode(0);
            response.setData(retMap);

        } catch (ParseException e) {
            response.setCode(-1);
            response.setMsg("query topology error,error message:" + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Repeats the child loop of handle0 for one root. Because id is passed by value, the ids it
     * hands out start from the given value, and the advanced counter does not reach the caller.
     */
    private void cost(Map<String, Object> costMap, List<Map<String, Object>> childrens, String name, List<Map<String, Object>> childrenNode, List<Object> ids, int id) {
        for (Map<String, Object> child : childrens) {
            costMap.put(name + child.get("name"), child.get("cost"));
            Object existingId = getId(childrenNode, child);
            if (existingId != null) {
                if (!ids.contains(existingId)) {
                    ids.add(existingId);
                }
            } else {
                ids.add(id);
                child.put("id", id++);
                childrenNode.add(child);
            }
        }
    }

    /**
     * Returns the id of an earlier child with the same name and type, or null; children of type
     * MService never match, so each one gets its own node.
     */
    private Object getId(List<Map<String,Object>> nodes, Map<String,Object> node) {
        String tempName = (String)node.get("name");
        String tempType = (String)node.get("type");
        for (Map<String,Object> map : nodes) {
            String name = (String) map.get("name");
            String type = (String) map.get("type");
            if (name.equals(tempName) && tempType.equals(type) && !"MService".equals(type)) {
                return map.get("id");
            }
        }
        return null;
    }

    /**
     * Reads data.json from the context class loader line by line, joining the lines without
     * separators, and returns the object under its data key; read errors are ignored and parsing
     * goes ahead with whatever was read.
     */
    private JSONObject onlyTest(){
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("data.json");
             InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
             BufferedReader reader = new BufferedReader(inputStreamReader)
        ) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {

        }
        JSONObject jsonObject = JSONObject.parseObject(sb.toString());
        return jsonObject.getJSONObject("data");
    }
}
