/*
 * Reads several input executors at the same time on a shared thread pool and passes their rows to
 * one consumer in batches. Workers take executors from the jobs queue, read up to bufferSize rows
 * at a time and put each batch on a bounded queue, which the consumer drains in _hasNext and
 * _next. The volatile error, eof and closed flags are the shared signals: a worker failure is
 * rethrown to the consumer, the last worker to finish sets eof, and close stops the workers.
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

public class ParallelInputExecutorsRowIterator extends InnerRowIterator implements Closeable{
	private InputExecutor[] executors;
	private LinkedBlockingQueue<InputExecutor> jobs=new LinkedBlockingQueue<InputExecutor>();
	/**
	 * Holds at most four batches, so workers block once the consumer falls behind.
	 */
	private LinkedBlockingQueue<List<Row>> rowQueue=new LinkedBlockingQueue<List<Row>>(4);
	private volatile Throwable error;
	private volatile boolean eof;
	private volatile boolean closed;
	private boolean started=false;
	private AtomicInteger threadCount;
	private CountDownLatch startLatch;
	private int parallelism=AlgoConfiguration.PARALLELINPUT_PARRALLELISM.getInt();
	private int bufferSize=AlgoConfiguration.PARALLELINPUT_BUFFERSIZE.getInt();
	
	private static ExecutorService es=AlgoExecutors.newCachedThreadPool(AlgoConfiguration.PARALLELINPUT_THREADPOOL_CORESIZE.getInt(),
			AlgoConfiguration.PARALLELINPUT_THREADPOOL_MAXSIZE.getInt(),
			"Input");

	public ParallelInputExecutorsRowIterator(InputExecutor[] executors) {
		this.executors=executors;
		init();		
	}
	
	private void init(){
		for(InputExecutor executor:executors){
			jobs.add(executor);
		}
		// The worker count is the smaller of the executor count and the configured parallelism;
		// for example, 5 executors with parallelism 3 start 3 workers that share the 5 jobs.
		int parall=executors.length>parallelism?parallelism:executors.length;
		threadCount=new AtomicInteger(parall);
		startLatch=new CountDownLatch(parall);
		for(int i=0;i<parall;i++){
			Runnable r = new InputWorker();
			r = ThreadLifeCycleManager.wrapRunnable(r);
			try{
				es.execute(r);
			}catch(RuntimeException e){
				// No further workers are started, and the consumer sees this error on its next
				// call.
				error=new AlgoException(e,"Can't allocate enough threads in pool.");
				break;
			}
		}
	}

	private List<Row> rowList=null;
	private Iterator<Row> rowIterator=null;
	
	@Override
	protected boolean _hasNext() {
		if(error!=null){
			throw AlgoException.wrap(error);
		}
		
		// On the first call, this waits until every started worker has begun running; the error
		// check above comes first, so a failed thread start throws instead of waiting on a latch
		// that fewer workers would count down.
		if(!started){
			try {
				startLatch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			started=true;
		}
		if(rowIterator!=null){
			if(rowIterator.hasNext()){
				return true;
			}else{
				rowIterator=null;
			}
		}
		
		while(true){
			if(error!=null){
				throw AlgoException.wrap(error);
			}else if(closed){
				return false;
			}else if(eof){
				// Once eof is set, no worker adds more batches, so a non-blocking poll is enough
				// and an empty queue means the stream has ended.
				rowList=rowQueue.poll();
				if(rowList!=null){
					rowIterator=rowList.iterator();
				}
				return rowIterator!=null;				
			}else{
				try {
					// The short timeout lets the loop re-check error, closed and eof between
					// waits.
					rowList=rowQueue.poll(1, TimeUnit.MILLISECONDS);
					if(rowList==null){						
						continue;
					}
					rowIterator=rowList.iterator();
					return true;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}			
		}
	}


	@Override
	protected Row _next() {
		if(error!=null){
			throw AlgoException.wrap(error);
		}
		return rowIterator.next();
	}
	
	class InputWorker implements Runnable{

		@Override
		public void run() {
			startLatch.countDown();
			
			while(!closed && !eof && error==null){
				InputExecutor executor=jobs.poll();
				if(executor==null){
					break;
				}
				try {
					executor.open();
					while(!closed && error==null && !Thread.currentThread().isInterrupted()){
						int i=0;
						ArrayList<Row> buffer = new ArrayList<Row>();						
						// With bufferSize 3, the loop takes rows at i values 0, 1 and 2, so a
						// batch holds at most 3 rows; an empty batch means this executor is
						// exhausted, and the worker moves on to the next job.
						while (i++ < bufferSize && executor.hasNext()) {
							buffer.add(executor.next());
						}
						try {
						    if (buffer.size() > 0) {
						    	// retry until the queue accepts the buffer or the iterator stops
                            	while (!closed && error==null && !Thread.currentThread().isInterrupted() 
                            			&& !rowQueue.offer(buffer, 5, TimeUnit.SECONDS)) {
                                }
							} else {
								break;
							}
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}			
				}catch (Throwable t) {
					// Stored for the consumer; the other workers see it and leave their loops.
					error=t;
					break;
				}
	        }
			
			// Only the last worker to exit sets eof, so the consumer never treats the stream as
			// finished while another worker may still offer batches.
			int count=threadCount.decrementAndGet();
			if(count==0){
				eof=true;
			}									
		}
	}

	@Override
	public void close() {
		// Workers check closed between batches and while retrying offers, so they stop soon after;
		// batches still queued are no longer returned, because _hasNext then returns false.
		closed=true;
		for(int i=0;i<executors.length;i++){
			try{
				executors[i].close();
			}catch(Throwable e){
				//ignore error
			}
		}		
	}
	
}
