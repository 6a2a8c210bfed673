package kd.bos.xdb.transaction;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.util.Pair;

/**
 * Binds XDB's cache to the platform's transactions: each transaction root opens a transaction
 * cache on begin; what XDB cached inside it reaches the outer cache when the transaction commits
 * and is dropped when it rolls back. Roots nest, so the caches form a per-thread stack.
 */
public final class XDBTransactionHook {
	private static volatile Supplier<Long> txIdSupplier;
	private static final ThreadLocal<Deque<Pair<Long, Cache>>> th = ThreadLocals.create(ArrayDeque::new);

	private XDBTransactionHook() {
	}

	public static boolean isInited() {
		return txIdSupplier != null;
	}

	/**
	 * The supplier gives the id of the current transaction root (-1 when there is none).
	 */
	public static synchronized void init(Supplier<Long> currentTXIdSupplier) {
		txIdSupplier = currentTXIdSupplier;
	}

	public static void fireOnBegin() {
		th.get().push(new Pair<>(txIdSupplier.get(), CacheContext.get().createTXCache()));
	}

	public static void fireOnBeforeEnd(boolean rollback) {
		Pair<Long, Cache> top = th.get().peek();
		if (top != null && rollback && top.getValue() instanceof RollbackableCache) {
			((RollbackableCache) top.getValue()).setRollbacked(true);
		}
	}

	public static void fireOnAfterEnd(boolean rollback) {
		Pair<Long, Cache> top = th.get().poll();
		if (top != null) {
			if (rollback && top.getValue() instanceof RollbackableCache) {
				((RollbackableCache) top.getValue()).setRollbacked(true);
			}
			top.getValue().close();
		}
	}
}
