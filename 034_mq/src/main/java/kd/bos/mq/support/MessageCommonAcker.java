/*
 * Acker that exposes settlement state and accepts an after-ack callback.
 */
package kd.bos.mq.support;

import kd.bos.mq.MessageAcker;

public interface MessageCommonAcker extends MessageAcker{

	boolean hasDone();

	boolean isDenied();
	
	void setAckedCallBack(AckedCallBack callback);
}
