/*
 * Picks the invoker with the lowest load score, choosing randomly among ties, and keeps running
 * per-invoker selection counts. The score comes from each invoker's RpcStatus for the method: a
 * broken handshake or too many active calls pushes it to the top, a level of -1 becomes the
 * active-call count minus one, and a busy handshake raises it to at least the BUSY level. Counts
 * are published as a system property every fifth pick and cleared after 10000.
 */
package com.alibaba.dubbo.rpc.cluster.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcStatus;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.MserviceStatus;

public class HealthLoadBalance extends AbstractLoadBalance {

    public static final String NAME = "healthactive";

    private final SecureRandom random = new SecureRandom();

    private Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    private AtomicInteger total = new AtomicInteger(0);

    /**
     * Thread budget from JETTY_MAXTHREADS, default 200, shared out among invokers below.
     */
    private Integer maxThreads = Integer.parseInt(System.getProperty("JETTY_MAXTHREADS", "200"));

    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        int length = invokers.size(); // Number of invokers
        double leastLoad = -2; // The least handlingload
        int leastCount = 0; // The number of invokers having the same least load status (handlingload)
        int[] leastIndexs = new int[length]; // The index of invokers having the same health least status (handlingload)

        // Example: 200 threads and 3 invokers give 200 / 4 = 50 active calls per invoker; the +1
        // also keeps an empty list from dividing by zero.
        int invokerMaxThread = maxThreads / (length + 1);
        // 先找到handlingload最小的invoke
        for (int i = 0; i < length; i++) {
            Invoker<T> invoker = invokers.get(i);
            RpcStatus rpcstatus = RpcStatus.getStatus(invoker.getUrl(), invocation.getMethodName());
            kd.bos.mservice.monitor.MserviceStatus status = rpcstatus.getMservicestatus();
            double activeLoad = status.getHealthLowestLevel().getLevel();
            int rpcActive = rpcstatus.getActive();
            // A broken handshake ranks worst, and an overloaded invoker just below it, so
            // overloaded ones are still preferred over broken ones.
            if (rpcstatus.isHandShakeBreaked()) {
                activeLoad = Integer.MAX_VALUE;
            } else if (rpcActive > invokerMaxThread) {
                activeLoad = Integer.MAX_VALUE - 1;
            } else {
                if (activeLoad == -1) {
                    // Example: 4 active calls give a score of 3, so among such invokers the least
                    // busy wins.
                    activeLoad += rpcActive;
                } else if (rpcstatus.isHandShakeBusy()) {
                    activeLoad = Math.max(activeLoad, MserviceStatus.Level.BUSY);
                }

            }
            // -2 marks that no invoker has been scored yet, since real scores start at -1.
            if (leastLoad == -2 || activeLoad < leastLoad) { // Start counting from
                // scratch
                leastLoad = activeLoad;
                leastCount = 1;
                leastIndexs[0] = i;
            } else if (activeLoad == leastLoad) { // Accumulate
                leastIndexs[leastCount++] = i;
            }
        }

        Invoker<T> chooseInvoker;
        if (leastCount == 1) {
            // If we got exactly one invoker having the least health, return this invoker directly.
            chooseInvoker = invokers.get(leastIndexs[0]);
        } else {
            // If we have 2 invokers having the same least health, we happen to select one randomly
            chooseInvoker = invokers.get(leastIndexs[random.nextInt(leastCount)]);
        }

        // Once more than 10000 picks are counted, all counts restart from zero so they reflect
        // recent selections.
        if (total.get() > 10000) {
            counts.forEach((k, v) -> {
                v.set(0);
            });
            total.set(0);
        }
        AtomicInteger count = counts.computeIfAbsent(chooseInvoker.getUrl().toIdentityString(), k -> new AtomicInteger(0));
        count.incrementAndGet();
        total.incrementAndGet();
        if (total.get() % 5 == 0) {
            // Publishes the map of invoker identity string to pick count.
            System.setProperty("dubbo.healthloadbalance.least.10000", counts.toString());
        }
        return chooseInvoker;
    }

}
