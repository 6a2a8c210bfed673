/*
 * Polls an EventStore on a daemon thread and hands each new event to the handlers subscribed on
 * its channel. start() first records the current max sequence, so only events published afterwards
 * are delivered. It also registers a listener that wakes the thread whenever the reported max
 * differs from the consumed sequence; without such a signal the thread still wakes every ten
 * seconds. Each wake-up drains events one at a time until the store returns none.
 */
package kd.bos.xdb.eventbus;

import kd.bos.instance.Instance;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.util.Pair;

/**
 * 事件派发器
 * 
 *
 */
final class EventBusDispatcher implements Runnable, XDBLogable {
    
    private static final String instanceId = Instance.getInstanceId();
    private static final int pull_interval = 10000; // 10秒
    private final Object snooper = new Object();
    private final EventStore es;
    private final String channel;
    /**
     * Last sequence handed out; volatile because the listener reads it on another thread.
     */
    private volatile long consumedEventSeq = 0;
    
    EventBusDispatcher(final EventStore es){
        this.es = es;
        this.channel = es.getChannel();
    }
    
    void start() {
        consumedEventSeq = es.getMaxEventSeq();
        es.addMaxEventSeqChangeListener( seq ->{
            if(consumedEventSeq != seq) {
                synchronized (snooper) {
                    snooper.notifyAll();
                }
            }
        });
        Thread t = new Thread(this);
        t.setName("XDBEventBus-" + channel);
        t.setDaemon(true);
        t.start();
    }
    
    @Override
    public void run() {
        Thread t = Thread.currentThread();
        while(!t.isInterrupted()) {
            try {
                snoop();
                while(true) {
                    Pair<Long,Event> eventPair = es.consumeEvent(consumedEventSeq);
                    // The sequence advances even when the event is null, because the store then
                    // returns its max, so empty slots are not scanned again.
                    consumedEventSeq = eventPair.getKey();
                    Event event = eventPair.getValue();
                    if(event == null) {
                        break;
                    }
                    
                    if(event.isIgnoreConsumeByMySelf() && instanceId.equals(event.getInstanceId())) {
                        continue;
                    }
                    
                    // 调用在 EventBusImpl 订阅的handler
                    EventBusImpl.onReceiveEvent(channel, event);
                }
            } catch (Exception e) {
                log.error("EventBusDispatcher error: " + e.getMessage(), e);
            }
        }
    }
    
    private void snoop() {
        synchronized (snooper) {
            try {
                snooper.wait(pull_interval);
            } catch (InterruptedException e) {
            }
        }
    } 

}
