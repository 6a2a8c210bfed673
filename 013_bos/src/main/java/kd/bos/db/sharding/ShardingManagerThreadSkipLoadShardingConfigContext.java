/*
 * A thread-local stack of markers: creating one pushes it and close pops back to the previous one.
 * Nested scopes therefore unwind correctly when closed in reverse order. While any marker is set,
 * loadShardingConfigs returns -1 for this thread.
 */
package kd.bos.db.sharding;

import kd.bos.util.ThreadLocals;

public class ShardingManagerThreadSkipLoadShardingConfigContext implements AutoCloseable {

    private static final ThreadLocal<ShardingManagerThreadSkipLoadShardingConfigContext> th = ThreadLocals.create();

    private ShardingManagerThreadSkipLoadShardingConfigContext parent;

    private ShardingManagerThreadSkipLoadShardingConfigContext() {
        parent = th.get();
        th.set(this);
    }

    @Override
    public void close() {
        th.set(parent);
    }

    public static ShardingManagerThreadSkipLoadShardingConfigContext get() {
        return th.get();
    }

    public static ShardingManagerThreadSkipLoadShardingConfigContext create() {
        return new ShardingManagerThreadSkipLoadShardingConfigContext();
    }

}
