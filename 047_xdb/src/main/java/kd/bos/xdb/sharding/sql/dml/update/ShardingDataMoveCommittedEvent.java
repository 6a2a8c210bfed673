package kd.bos.xdb.sharding.sql.dml.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.eventbus.Event;

/**
 * Rows of a table moved to other indexes; other nodes drop what they cached about them.
 */
public class ShardingDataMoveCommittedEvent extends Event {
	private static final long serialVersionUID = -4826453719092880377L;
	public static final String channel = "sharding-data-move";
	private final String table;
	private final ArrayList<ShardingDataMoveMeta> metas;

	public ShardingDataMoveCommittedEvent(String table, List<ShardingDataMoveMeta> metas) {
		this.table = table;
		this.metas = new ArrayList<>(metas);
	}

	public String getTable() {
		return table;
	}

	public List<ShardingDataMoveMeta> getMetas() {
		return metas;
	}
}
