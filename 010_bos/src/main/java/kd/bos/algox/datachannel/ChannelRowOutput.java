package kd.bos.algox.datachannel;

import kd.bos.algo.Output;
import kd.bos.algo.Row;

/**
 * Writes rows, one at a time, into a channel under an id.
 */
public interface ChannelRowOutput extends Output {

	void write(Row row);

	String getId();
}
