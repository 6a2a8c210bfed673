/*
 * Keeps process-wide static bookkeeping of in-flight requests and undelivered responses per client
 * instance. beginHandleRequest and endHandleRequest add and clear a request's start time, and
 * responses are buffered per client in synchronized lists until removed. getProcessingList and
 * getResponseList hand out copies, not the live structures. A single-thread scheduler started at
 * class load drops a client's buffered responses once that client has not fetched them for the
 * configured timeout.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.remoting.exchange.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HandlingStatus {
    /**
     * Keyed by client instance id and request id, with the begin time in milliseconds as value.
     */
    private static ConcurrentTable<String, Long, Long> processingRequest = new ConcurrentTable<>();
    protected static final Logger logger = LoggerFactory.getLogger(HandlingStatus.class);

    private static Map<String, List<Response>> responses;
    private static Map<String, Long> touchTime;

    static {
        // The first sweep runs five minutes after class load and then every 60 seconds, so the
        // maps assigned below exist well before it runs.
        ScheduledExecutorService es = Executors.newScheduledThreadPool(1);
        /**
         * 客户端5分钟以后开始移除过期的客户端响应
         */
        es.scheduleAtFixedRate(() -> {
            removeExpiredClientResponse();
        }, 5 * 60, 60, TimeUnit.SECONDS);
        responses = new ConcurrentHashMap<>();
        touchTime = new ConcurrentHashMap<>();

    }

    public static void receiveHandleRequest(String clientInstanceId, long rid) {
        logger.info("receiveHandleRequest requestId:" + clientInstanceId + "," + rid);
    }

    public static void beginHandleRequest(String clientInstanceId, long rid) {
        logger.info("beginHandleRequest requestId:" + clientInstanceId + "," + rid);
        processingRequest.put(clientInstanceId, rid, System.currentTimeMillis());
    }

    public static void endHandleRequest(String clientInstanceId, long rid) {
        logger.info("endHandleRequest requestId:" + clientInstanceId + "," + rid);
        processingRequest.remove(clientInstanceId, rid);
    }

    /**
     * copy to new
     */
    public static Long[] getProcessingList(String clientInstanceId) {
        Map<Long, Long> m = processingRequest.row(clientInstanceId);
        return m.keySet().toArray(new Long[0]);
    }

    public static void handleResponse(String clientInstanceId, Response response) {
        List<Response> responsels = getOrCreateClientResponses(clientInstanceId);
        responsels.add(response);
    }

    /**
     * copy to new
     */
    public static List<Response> getResponseList(String clientInstanceId) {
        // Any fetch counts as activity, so the time is refreshed even when nothing is buffered.
        touchTime.put(clientInstanceId, System.currentTimeMillis());
        List<Response> responseLs = responses.get(clientInstanceId);
        if (responseLs == null || responseLs.size() == 0) {
            return Collections.emptyList();
        }
        // Copying lets callers iterate while other threads add or remove responses.
        return new ArrayList<>(responseLs);
    }

    public static void remove(String clientInstanceId, Response r) {
        // Removing for an unknown client first creates an empty list for it.
        List<Response> responsels = getOrCreateClientResponses(clientInstanceId);
        responsels.remove(r);
    }

    private static List<Response> getOrCreateClientResponses(String clientInstanceId) {
        return responses.computeIfAbsent(clientInstanceId, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static void removeExpiredClientResponse() {
        // Read on every sweep; the default is 1,800,000 ms (30 minutes). Only clients that have
        // called getResponseList have a touch time, so others are never swept. Example: a last
        // fetch 31 minutes ago drops that client's list.
        int timeout = Integer.getInteger("dubbo.client.resend.timeout", 60 * 30 * 1000);

        touchTime.forEach((k, v) -> {
            if ((System.currentTimeMillis() - v) > timeout) {
                responses.remove(k);
            }
        });
    }
}
