package kd.bos.algox.core;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/**
 * A DataSetX read from inputs of one row meta.
 */
public class DataSourceX extends AbstractDataSetX {

	private final Input[] inputs;

	public DataSourceX(JobContext context, Input... inputs) {
		super(context);
		this.inputs = inputs;
	}

	public Input[] getInputs() {
		return inputs;
	}

	@Override
	protected RowMeta createRowMeta() {
		return inputs[0].getRowMeta();
	}
}
