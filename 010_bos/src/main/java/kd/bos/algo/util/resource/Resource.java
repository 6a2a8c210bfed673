package kd.bos.algo.util.resource;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A resource shared by reference count: each holder calls refer() once and close() once, and the
 * last close releases it by realClose().
 */
public abstract class Resource implements Serializable {

	private static final long serialVersionUID = 4958771592227802154L;

	protected boolean closed;

	private final AtomicInteger refCount = new AtomicInteger();

	public void refer() {
		refCount.incrementAndGet();
	}

	public void close() {
		if (refCount.decrementAndGet() == 0) {
			realClose();
		}
	}

	public abstract void checkClosed();

	public abstract void realClose();
}
