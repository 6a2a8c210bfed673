/*
 * Reads several input executors one after another as a single row stream, in array order, after
 * opening all of them in the constructor.
 */
package kd.bos.algo.dataset.input;

import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;

public class InputExecutorsRowIterator extends InnerRowIterator implements Closeable{
	private InputExecutor<?>[] executors;
	private Iterator<Row> combinedIterator=null;
	
	public InputExecutorsRowIterator(InputExecutor<?>[] executors) {
		this.executors=executors;
		init();		
	}
	
	private void init(){
		for(InputExecutor<?> executor:executors){
			executor.open();
		}
		// Iterators.concat treats each executor as a row iterator and moves on to the next only
		// when the current one is exhausted.
		combinedIterator=Iterators.concat(executors);
	}

	@Override
	protected boolean _hasNext() {
		return combinedIterator.hasNext();
	}

	@Override
	protected Row _next() {
		return combinedIterator.next();
	}

	@Override
	public void close() {
		for(int i=0;i<executors.length;i++){
			// Failures are swallowed per executor, so one failing close does not stop the others
			// from closing.
			try{
				executors[i].close();
			}catch(Throwable e){
				//ignore error
			}
		}
	}
	
	

}
