package kd.bos.algox.datachannel;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;

/**
 * Writes a whole DataSet into a channel under an id.
 */
public interface ChannelDataSetOutput extends Output {

	void write(DataSet dataSet);

	String getId();
}
