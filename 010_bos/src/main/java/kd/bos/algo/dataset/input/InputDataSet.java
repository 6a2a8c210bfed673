/*
 * Exposes one or more Inputs as a single DataSet and creates an executor for each input up front.
 * When there is a single executor and asynchronous input is off, iteration reads that executor
 * directly; otherwise all executors go to the parallel reader. Closing releases the executors and
 * any parallel reader.
 */
package kd.bos.algo.dataset.input;

import java.util.Collections;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.jvm.JvmEnvironment;

public class InputDataSet extends AbstractDataSet {
	private Input[] inputs;
	private InputExecutor[] executors;
	private ParallelInputExecutorsRowIterator batch;
	

	public InputDataSet(JvmEnvironment env, Input[] inputs) {
		super("Input", env, Collections.emptyList());
		this.inputs = inputs;
		this.executors=new InputExecutor[inputs.length];
		for (int i=0;i<inputs.length;i++){
			executors[i]=InputExecutorFactory.create(inputs[i]);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		// The row layout comes from the first input alone.
		return inputs[0].getRowMeta();
	}
	
	@Override
	protected InnerRowIterator createIterator() {
		// Even a single executor goes through the parallel reader when the async setting is on.
		if(executors.length==1 && !AlgoConfiguration.INPUT_ASYNC.getBoolean()){
			return createIterator(executors[0]);
		}else{
			return createIterators(executors);
		}	
	}

	private InnerRowIterator createIterators(InputExecutor[] executors) {
		// Kept so that realClose can stop the parallel reader's workers.
		batch = new ParallelInputExecutorsRowIterator(executors);
		return batch;
	}

	private InnerRowIterator createIterator(InputExecutor inputExecutor) {
		return new InputExecutorRowIterator(inputExecutor);
	}

	@Override
	public void realClose() {
		for(InputExecutor executor:executors){
			executor.close();
		}
		if(batch!=null){
			batch.close();
		}		
	}
}
