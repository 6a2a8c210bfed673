/*
 * Stand-in for logback-core's ch.qos.logback.core.spi.AppenderAttachableImpl as the platform
 * patched it (outside code that cannot be had; see README, "stubs/"). It keeps every member that
 * logback itself calls. The patch: with the system property logback.async.enable=true, events are
 * handed to the platform's AyncAppenderImpl, whose daemon threads append them; otherwise they are
 * appended on the calling thread, as stock logback does.
 */
package ch.qos.logback.core.spi;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.qos.logback.core.Appender;

public class AppenderAttachableImpl<E> implements AppenderAttachable<E> {
    private final CopyOnWriteArrayList<Appender<E>> appenderList = new CopyOnWriteArrayList<>();
    private volatile AyncAppenderImpl async;

    public void addAppender(Appender<E> newAppender) {
        if (newAppender == null) {
            throw new IllegalArgumentException("Null argument disallowed");
        }
        appenderList.addIfAbsent(newAppender);
    }

    /**
     * Returns the number of appenders the event goes to.
     */
    public int appendLoopOnAppenders(E e) {
        if (Boolean.getBoolean("logback.async.enable") && !appenderList.isEmpty()) {
            if (async == null) {
                synchronized (this) {
                    if (async == null) {
                        async = new AyncAppenderImpl(appenderList);
                    }
                }
            }
            async.doAppend(e);
            return appenderList.size();
        }
        int size = 0;
        for (Appender<E> appender : appenderList) {
            appender.doAppend(e);
            size++;
        }
        return size;
    }

    public Iterator<Appender<E>> iteratorForAppenders() {
        return appenderList.iterator();
    }

    public Appender<E> getAppender(String name) {
        if (name == null) {
            return null;
        }
        for (Appender<E> appender : appenderList) {
            if (name.equals(appender.getName())) {
                return appender;
            }
        }
        return null;
    }

    public boolean isAttached(Appender<E> appender) {
        return appender != null && appenderList.contains(appender);
    }

    public void detachAndStopAllAppenders() {
        for (Appender<E> appender : appenderList) {
            appender.stop();
        }
        appenderList.clear();
    }

    public boolean detachAppender(Appender<E> appender) {
        return appender != null && appenderList.remove(appender);
    }

    public boolean detachAppender(String name) {
        Appender<E> appender = getAppender(name);
        return appender != null && appenderList.remove(appender);
    }
}
