/*
 * Answers a trace-list request by parsing startDate and an optional endDate and querying the
 * configured Storage for spans in that window. The returned Elasticsearch hits become a graph of
 * lanes, nodes and edges, plus a count of drawn spans per service. Each distinct instanceId opens
 * a lane with its own x offset. Each drawn span becomes a node placed in its lane, shifted right
 * of its parent and stacked one row below the previous node, and each drawn span with a parent
 * also yields an edge. A span whose parent is absent from the hits is hidden, children of such a
 * hidden span are skipped, and child spans shorter than minDuration are dropped. formatNode then
 * shifts later lanes right so they clear the widest indent of the earlier ones.
 */
package kd.bos.eye.api.trace;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.elasticsearch.search.SearchHit;

/**
 * traces列表，参数中需要startDate，endDate可选
 */

public class TraceHandlerV2 extends AbstractHttpHandler {

    /**
     * The backend comes from a system property, defaulting to elasticsearch, and is resolved once
     * at class load; handle0 still casts the list entry to SearchHit[].
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type","elasticsearch"));

    /**
     * 数据存储
     */
    protected static final Storage storage = StorageFactory.getStorage(storageType);

    /**
     * Keys shared by lane, node and edge maps; findMap and formatNode read ID, X and GROUP_INDEX
     * back from them.
     */
    private static final String X = "x";
    private static final String SHAPE = "shape";
    private static final String ID = "id";
    private static final String GROUP_INDEX = "groupIndex";
    private static final String NAME = "name";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        String start = params.get("startDate");
        String end = params.get("endDate");
        // With tracing disabled the response still has code 0 but only carries enable=false and
        // the config key, and storage is not queried.
        if (!GovernConfigs.getTraceEnable()) {
            Map<String, Object> retMap = new HashMap<>(8);
            apiResponse.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.trace.enable");
            apiResponse.setData(retMap);
            writeJson(JSONUtils.toString(apiResponse), exchange);
            return;
        }
        try {
            // A missing or malformed startDate throws here and is reported with code 1 and the
            // stack trace.
            Date from = dateFormat.parse(start);
            Date to = end != null ? dateFormat.parse(end) : new Date();
            // from and to also go to storage inside params as epoch-millisecond strings, alongside
            // the Date arguments.
            params.put("from", String.valueOf(from.getTime()));
            params.put("to", String.valueOf(to.getTime()));
            // 先查trace list
            Map<String, Object> map = storage.traceList(from, to, params);
            String maskServiceName = params.get("maskServiceName");
            // An empty map from storage is returned as it is, without statMap or graph.
            if (!map.isEmpty()) {
                // A null list is treated as zero hits through size below.
                SearchHit[] list = ((SearchHit[]) map.get("list"));
                // x is the left edge of the lane currently being filled and changes whenever a
                // span's instanceId switches lanes.
                int x = 0;
                // 父子节点横向间隔
                int margin = 30;
                // 服务最小纵坐标
                int y = 100;
                int size = list == null ? 0 : list.length;
                // 服务间横坐标间隔
                int groupWidth = 490;
                int groupNum = 0;
                // 当前服务实例ID
                String instanceId = null;
                int index = 0;
                Map<String, Integer> indexMap = new HashMap<>(8);
                List<Map<String, Object>> groups = new ArrayList<>(8);
                List<Map<String, Object>> nodes = new ArrayList<>(size);
                List<Map<String, Object>> edges = new ArrayList<>(32);
                Map<String, Integer> statMap = new HashMap<>(16);
                // 屏蔽耗时低于minDuration的子节点
                float maskDuration = 0f;
                String minDuration = params.get("minDuration");
                if (StringUtils.isNotEmpty(minDuration)) {
                    // minDuration is given in milliseconds, while durations are in microseconds
                    // (as the labels below treat them), so 1.5 becomes 1500.
                    maskDuration += Float.parseFloat(minDuration) * 1000;
                }
                String[] maskNames = new String[0];
                // 需要屏蔽的服务名
                if (StringUtils.isNotEmpty(maskServiceName)) {
                    maskNames = maskServiceName.split(",");
                }
                Set<String> maskId = new HashSet<>();
                // margin_y counts drawn nodes, so each node sits 60 units below the previous one,
                // starting at y = 100.
                int margin_y = 0;
                for (int i = 0; i < size; i++) {
                    JSONObject traceTree = JSONObject.parseObject(list[i].getSourceAsString());
                    String nodeId = traceTree.getString("instanceId");
                    String parentId = traceTree.getString("parentId");
                    String id = traceTree.getString("id");
                    // Children of a hidden span are skipped without hiding their own id.
                    if (maskId.contains(parentId)) {
                        continue;
                    }
                    // Root spans and spans whose parent id appears among the hits are drawn;
                    // hasParent parses every hit's source on each call.
                    if (parentId == null || hasParent(list, parentId)) {
                        String serviceName = traceTree.getString("serviceName");
                        for (String s : maskNames) {
                            if (s.equals(serviceName)) {
                            }
                        }
                        // The first drawn span opens lane 1 at x = 0, because x is still 0 here.
                        if (instanceId == null) {
                            instanceId = nodeId;
                            Map<String, Object> temp = new HashMap<>(4);
                            temp.put(SHAPE, "lane");
                            temp.put(ID, instanceId);
                            temp.put("label", instanceId);
                            temp.put(X, x * groupNum);
                            index++;
                            temp.put("index", index);
                            indexMap.put(instanceId, index);
                            groups.add(temp);
                            groupNum++;
                        } else if (!(nodeId).equals(instanceId)) {
                            Map<String, Object> group = findMap(groups, nodeId);
                            if (group == null) {
                                instanceId = nodeId;
                                x = groupWidth * groupNum;
                                Map<String, Object> temp = new HashMap<>(4);
                                temp.put(SHAPE, "lane");
                                temp.put(ID, instanceId);
                                temp.put("label", instanceId);
                                temp.put(X, x);
                                index++;
                                temp.put("index", index);
                                indexMap.put(instanceId, index);
                                groups.add(temp);
                                groupNum++;
                            } else {
                                instanceId = group.get(ID).toString();
                                x = (Integer) group.get(X);
                            }
                        }
                        Map<String, Object> temp = new HashMap<>(8);
                        temp.put(ID, id);
                        temp.put(SHAPE, "node");
                        // Lane index values start at 1 and follow lane creation order, which
                        // getMargin relies on.
                        temp.put(GROUP_INDEX, indexMap.get(instanceId));
                        int duration = traceTree.getIntValue("duration");
                        // 屏蔽耗时低于minDuration的子节点
                        if (parentId != null) {
                            if (duration < maskDuration) {
                                continue;
                            }
                        }
                        String name = traceTree.getString(NAME);
                        // 字段换行处理，流程引擎
                        if (serviceName.contains("dispatchservice")) {
                            name = name.replace("[", "\n[");
                        }
                        // Durations above 1000 μs are labelled in whole milliseconds by integer
                        // division, so 2500 shows as [2ms]; 1000 or less stays in μs.
                        if (duration > 1000) {
                            temp.put(NAME, serviceName + "\n" + name + " [" + (duration / 1000) + "ms]");
                        } else {
                            temp.put(NAME, serviceName + "\n" + name + "[" + duration + "μs" + "]");
                        }
                        if (StringUtils.isNotEmpty(parentId)) {
                            // Only nodes already drawn are searched, so a parent that comes later
                            // in the hits or was dropped by minDuration leaves the child at the
                            // lane's x.
                            Map<String, Object> parentMap = findMap(nodes, parentId);
                            // 同一组父子紧挨着
                            if (parentMap != null) {
                                // A child in its parent's lane is indented by 30, and a parent
                                // further right puts the child 30 past it. For example, with lane
                                // x 490 and the parent at 520 the child lands at 550. A parent
                                // left of this lane leaves the child at x.
                                int parentX = (int) parentMap.get(X);
                                if(parentX == x){
                                    temp.put(X, x + margin);
                                }else if(parentX > x){
                                    temp.put(X, parentX + margin);
                                }else {
                                    temp.put(X, x);
                                }
                            }else {
                                temp.put(X, x);
                            }
                        } else {
                            temp.put(X, x);
                        }
                        // origin keeps the lane x so formatNode can measure how far the node was
                        // indented.
                        temp.put("origin", x);
                        temp.put("duration", duration);
                        temp.put("y", y + 60 * margin_y);
                        temp.put("status", "done");
                        temp.put("serviceName", serviceName);
                        // parent holds the lane id, not the parent span id.
                        temp.put("parent", instanceId);
                        temp.put("detail", traceTree);
                        nodes.add(temp);
                        Integer count;
                        if (statMap.containsKey(serviceName)) {
                            count = statMap.get(serviceName);
                            statMap.put(serviceName, ++count);
                        } else {
                            statMap.put(serviceName, 1);
                        }
                        // 节点间连接
                        if (parentId != null) {
                            temp = new HashMap<>(4);
                            // Edge ids use the hit index i, so each edge id is distinct.
                            temp.put(ID, "edges" + i);
                            temp.put("target", id);
                            temp.put("source", parentId);
                            edges.add(temp);
                        }
                        margin_y++;
                    } else {
                        // 父节点不在结果中，屏蔽该节点及其子节点
                        maskId.add(parentId);
                        maskId.add(id);
                    }
                }
                // Runs only after all nodes exist, because each lane's shift depends on the
                // indents of every earlier lane.
                formatNode(nodes);
                Map<String, Object> temp = new HashMap<>(4);
                temp.put("nodes", nodes);
                temp.put("groups", groups);
                temp.put("edges", edges);
                map.put("statMap", statMap);
                map.put("graph", temp);
            }
            apiResponse.setData(map);
            apiResponse.setCode(0);
        } catch (Exception e) {
            apiResponse.setCode(1);
            apiResponse.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

    /**
     * Linear search on the ID key, used both for lanes by instance id and for nodes by span id;
     * returns the first match or null.
     */
    private Map<String,Object> findMap(List<Map<String,Object>> list, String instanceId){
        for (Map<String, Object> map : list) {
            if (map.get(ID).toString().equals(instanceId)) {
                return map;
            }
        }
        return null;
    }

    /**
     * 服务节点重组位置
     * @param nodes 入参
     */
    private void formatNode(List<Map<String, Object>> nodes){
        // 同一分组保持最大外边距
        Map<Integer, Integer> map = new HashMap<>(8);
        Integer groupIndex;
        // The first pass records the largest indent x - origin per lane index, e.g. nodes at
        // origin +0, +30 and +60 give 60.
        for (Map<String, Object> node : nodes) {
            int x = (int) node.get(X);
            int origin = (int) node.get("origin");
            int offset = x - origin;
            groupIndex = (Integer) node.get(GROUP_INDEX);
            // 以最大外边距为准，之后的分组右移
            if (map.containsKey(groupIndex)) {
                int maxMargin = map.get(groupIndex);
                // 更新最大margin
                if(offset > maxMargin){
                    map.put(groupIndex, offset);
                }
            } else {
                map.put(groupIndex, offset);
            }
        }
        // The second pass shifts every node right by the sum of the widest indents of all lanes
        // before it, so deep nesting in lane 1 pushes lanes 2, 3 and so on to the right.
        for (Map<String, Object> node : nodes) {
            groupIndex = (Integer) node.get(GROUP_INDEX);
            int x = (int) node.get(X);
            node.put(X, x + getMargin(map, groupIndex));
        }
    }

    /**
     * Sums the recorded indents for lane indexes 1 through groupIndex - 1; lanes without nodes add
     * 0, and lane 1 always gets 0.
     */
    private int getMargin(Map<Integer, Integer> map, int groupIndex){
        int sum = 0;
        for(int i = 1; i < groupIndex; i ++) {
            Integer indent = map.get(i);
            if(indent != null){
                sum += indent;
            }
        }
        return sum;
    }

    /**
     * Compares parentId with the id field of every hit, parsing each hit's JSON source on every
     * call.
     */
    private boolean hasParent(SearchHit[] list, String parentId) {
        for (SearchHit searchHit : list) {
            JSONObject node = JSONObject.parseObject(searchHit.getSourceAsString());
            if(parentId.equals(node.getString(ID))){
                return true;
            }
        }
        return false;
    }

}
