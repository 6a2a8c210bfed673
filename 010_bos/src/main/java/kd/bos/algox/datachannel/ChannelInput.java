package kd.bos.algox.datachannel;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;

/**
 * Reads the rows a channel holds under an id; it is its own executor.
 */
public interface ChannelInput extends Input, InputExecutor<ChannelInput> {

	String getId();
}
