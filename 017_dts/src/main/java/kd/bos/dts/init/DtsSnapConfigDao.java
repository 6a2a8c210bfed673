/*
 * Reads both tables over basedata, each read in its own new transaction, into maps keyed by
 * entity, destination type, region and mapping rule, and diffs those maps into insert, update and
 * delete change records. After a change is applied at its destination, update writes it into the
 * snapshot and marks the issued config working. The remaining methods move configs between working
 * and suspend, by whole destination or by one entity, and the snapshot update and these status
 * moves evict DataSyncConfigCache entries so readers load the new state. Each write runs in its
 * own new transaction through execute.
 */
package kd.bos.dts.init;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * The issued sync configs (t_dts_datasyncconfig, enabled ones fenable='1') and the snapshot of
 * those applied at their destinations (t_dts_syncconfigsnapshot), route basedata: their
 * differences (a config not yet applied, its fields changed, an applied one gone), the configs'
 * status by destination and entity, and the snapshot's update once a change is applied.
 */
public class DtsSnapConfigDao {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();

    /**
     * Shared column list: both SELECTs and the snapshot INSERT depend on this exact order.
     */
    private static final String COLS = "fid,fentitynumber,fentityfields,fdestinationtype,fregion,fmappingrule,fbusinesstype,fstatus";
    private static final String CONFIG_SQL = "select " + COLS + " from t_dts_datasyncconfig where fenable='1'";
    private static final String SNAP_SQL = "select " + COLS + " from t_dts_syncconfigsnapshot";

    private DtsSnapConfigDao() {
    }

    private Map<String, SyncConfigInfo> read(String sql) {
        // requiresNew runs the query apart from any transaction the caller has open;
        // try-with-resources closes the handle.
        try (TXHandle tx = TX.requiresNew()) {
            return DB.query(DBRoute.basedata, sql, new Object[0], (ResultSet rs) -> {
                Map<String, SyncConfigInfo> m = new LinkedHashMap<>();
                while (rs.next()) {
                    SyncConfigInfo info = new SyncConfigInfo();
                    info.setFid(rs.getLong("fid"));
                    info.setEntitynumber(rs.getString("fentitynumber"));
                    String fields = rs.getString("fentityfields");
                    // A null field list becomes an empty string on both sides, so the comparison
                    // in getDtsConfigChanged treats null and empty as equal.
                    info.setConfiggedEntityfields(fields == null ? "" : fields);
                    info.setDestinationtype(rs.getString("fdestinationtype"));
                    info.setRegion(rs.getString("fregion"));
                    info.setMappingrule(rs.getString("fmappingrule"));
                    info.setBusinessType(rs.getString("fbusinesstype"));
                    // A later row with the same key overwrites an earlier one, so each key holds
                    // at most one config; LinkedHashMap keeps the query's order.
                    m.put(key(info), info);
                }
                return m;
            });
        }
    }

    /**
     * The map key for both tables; two configs that differ only in fields or business type share
     * one key.
     */
    private static String key(SyncConfigInfo info) {
        return DtsUtils.getEntitySplitKey(info.getEntitynumber(), info.getDestinationtype(), info.getRegion(),
                info.getMappingrule());
    }

    /**
     * The applied configs by key (entity, destination type, region, mapping rule).
     */
    public Map<String, SyncConfigInfo> getConfigItems() {
        return read(SNAP_SQL);
    }

    /**
     * Filters the whole snapshot in memory; a null entityNumber throws NullPointerException as
     * soon as the snapshot has a row.
     */
    public Map<String, SyncConfigInfo> getConfigItem(String entityNumber) {
        Map<String, SyncConfigInfo> m = new LinkedHashMap<>();
        getConfigItems().forEach((k, v) -> {
            if (entityNumber.equals(v.getEntitynumber())) {
                m.put(k, v);
            }
        });
        return m;
    }

    /**
     * Distinct entity numbers; an entity applied to several destinations appears once.
     */
    public Set<String> getEntityNumberSet() {
        Set<String> s = new HashSet<>();
        getConfigItems().values().forEach(v -> s.add(v.getEntitynumber()));
        return s;
    }

    /**
     * Configs to apply: issued and not in the snapshot (insert), issued with other fields than
     * applied (update), applied and no longer issued (delete).
     */
    public List<SyncConfigCompareInfo> getDtsConfigChanged() {
        // Enabled configs only, so a config that is disabled shows up further down as a delete of
        // its snapshot row.
        Map<String, SyncConfigInfo> configs = read(CONFIG_SQL);
        Map<String, SyncConfigInfo> snaps = getConfigItems();
        List<SyncConfigCompareInfo> changed = new ArrayList<>();
        configs.forEach((k, config) -> {
            // No snapshot row under the same key means the config was never applied, so it becomes
            // an insert built from the issued config.
            SyncConfigInfo snap = snaps.get(k);
            if (snap == null) {
                changed.add(compare(config, OperationType.INSERT, null));
            } else if (!Objects.equals(snap.getConfiggedEntityfields(), config.getConfiggedEntityfields())) {
                // Built from the snapshot, so the applied fields travel as the old ones and the
                // issued fields as the new ones; e.g. applied "a,b" and issued "a,c" give old
                // "a,b" and new "a,c" for the initializer to diff.
                SyncConfigCompareInfo c = compare(snap, OperationType.UPDATE, config.getConfiggedEntityfields());
                // The id is switched to the issued config's, which updateStatus writes to.
                c.setFid(config.getFid());
                changed.add(c);
            }
        });
        // Second pass finds applied keys with no enabled config; the list therefore holds inserts
        // and updates first, then deletes.
        snaps.forEach((k, snap) -> {
            if (!configs.containsKey(k)) {
                changed.add(compare(snap, OperationType.DELETE, null));
            }
        });
        return changed;
    }

    /**
     * Each key produces at most one record in the full diff (insert, update or delete), so this
     * list has zero or one entry.
     */
    public List<SyncConfigCompareInfo> getDtsConfigChanged(String entityNumber, String destinationType, String region,
            String mappingRule) {
        String key = DtsUtils.getEntitySplitKey(entityNumber, destinationType, region, mappingRule);
        List<SyncConfigCompareInfo> ls = new ArrayList<>();
        for (SyncConfigCompareInfo c : getDtsConfigChanged()) {
            if (key.equals(key(c))) {
                ls.add(c);
            }
        }
        return ls;
    }

    /**
     * Copies every identity field of the source; inserts pass the issued config, updates and
     * deletes the snapshot row.
     */
    private static SyncConfigCompareInfo compare(SyncConfigInfo from, OperationType op, String newFields) {
        SyncConfigCompareInfo c = new SyncConfigCompareInfo();
        c.setFid(from.getFid());
        c.setEntitynumber(from.getEntitynumber());
        c.setConfiggedEntityfields(from.getConfiggedEntityfields());
        c.setDestinationtype(from.getDestinationtype());
        c.setRegion(from.getRegion());
        c.setMappingrule(from.getMappingrule());
        c.setBusinessType(from.getBusinessType());
        c.setOperationStates(op);
        // Set only for updates; null otherwise.
        c.setConfiggedNewEntityFileds(newFields);
        return c;
    }

    public void updateStatus(SyncConfigCompareInfo compare, ConfigureItemStatus status) {
        // Writes the status by id and, unlike the status methods below, leaves the config cache
        // alone.
        execute("UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fid = ?", status.getName(), compare.getFid());
    }

    /**
     * Records an applied change in the snapshot; an inserted or updated config works from now on.
     */
    public void update(SyncConfigCompareInfo compare) {
        OperationType op = compare.getOperationStates();
        if (OperationType.DELETE.equals(op)) {
            execute("DELETE FROM t_dts_syncconfigsnapshot WHERE fid = ?", compare.getFid());
        } else {
            if (OperationType.UPDATE.equals(op)) {
                // An update is done as a delete of the old snapshot row followed by the insert
                // below.
                execute("DELETE FROM t_dts_syncconfigsnapshot WHERE fid = ?", compare.getFid());
            }
            // Updates store the new field list and inserts the issued one, so the next diff finds
            // equal fields and reports nothing for this key.
            String fields = OperationType.UPDATE.equals(op) ? compare.getConfiggedNewEntityFileds()
                    : compare.getConfiggedEntityfields();
            // Values follow the order of COLS; the snapshot row is stored with status working.
            execute("INSERT INTO t_dts_syncconfigsnapshot (" + COLS + ") VALUES (?,?,?,?,?,?,?,?)", compare.getFid(),
                    compare.getEntitynumber(), fields, compare.getDestinationtype(), compare.getRegion(),
                    compare.getMappingrule(), compare.getBusinessType(), ConfigureItemStatus.working.getName());
            // The issued config is marked working as well.
            updateStatus(compare, ConfigureItemStatus.working);
        }
        // Evicted for deletes too, so the entity's cached config is read again.
        DataSyncConfigCache.get().removeCache(compare.getEntitynumber());
    }

    /**
     * Columns are read by position, as type, region and status in the order each SELECT lists
     * them.
     */
    private List<AddressStatus> destinations(String sql) {
        try (TXHandle tx = TX.requiresNew()) {
            return DB.query(DBRoute.basedata, sql, new Object[0], (ResultSet rs) -> {
                List<AddressStatus> ls = new ArrayList<>();
                while (rs.next()) {
                    ls.add(new AddressStatus(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
                return ls;
            });
        }
    }

    /**
     * The destinations of working or suspended configs, with that status.
     */
    public List<AddressStatus> getDestinationInfoForWork() {
        // DISTINCT covers status as well, so a destination with both working and suspended configs
        // yields two entries.
        return destinations("select distinct fdestinationtype, fregion, fstatus from t_dts_datasyncconfig"
                + " where fenable='1' and fstatus in ('working','suspend')");
    }

    /**
     * Same shape as above but for enabled configs in any status.
     */
    public List<AddressStatus> getDestinationInfo() {
        return destinations("select distinct fdestinationtype, fregion, fstatus from t_dts_datasyncconfig where fenable='1'");
    }

    /**
     * Only configs currently working at that destination are changed; the whole config cache is
     * cleared because several entities may be affected.
     */
    public void suspend(String destinationType, String region) {
        execute("UPDATE t_dts_datasyncconfig SET fstatus = 'suspend' WHERE fdestinationtype = ? AND fregion = ?"
                + " AND fstatus = 'working'", destinationType, region);
        DataSyncConfigCache.get().removeCache();
    }

    /**
     * Suspended configs of the destination work again, but those with rows still to retry.
     */
    public void resume(String destinationType, String region, List<Long> notResume) {
        StringBuilder sql = new StringBuilder("UPDATE t_dts_datasyncconfig SET fstatus = 'working'"
                + " WHERE fdestinationtype = ? AND fregion = ? AND fstatus = 'suspend'");
        List<Object> params = new ArrayList<>();
        params.add(destinationType);
        params.add(region);
        // Each id to keep suspended adds one "fid <> ?" condition; e.g. notResume [5, 9] appends
        // two conditions, with parameters destination, region, 5, 9. An empty list resumes every
        // suspended config of the destination.
        for (Long id : notResume) {
            sql.append(" AND fid <> ?");
            params.add(id);
        }
        execute(sql.toString(), params.toArray());
        DataSyncConfigCache.get().removeCache();
    }

    /**
     * Entity-level counterpart of suspend: only this entity's configs at the rule's destination,
     * and only those currently working.
     */
    public void suspendOnlineException(String entityNumber, DestinationTransRule rule) {
        setEntityStatus(entityNumber, rule, "working", "suspend");
    }

    public void resumeOnlineException(String entityNumber, DestinationTransRule rule) {
        setEntityStatus(entityNumber, rule, "suspend", "working");
    }

    /**
     * The current status in the WHERE clause makes the change conditional, so a second call finds
     * no matching rows; the rule's type is matched by its name.
     */
    private void setEntityStatus(String entityNumber, DestinationTransRule rule, String from, String to) {
        execute("UPDATE t_dts_datasyncconfig SET fstatus = ? WHERE fentitynumber = ? AND fdestinationtype = ?"
                + " AND fregion = ? AND fstatus = ?", to, entityNumber, rule.getType().getName(), rule.getRegion(), from);
        DataSyncConfigCache.get().removeCache(entityNumber);
    }

    /**
     * Drops the sync log rows (T_DTS_LOG) older than dts.monitor.log.day days (7).
     */
    public void deleteDataSyncLog() {
        // A non-numeric property value throws NumberFormatException here.
        int days = Integer.parseInt(System.getProperty("dts.monitor.log.day", "7"));
        // Cut-off is the start of today minus the given days; with the default 7, rows from those
        // 7 whole days and from today remain.
        execute("DELETE FROM T_DTS_LOG WHERE flogtime < ?", DateUtil.addDay(DateUtil.getNowDayBegin(), -days));
    }

    /**
     * Each statement runs in its own new transaction, separate from any transaction the caller has
     * open, so several calls in a row are not grouped together.
     */
    private static void execute(String sql, Object... params) {
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.basedata, sql, params);
        }
    }
}
