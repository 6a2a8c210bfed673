package kd.bos.algox.datachannel.mem;

import kd.bos.algox.datachannel.ChannelInput;

/**
 * The in-memory channel: what MemChannelOutput and MemChannelRowOutput wrote, read by id.
 */
public class MemDataChannel {

	private MemDataChannel() {
	}

	public static boolean contains(String id) {
		return MemDataSetCache.get(id, false) != null;
	}

	public static ChannelInput createInput(String id) {
		return new MemChannelInput(id);
	}
}
