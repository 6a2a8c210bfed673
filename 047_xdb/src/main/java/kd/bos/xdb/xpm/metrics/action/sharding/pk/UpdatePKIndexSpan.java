/*
 * Records that a PK of a table got a new sharding index. It prints as table pk->index, for example
 * t 42->3.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

/**
 * A PK moved to another sharding index.
 */
public class UpdatePKIndexSpan {
	private final String tableName;
	private final Object pk;
	private final long index;

	public UpdatePKIndexSpan(String tableName, Object pk, long index) {
		this.tableName = tableName;
		this.pk = pk;
		this.index = index;
	}

	@Override
	public String toString() {
		return "update pk index " + tableName + ' ' + pk + "->" + index;
	}
}
