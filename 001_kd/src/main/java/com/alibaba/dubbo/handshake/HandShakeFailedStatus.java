/*
 * Tracks handshake failures for one peer with a growing retry window. Each failure records its
 * time and widens the window by one second up to a cap, and a success clears the time and resets
 * the window. isHandShakeBreaked reports true while the latest failure is still inside the window.
 * A level value is stored and returned unchanged.
 */
package com.alibaba.dubbo.handshake;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mservice.monitor.MserviceStatus;

public class HandShakeFailedStatus {
    private AtomicLong lastFailedTime = new AtomicLong(0);
    private AtomicLong retryIntevalTime = new AtomicLong(RETRYINTEVALTIMEINIT);

    private static final int RETRYINTEVALTIMEINIT = Integer.getInteger("dubbo.handshake.initRetryIntevalMillis", 1000);
    private static int MAXRETRYINTEVAL = Integer.getInteger("dubbo.handshake.maxRetryIntevalMillis", 1000 * 60 * 1);
    private int handshakeLevel = kd.bos.mservice.monitor.MserviceStatus.Level.NORMAL;

    public void sucessHandShake() {
        lastFailedTime.set(0);
        retryIntevalTime.set(RETRYINTEVALTIMEINIT);
    }

    public void failedHandShake() {
        lastFailedTime.set(System.currentTimeMillis());
        // The cap is checked before adding, so with the defaults the window goes 2000, 3000 and so
        // on up to 60000 ms, then stays there.
        if (retryIntevalTime.get() < MAXRETRYINTEVAL)
            retryIntevalTime.addAndGet(1000);
    }

    public void setHandShakeLevel(int level) {
        handshakeLevel = level;
    }

    public int getHandShakeLevel() {
        return handshakeLevel;
    }

    public boolean isHandShakeBreaked() {
        // Zero means no failure since the last success.
        if (lastFailedTime.get() == 0)
            return false;
        // Example: with a 3000 ms window, a failure 2500 ms ago still counts as broken, while one
        // 3500 ms ago allows a retry.
        if (System.currentTimeMillis() - lastFailedTime.get() > retryIntevalTime.get())
            return false;
        return true;
    }

    public void limit(int value) {

    }

}
