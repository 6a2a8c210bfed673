package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

/**
 * What the statement being routed on this thread does; an insert may create new indexes.
 */
public final class ShardingContext implements AutoCloseable {
	private static final ThreadLocal<ShardingContext> th = new ThreadLocal<>();
	private static final ShardingContext none = new ShardingContext(null);
	private final ShardingContext parent;
	private StatementType statementType;

	private ShardingContext(ShardingContext parent) {
		this.parent = parent;
	}

	public static ShardingContext create() {
		ShardingContext ctx = new ShardingContext(th.get());
		th.set(ctx);
		return ctx;
	}

	/**
	 * The thread's context; a neutral one when none is open.
	 */
	public static ShardingContext get() {
		ShardingContext ctx = th.get();
		return ctx == null ? none : ctx;
	}

	public StatementType getStatementType() {
		return statementType;
	}

	public void setStatementType(StatementType statementType) {
		if (this != none) {
			this.statementType = statementType;
		}
	}

	public boolean shouldGenShardingIndex() {
		return statementType == StatementType.insert;
	}

	@Override
	public void close() {
		if (parent != null) {
			th.set(parent);
		} else {
			th.remove();
		}
	}
}
