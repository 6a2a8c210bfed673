/*
 * Each row of the shared select becomes a ShardConfigEntity read by column position in the private
 * load method, which both loads go through. Both updates put the expected status in their where
 * clause. If another caller has already moved the row's status, nothing matches and the count
 * returned by DB.update is 0, so the caller can tell whether its change took. The single shared
 * instance holds no state of its own.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ActionUtil;

/**
 * Reads the entities' sharding configs from t_cbs_shard_config (sharding fields as a
 * comma-separated property list) and changes their status and rw mark, each only from the
 * expected status.
 */
public class ShardConfigRepositoryImpl implements ShardConfigRepository {

    public static final ShardConfigRepositoryImpl instance = new ShardConfigRepositoryImpl();

    /**
     * The column order here fixes the positional reads in load (fid is 1, frwmark is 8). Adding or
     * reordering a column means renumbering those reads.
     */
    private static final String SELECT = "select fid,fentitynumber,fshardingfields,fstrategy,fstrategyparams,fconfigstatus,fversion,frwmark from t_cbs_shard_config";

    @Override
    public List<ShardConfigEntity> loadConfigList() {
        return load(SELECT, new Object[0]);
    }

    @Override
    public ShardConfigEntity loadConfig(String entityNumber) {
        // If several rows share the entity number, only the first one returned is used. No
        // matching row gives null.
        List<ShardConfigEntity> list = load(SELECT + " where fentitynumber = ?", new Object[] { entityNumber });
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public int setConfigstatus(long configId, ShardConfigStatusEnum oldStatus, ShardConfigStatusEnum newStatus) {
        String sql = "update t_cbs_shard_config set fconfigstatus = ? where fid = ? and fconfigstatus = ?";
        // The fconfigstatus = oldStatus condition makes this a compare-and-set. If the status is
        // no longer oldStatus, no row matches and 0 comes back.
        return DB.update(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), new Object[] { newStatus.getKey(), configId, oldStatus.getKey() });
    }

    @Override
    public int setConfigRWmark(long id, String rwvalue, ShardConfigStatusEnum oldStatus) {
        String sql = "update t_cbs_shard_config set frwmark = ? where fid = ? and fconfigstatus = ?";
        // The rw mark is written only while the config still has oldStatus, with the same guard as
        // setConfigstatus.
        return DB.update(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), new Object[] { rwvalue, id, oldStatus.getKey() });
    }

    private List<ShardConfigEntity> load(String sql, Object[] params) {
        return DB.query(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), params, rs -> {
            List<ShardConfigEntity> ret = new ArrayList<>();
            while (rs.next()) {
                ShardConfigEntity ce = new ShardConfigEntity();
                ce.setId(rs.getLong(1));
                ce.setEntitynumber(rs.getString(2));
                String fields = rs.getString(3);
                ce.setShardingfields(fields);
                // For example, "a,b" gives ["a", "b"]. split keeps spaces, so "a, b" gives "a" and
                // " b". A null column leaves both the raw text and the array null.
                ce.setShardingProperties(fields == null ? null : fields.split(","));
                ce.setStrategy(rs.getString(4));
                ce.setStrategyparams(rs.getString(5));
                ce.setConfigstatus(ShardConfigStatusEnum.from(rs.getString(6)));
                ce.setVersion(rs.getLong(7));
                ce.setRwmark(rs.getString(8));
                ret.add(ce);
            }
            return ret;
        });
    }
}
