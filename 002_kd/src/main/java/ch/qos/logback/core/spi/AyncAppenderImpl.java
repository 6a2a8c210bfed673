/*
 * Hands logging events from calling threads to three shared daemon consumer threads. doAppend
 * wraps each event with the caller's rcinfo tags and a copy of its OperationContext, adds it to a
 * queue keyed by the caller's thread id, then schedules that thread's AppendTask in setqueue.
 * Consumers poll setqueue, and the task drains its queue into the appenders of appenderList. The
 * maps, the event counter and the consumers are static and shared by every instance, and a
 * ThreadEndClear listener discards the queues and tasks of ids it no longer reports.
 */
package ch.qos.logback.core.spi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.OperationContext;
import kd.bos.thread.ThreadEndClear;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步appender实现类,异步队列包括了一组队列,对应的线程id为key
 * 需要打印日志的线程,把日志事件(信息)放对应队列中,而异步线程负责消费队列,进行实际输入动作
 * 
 *
 */
public class AyncAppenderImpl {
	//appender List
	private CopyOnWriteArrayList appenderList;
	//eventqueue map
	private static Map<Long,ConcurrentLinkedQueue> threadEventsMaps = new ConcurrentHashMap<Long,ConcurrentLinkedQueue>();
	//appendtask map
	private static Map<Long,AppendTask> runnableMaps = new ConcurrentHashMap<Long,AppendTask>();
	//appendtask asyncqueue
	private static SetQueue<AppendTask> setqueue = new SetQueue<>();

	//异步队列的最大尺寸,超过则丢弃队列
	private static final int  maxqueuesize = Integer.getInteger("logback.async.maxqueuesize", 20000);
	//异步队列目前大小
	private static AtomicInteger totalEventCount = new AtomicInteger(0);
	
	private static final Logger logger = LoggerFactory.getLogger(AyncAppenderImpl.class);
	
    static {
    	// Three consumers share one setqueue; while it is empty, each parks for 10 ms before
    	// polling again.
    	for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                    	AppendTask runnable = setqueue.poll();
    					if(runnable == null) {
    						LockSupport.parkNanos(10000000);
    						continue;
    					}
    					runnable.run();
    				} catch (Exception ex) {//防止任务有异常，导致异步线程退出
    					//记录日志
    					StringWriter sw = new StringWriter();
    					  PrintWriter pw = new PrintWriter(sw);
    					  ex.printStackTrace(pw);
    					  pw.flush();
    					  // The stack trace of the last failing task is kept in a system property,
    					  // and the thread pauses 100 ms before polling again.
    					  System.setProperty("monitor.logback.taskException", sw.toString());
    					  //暂停后重试
    					  LockSupport.parkNanos(100000000L);
    				}
                }
            }, "LogAyncAppender-" + i);
            t.setDaemon(true);
            t.start();
        }
        // Queues of ids not in the received set are drained, lowering totalEventCount once per
        // dropped event so the count keeps matching the pending events. Their tasks are then
        // removed.
        ThreadEndClear.addListener(threadidSet -> {
        	List<Long> remove = new ArrayList<Long>();
        	threadEventsMaps.forEach((k,v)->{
        		if(!threadidSet.contains(k)) {
        			remove.add(k);
        		}
        		
        	});
        	remove.forEach((k)-> {
        		ConcurrentLinkedQueue q = threadEventsMaps.remove(k);
        		if(q != null) {
        			while(q.poll() != null) {
        				totalEventCount.decrementAndGet();
        			}
        		}
        	});
        	remove.clear();
        	
        	runnableMaps.forEach((k,v)->{
        		if(!threadidSet.contains(k)) {
        			remove.add(k);
        		}
        	});
        	remove.forEach((k)-> {
        		runnableMaps.remove(k);
        	});
        	
        });
    }
	
	public AyncAppenderImpl(CopyOnWriteArrayList list) {
		this.appenderList = list;
	}
	
	public void doAppend(Object e) {
		long threadId= Thread.currentThread().getId();
		ConcurrentLinkedQueue eventLs = threadEventsMaps.get(threadId);
		if(eventLs == null) {
			// The queue and its task are created once per thread id under the lock.
			synchronized (threadEventsMaps) {
				eventLs = threadEventsMaps.get(threadId);
				if(eventLs == null) {
					eventLs = new ConcurrentLinkedQueue();
					//create a task
					runnableMaps.put(threadId, new AppendTask(threadId));
					threadEventsMaps.put(threadId,  eventLs);
				}
			}
		}
		int totalEvents = totalEventCount.get();
		if(totalEvents < maxqueuesize) {
			// Past half the limit, events at INFO or lower are dropped. With the default 20000, a
			// DEBUG or INFO event is discarded once more than 10000 are pending, while WARN and
			// ERROR still pass.
			if(totalEvents > maxqueuesize *0.5 && e instanceof ILoggingEvent && ((ILoggingEvent) e).getLevel().levelInt <= Level.INFO_INT) return;
			
			e = preSet(e);
			if(e == null) return;
			eventLs.add(new LogEvent(e));
			//size more 
			totalEventCount.incrementAndGet();
		}else {
			// With logback.async.log.block set, the caller waits in 30 ms steps until the
			// consumers bring the count under the limit. Otherwise its own queue is emptied and
			// the current event is not queued.
			if(Boolean.getBoolean("logback.async.log.block")) {
				while(totalEventCount.get() >= maxqueuesize) {
					LockSupport.parkNanos(30000000);//block log if large
				}
				
				e = preSet(e);
				if(e == null) return;
				eventLs.add(new LogEvent(e));
				totalEventCount.incrementAndGet();
			}else {
			//stop append log score size
			//clear this queue
			while(eventLs.poll() != null) {
				totalEventCount.decrementAndGet();
			}
			}
		}
		// Scheduled after the event is queued, so a consumer never takes the task before its event.
		setqueue.putIfAbsent(runnableMaps.get(threadId));
	}
	
	/**
	 * Reading caller data, thread name and MDC here makes the LoggingEvent compute and keep them
	 * from the calling thread, before a consumer takes it. With the default log.maxlength of
	 * 10240, a 15000-character message keeps 10240 characters plus seven dots. With log.filter.pwd
	 * true, a message containing "password" yields null, and doAppend drops it.
	 */
	private Object preSet(Object e) {
		if(e instanceof LoggingEvent) {
			LoggingEvent _e = (LoggingEvent)e;
			_e.getCallerData();
			_e.getThreadName();
			_e.getMDCPropertyMap();
			String msg = _e.getMessage();
			String formatMsg = _e.getFormattedMessage();
			int maxlength = Integer.getInteger("log.maxlength", 10240);
			if(msg != null && msg.length() > maxlength) {
				msg = msg.substring(0,maxlength) + ".......";
				formatMsg = formatMsg.substring(0,maxlength) + ".......";
				setMessage(_e,msg,formatMsg);
			}
			boolean filterPassword = Boolean.parseBoolean(System.getProperty("log.filter.pwd"));
			if(msg != null && filterPassword && msg.indexOf("password") >= 0) {
				return null;
			}
		}
		return e;
	}
	
	/**
	 * A reflection failure is logged, and the event keeps its full text.
	 */
	private void setMessage(LoggingEvent _e,String msg,String formatMsg) {
		try {
			Field f = LoggingEvent.class.getDeclaredField("message");
			f.setAccessible(true);
			f.set(_e, msg);
			
			f = LoggingEvent.class.getDeclaredField("formattedMessage");
			f.setAccessible(true);
			f.set(_e, formatMsg);
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
		}
	}
	
	
	/**
	 * Built on the producer thread, so AppendTask can install that thread's tags and context on
	 * the consumer thread.
	 */
	private static class LogEvent {
		private Object event;
		private Map<String,String> taginfo = null;
		private OperationContext oc;
		LogEvent(Object o) {
			this.event =o;
			this.taginfo = (Map) ThreadTruck.get("rcinfo");
			oc = OperationContext.get();
			if(oc != null) {
				oc = oc.copy();
			}
		}
		
	}
	
	/**
	 * An inner class, so a task uses the appenderList of the instance that created it. Because
	 * runnableMaps is static, a thread's task comes from the first instance it logged through.
	 */
	class AppendTask {
		private long threadid;
		AppendTask(long threadid){
			this.threadid = threadid;
		}
		public void run() {
			ConcurrentLinkedQueue<Object> eventLs = threadEventsMaps.get(this.threadid);
			if(eventLs != null && eventLs.size() > 0) {
				// Locking the queue stops two consumers from draining one thread's events at once
				// and reordering them. Only the events present at this point are handled in this
				// run.
				synchronized (eventLs) {
					if(eventLs != null && eventLs.size() > 0) {
						int size =eventLs.size();
					    Map<String,String> taginfo =null;
					    OperationContext oc = null;
						for(int i=0;i< size;i++){
							LogEvent le = (LogEvent)eventLs.poll();
							if(le == null) break;
							totalEventCount.decrementAndGet();
							//实际输出日志动作
							if(le.taginfo != taginfo) { //与上次记录的traceinfo不同，设置trace信息
								taginfo = le.taginfo;
								if(taginfo == null) ThreadTruck.remove("rcinfo");
								else ThreadTruck.put("rcinfo",taginfo);
							}
							//operationcontext copy from event
							if(le.oc != oc) {
								oc = le.oc;
								if(oc == null) OperationContext.remove();
								else OperationContext.set(oc);
							}
							for(Object appender: appenderList) {
								((Appender)appender).doAppend(le.event);
							}
						}
					}
				}
				//一次处理完后，remove
				ThreadTruck.remove("rcinfo");
				// Clearing here keeps one thread's tags and context from leaking into the next
				// task run on this consumer.
				OperationContext.remove();
			}
		}
	}
	

}
