/*
 * Reads and writes t_cbs_archi_basedata on the base route. loadList runs one select with a
 * caller-given condition and bound parameters and maps each row to an ArchiveBasedataEntity; both
 * lookups are built on it. insertBasedata adds a row with a fresh id and the current time.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveBasedataEntity;
import kd.bos.archive.repository.ArchiveBasedataRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Base data synchronised into archive databases, in t_cbs_archi_basedata.
 */
public class ArchiveBasedataRepositoryImpl implements ArchiveBasedataRepository {

    public static final ArchiveBasedataRepositoryImpl instance = new ArchiveBasedataRepositoryImpl();

    /**
     * The condition is joined into the SQL as text, so it must use ? placeholders whose values
     * come in params, in the same order.
     */
    private List<ArchiveBasedataEntity> loadList(String condition, Object[] params) {
        String sql = "select fid,fentitynumber,farchiveroute,fcreatetime from t_cbs_archi_basedata where " + condition;
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<ArchiveBasedataEntity> ret = new ArrayList<>();
            while (rs.next()) {
                ArchiveBasedataEntity e = new ArchiveBasedataEntity();
                e.setId(rs.getLong(1));
                e.setEntitynumber(rs.getString(2));
                e.setArchiveRoute(rs.getString(3));
                e.setCreatetime(rs.getTimestamp(4));
                ret.add(e);
            }
            return ret;
        });
    }

    @Override
    public List<String> loadArchivBasedata(String entitynumber) {
        List<String> ret = new ArrayList<>();
        for (ArchiveBasedataEntity e : loadList("fentitynumber = ?", new Object[]{entitynumber})) {
            ret.add(e.getArchiveRoute());
        }
        // Returns null rather than an empty list when the entity has no row, so callers must test
        // for null.
        return ret.isEmpty() ? null : ret;
    }

    @Override
    public ArchiveBasedataEntity loadArchiveBasedata(String entitynumber, String archiveRoute) {
        List<ArchiveBasedataEntity> ret = loadList("fentitynumber = ? and farchiveroute = ?", new Object[]{entitynumber, archiveRoute});
        // Only the first row counts if the pair is stored more than once. Returns null when the
        // pair is not stored.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public void insertBasedata(String entitynumber, String archiveRoute) {
        String sql = "insert into t_cbs_archi_basedata(fid,fentitynumber,farchiveroute,fcreatetime) values (?,?,?,?)";
        // Each call adds a new row with its own id, even for a pair already stored.
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql, true, true),
                new Object[]{ID.genLongId(), entitynumber, archiveRoute, new Date()});
    }
}
