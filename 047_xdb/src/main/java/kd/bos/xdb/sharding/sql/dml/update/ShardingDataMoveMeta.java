package kd.bos.xdb.sharding.sql.dml.update;

import java.io.Serializable;

/**
 * A row (by PK) that an update of its sharding fields moved from one index to another.
 */
public final class ShardingDataMoveMeta implements Serializable {
	private static final long serialVersionUID = 2381766710416302958L;
	private final Object pk;
	private final long fromIndex;
	private final long toIndex;

	public ShardingDataMoveMeta(Object pk, long fromIndex, long toIndex) {
		this.pk = pk;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	public Object getPk() {
		return pk;
	}

	public long getFromIndex() {
		return fromIndex;
	}

	public long getToIndex() {
		return toIndex;
	}

	@Override
	public String toString() {
		return pk + ":" + fromIndex + "->" + toIndex;
	}
}
