// Stands in for Dubbo 2.6.12's RpcStatus, which the platform extended with the provider's last reported service status (getMservicestatus) and its connection's handshake state (getHandShakeStatus, isHandShakeBreaked, isHandShakeBusy; HealthLoadBalance); written from those callers and the members Dubbo's own filters and balancers use.
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.handshake.HandShakeFailedStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mservice.monitor.MserviceStatus;

/**
 * Call counts of a provider (by its URL's identity) and of each of its methods: active calls,
 * totals, failures and elapsed times; plus the service status the provider last sent and the
 * handshake state of its connection, which its methods share.
 */
public class RpcStatus {

    private static final Map<String, RpcStatus> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, RpcStatus>> METHODS = new ConcurrentHashMap<>();

    private final AtomicInteger active = new AtomicInteger();
    private final AtomicLong total = new AtomicLong();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicLong totalElapsed = new AtomicLong();
    private final AtomicLong failedElapsed = new AtomicLong();
    private final AtomicLong succeededMaxElapsed = new AtomicLong();
    private final HandShakeFailedStatus handShakeStatus;
    private volatile MserviceStatus mservicestatus = new MserviceStatus();
    private Semaphore executesLimit;
    private int executesPermits;

    private RpcStatus(HandShakeFailedStatus handShakeStatus) {
        this.handShakeStatus = handShakeStatus;
    }

    public static RpcStatus getStatus(URL url) {
        return SERVICES.computeIfAbsent(url.toIdentityString(), k -> new RpcStatus(new HandShakeFailedStatus()));
    }

    public static RpcStatus getStatus(URL url, String methodName) {
        RpcStatus service = getStatus(url);
        return METHODS.computeIfAbsent(url.toIdentityString(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(methodName, k -> new RpcStatus(service.handShakeStatus));
    }

    /** A call starts: one more active call on the provider and on the method. */
    public static void beginCount(URL url, String methodName) {
        getStatus(url).active.incrementAndGet();
        getStatus(url, methodName).active.incrementAndGet();
    }

    /** A call ends after the elapsed milliseconds, succeeded or not. */
    public static void endCount(URL url, String methodName, long elapsed, boolean succeeded) {
        getStatus(url).count(elapsed, succeeded);
        getStatus(url, methodName).count(elapsed, succeeded);
    }

    private void count(long elapsed, boolean succeeded) {
        active.decrementAndGet();
        total.incrementAndGet();
        totalElapsed.addAndGet(elapsed);
        if (succeeded) {
            succeededMaxElapsed.accumulateAndGet(elapsed, Math::max);
        } else {
            failed.incrementAndGet();
            failedElapsed.addAndGet(elapsed);
        }
    }

    public int getActive() {
        return active.get();
    }

    public long getTotal() {
        return total.get();
    }

    public int getFailed() {
        return failed.get();
    }

    public long getSucceededAverageElapsed() {
        long succeeded = total.get() - failed.get();
        return succeeded == 0 ? 0 : (totalElapsed.get() - failedElapsed.get()) / succeeded;
    }

    public long getSucceededMaxElapsed() {
        return succeededMaxElapsed.get();
    }

    /** The permits for at most the given number of concurrent executions (null when unlimited); a new limit replaces the old one. */
    public Semaphore getSemaphore(int maxThreadNum) {
        if (maxThreadNum <= 0) {
            return null;
        }
        synchronized (this) {
            if (executesLimit == null || executesPermits != maxThreadNum) {
                executesLimit = new Semaphore(maxThreadNum);
                executesPermits = maxThreadNum;
            }
            return executesLimit;
        }
    }

    /** The service status the provider sent with its last response; initial until one came. */
    public MserviceStatus getMservicestatus() {
        return mservicestatus;
    }

    public void setMservicestatus(MserviceStatus mservicestatus) {
        this.mservicestatus = mservicestatus;
    }

    public HandShakeFailedStatus getHandShakeStatus() {
        return handShakeStatus;
    }

    public boolean isHandShakeBreaked() {
        return handShakeStatus.isHandShakeBreaked();
    }

    public boolean isHandShakeBusy() {
        return handShakeStatus.getHandShakeLevel() >= MserviceStatus.Level.BUSY;
    }
}
