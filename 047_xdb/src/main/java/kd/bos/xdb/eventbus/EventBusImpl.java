/*
 * Keeps one bus per channel name, each with its own EventStore and a map from event class to
 * handler list. Publishing stamps the event with the caller's request context and stores it.
 * Received events are matched by their exact class, so a handler subscribed to a parent class is
 * not called for a subclass. Each handler runs inside the event's restored request context, and
 * thread locals are released after every call, whether it succeeds or throws.
 */
package kd.bos.xdb.eventbus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBLogable;

/**
 * 事件总线实现
 * 
 *
 */
final class EventBusImpl implements XDBLogable {
    
    private static final Map<String, EventBusImpl> channelEventBusMap = new ConcurrentHashMap<>();
    
    private static EventBusImpl get(String channel) {
        // A plain get first keeps the common path free of computeIfAbsent; computeIfAbsent is
        // atomic, so concurrent first calls for one channel create a single bus.
        EventBusImpl eb = channelEventBusMap.get(channel);
        if(eb == null) {
            eb = channelEventBusMap.computeIfAbsent(channel, k -> new EventBusImpl(k));
        }
        return eb;
    }
    
    static void publish(String channel,Event event) {
        get(channel).publish(event);
    }
    
    static <T extends Event> void subscribe(String channel,Class<T> event, EventHandler<T> handler) {
        get(channel).subscribe(event, handler);
    }
    
    static <T extends Event> void unSubscribe(String channel,Class<T> event, EventHandler<T> handler) {
        get(channel).unSubscribe(event, handler);
    }
    
    static void onReceiveEvent(String channel,Event event) {
        get(channel).onReceiveEvent(event);
    }
    
    ///////////////////////////////////////////////////////////////////
    
    private final Map<Class, List<EventHandler>> handlerMap = new ConcurrentHashMap<>();
    private final EventStore es;
    
    private EventBusImpl(String channel) {
        this.es = new EventStore(channel);
    }
    
    private void publish(Event event) {
        event.setRequestContextInfo(RequestContextInfo.get());
        es.publish(event);
    }
    
    @SuppressWarnings("rawtypes")
    private void onReceiveEvent(Event event) {
        List<EventHandler> list = handlerMap.get(event.getClass());
        if(list != null && !list.isEmpty()) {
            for(EventHandler handler : list) {
                // A failure in one handler is logged and the loop goes on to the next handler.
                try {
                    try (AutoCloseable ac = event.getRequestContextInfo().setupThreadRequestContext()) {
                        handler.handle(event);
                    }
                } catch (Exception e) {
                    log.error("Handle event " + event.getClass().getName() + " error: " + e.getMessage(), e);
                }finally {
                    ThreadLocals.release();
                }
            }
        } else {
            log.error("Not found subscribed event handler: " + event.getClass().getName());
        }
    }
    
    private <T extends Event> void subscribe(Class<T> event, EventHandler<T> handler) {
        // Locking on the event class serializes subscribe and unSubscribe for that class. Readers
        // never lock, so a list placed in the map is never changed afterwards; instead, a copy is
        // changed and swapped in.
        synchronized (event) {
            List<EventHandler> list = handlerMap.get(event);
            // A handler already in the list is not added again, so repeated subscriptions have no
            // effect.
            if(list == null) {
                list = new ArrayList<>();
                list.add(handler);
                handlerMap.put(event, list);
            } else if( !list.contains(handler)) {
                // 生成新的数组，避免迭代器 (onReceiveEvent)并发修改异常
                List<EventHandler> newList = new ArrayList<>(list);
                newList.add(handler);
                handlerMap.put(event, newList);
            }
        }
    }
    
    private <T extends Event> void unSubscribe(Class<T> event, EventHandler<T> handler) {
        synchronized (event) {
            List<EventHandler> list = handlerMap.get(event);
            if(list != null ) {
                // 生成新的数组，避免迭代器 (onReceiveEvent)并发修改异常
                List<EventHandler> newList = new ArrayList<>(list);
                // remove drops only the first handler equal to the given one; an unknown handler
                // just puts back an equal copy of the list.
                newList.remove(handler);
                handlerMap.put(event, newList);
            }
        }
    }

}
