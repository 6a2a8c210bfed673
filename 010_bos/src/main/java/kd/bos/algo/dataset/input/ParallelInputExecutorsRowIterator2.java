/*
 * Reads rows from several input executors at once on a shared thread pool and hands them to one
 * consumer in batches. init queues every executor as a job and starts up to parallelism workers.
 * Each worker takes jobs one at a time, opens the executor and offers its rows, in lists of up to
 * bufferSize, to a queue that holds at most 8 lists. _hasNext waits until the first worker has
 * started, then polls that queue; the last worker to exit sets eof, after which the queue is
 * drained without waiting. A worker failure is kept in error and rethrown to the consumer, and
 * close sets closed so workers stop, then closes every executor.
 */
package kd.bos.algo.dataset.input;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.concurrent.AlgoExecutors;
import kd.bos.thread.ThreadLifeCycleManager;

public class ParallelInputExecutorsRowIterator2 extends InnerRowIterator implements Closeable {
    private InputExecutor[] executors;
    private LinkedBlockingQueue<InputExecutor> jobs = new LinkedBlockingQueue<>();
    /**
     * Bounded to 8 lists, so producers wait in offer when the consumer falls behind; at most about
     * 8 × bufferSize rows sit in memory.
     */
    private LinkedBlockingQueue<List<Row>> rowQueue  = new LinkedBlockingQueue<>(8);
    /**
     * Holds the latest Throwable from any worker; volatile because workers write it and the
     * consumer thread reads it.
     */
    private volatile Throwable error;
    /**
     * Set only by the last worker to leave its loop, so after it is true no more lists arrive in
     * rowQueue.
     */
    private volatile boolean eof;
    private volatile boolean closed;
    private boolean started = false;
    /**
     * Counts workers still running; each worker decrements it once on exit.
     */
    private AtomicInteger threadCount;
    /**
     * Released by whichever worker starts running first.
     */
    private CountDownLatch startLatch;
    
    private int parallelism = AlgoConfiguration.PARALLELINPUT_PARRALLELISM.getInt();
    private int bufferSize = AlgoConfiguration.PARALLELINPUT_BUFFERSIZE.getInt();
    
    /**
     * Static, so every instance shares this pool; its core and maximum sizes come from
     * configuration.
     */
    private static ExecutorService es = 
    		AlgoExecutors.newCachedThreadPool(
    				AlgoConfiguration.PARALLELINPUT_THREADPOOL_CORESIZE.getInt(), 
    				AlgoConfiguration.PARALLELINPUT_THREADPOOL_MAXSIZE.getInt(), 
    				"Input");

    public ParallelInputExecutorsRowIterator2(InputExecutor[] executors) {
        this.executors = executors;
        init();
    }
    
    private void init() {
        for (InputExecutor executor : executors) {
            jobs.add(executor);
        }
        // Worker count is min(executors.length, parallelism) and at least 1: 3 executors with
        // parallelism 8 start 3 workers, 20 start 8, and 0 still start one worker, which finds no
        // job and sets eof.
        int parall = executors.length > parallelism ? parallelism: executors.length;
        threadCount = new AtomicInteger(Math.max(parall, 1));
        startLatch = new CountDownLatch(1);
        int count = threadCount.get();
        for (int i=0; i < count; i++) {
        	Runnable r = new InputWorker();
        	r = ThreadLifeCycleManager.wrapRunnable(r);
        	try {
        		es.execute(r);
        	} catch (RuntimeException e) {
        		close();
        		throw e;
        	}
        }
        
    }
    
    private List<Row> rowList = null;
    private Iterator<Row> rowIterator = null;

    @Override
    protected boolean _hasNext() {
        // Blocks only on the first call, until some worker has run; an interrupt just restores the
        // flag and carries on.
        if (!started) {
            try {
                startLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            started = true;
        }
        if (rowIterator != null) {
            if (rowIterator.hasNext()) {
                return true;
            } else {
                rowIterator = null;
            }
        }
        while (true) {
            // Checked before taking a list, so a worker failure surfaces even while lists are
            // still queued.
            if (error != null) { throw AlgoException.wrap(error); }
            if (closed) {break;}
            if (eof) {
            	rowList = rowQueue.poll();
                if (rowList != null) {
                    rowIterator = rowList.iterator();
                }
                break;
            }
            try {
            	// The 1 ms timeout makes the loop recheck error, closed and eof often instead of
            	// blocking on an empty queue.
            	rowList = rowQueue.poll(1, TimeUnit.MILLISECONDS);
            	if (rowList != null) {
            		rowIterator = rowList.iterator();
            		return true;
            	}
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // False when closed, or when eof was set and no list was left.
        return rowIterator != null;
    }

    @Override
    protected Row _next() {
        if (error != null) { throw AlgoException.wrap(error); }
        // Relies on a preceding _hasNext having set rowIterator.
        return this.rowIterator.next();
    }
    
    class InputWorker implements Runnable{
    	
    	@Override
    	public void run() {
    		// Counted down before any work, so the consumer wakes even when this worker finds no
    		// job.
    		startLatch.countDown();
    		while (true) {
    			if (closed || eof || error != null) {
                    break;
                }
    			// A non-blocking poll is enough because init queued every job before any worker
    			// started; null means the work is used up.
    			InputExecutor executor = jobs.poll();
    			if (executor == null) {
    				break;
    			}
    			 try {
                 	executor.open();
                	 while (true) {
                		 if (closed || error != null || Thread.currentThread().isInterrupted()) {
                             break;
                         }
                		 int i=0;
                		 ArrayList<Row> buffer = new ArrayList<Row>();
                		 // The test i++ < bufferSize allows at most bufferSize rows per list; with
                		 // bufferSize 1000 a list holds 1 to 1000 rows.
                		 while(i++ < bufferSize) {
                			 if (executor.hasNext()) {
                				 buffer.add(executor.next());
                			 } else {
                				 break;
                			 }
                		 }
                		 try {
                			 // An empty list means this executor has no more rows, so the worker
                			 // moves on to the next job.
                			 if (buffer.size() > 0) {
                				 LOOP : while(true) {
                					 if (closed || error != null || Thread.currentThread().isInterrupted()) {
                        				 break LOOP;
                        			 }
                        			 // Retries every 5 seconds while the queue is full, rechecking
                        			 // closed, error and interrupt so the worker does not wait
                        			 // forever once the consumer stops.
                        			 if (rowQueue.offer(buffer, 5, TimeUnit.SECONDS)) {
                        				break LOOP; 
                        			 }
                        		 }
                			 } else {
                				 break;
                			 }
                		 } catch (InterruptedException e) {
                			 Thread.currentThread().interrupt();
                		 }
                	 } 
    			 } catch (Throwable t) {
                     // Any Throwable, including one from open, stops this worker; the others see
                     // error at their next check and stop too.
                     error = t;
                     break;
                 }
    		}
    		// Each worker decrements once on exit, so only the last one to finish sets eof, after
    		// its own final offer.
    		int count = threadCount.decrementAndGet();
            if (count == 0) {
                eof = true;
            }
    	}
    	
    }

    @Override
    public void close() {
        // Workers see closed between lists; the executors are closed here at once, and each close
        // failure is ignored so the rest are still closed.
        closed = true;
        for (int i = 0; i < executors.length; i++) {
            try {
                executors[i].close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }
}
