/*
 * Reads and maintains the rows of t_cbs_archi_config_refbd that hang off one archive config id. It
 * loads all entries for a config, deletes entries by entry id and batch-inserts new entries. Every
 * statement runs on DBRoute.base and goes through ArchiveUtil.wrapSQL with the same flags. Callers
 * share the single static instance.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ArchiveConfigRefbdRepositoryImpl implements ArchiveConfigRefbdRepository, ArchiveLogable {

    public static final ArchiveConfigRefbdRepositoryImpl instance = new ArchiveConfigRefbdRepositoryImpl();

    @Override
    public List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long configId) {

        StringBuilder sql = new StringBuilder();
        sql.append(" select fid,fentryid,fseq, fbdnumber,fbdname ");
        sql.append(" from t_cbs_archi_config_refbd ");
        sql.append(" where fid = ? ");
        // fid is selected but not read back: each entity gets configId directly, which the where
        // clause guarantees is equal. Column indexes 2 to 5 follow the select order fentryid,
        // fseq, fbdnumber, fbdname.
        return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{configId}, rs -> {
            List<ArchiveConfigRefbdEntity> list = new ArrayList<>(16);
            while (rs.next()) {
                ArchiveConfigRefbdEntity refbdEntity = new ArchiveConfigRefbdEntity();
                refbdEntity.setFid(configId);
                refbdEntity.setEntryid(rs.getLong(2));
                refbdEntity.setSeq(rs.getInt(3));
                refbdEntity.setBdnumber(rs.getString(4));
                refbdEntity.setBdname(rs.getString(5));
                list.add(refbdEntity);
            }
            return list;
        });
    }

    @Override
    public void delSurplusNum(List<Long> findSurplus) {
        StringBuilder sql = new StringBuilder();
        sql.append(" delete from t_cbs_archi_config_refbd ");
        sql.append(" where fentryid in( ");
        // One placeholder is written per id, joined by commas, so three ids give "?,?,?". They
        // bind in list order through findSurplus.toArray().
        int n = findSurplus.size();
        for (int i = 0; i < n; i++) {
            if (i == n - 1) {
                sql.append("?");
            } else {
                sql.append("?,");
            }
        }
        sql.append(" ) ");
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), findSurplus.toArray());
    }

    @Override
    public void insertLackedNum(List<Object[]> paramsList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_config_refbd(");
        sql.append(" fid,fentryid,fseq,fbdnumber,fbdname ");
        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,? ");
        sql.append(" ) ");
        // An empty list skips the batch call entirely. Each Object[] must hold five values in the
        // column order fid, fentryid, fseq, fbdnumber, fbdname.
        if (paramsList.size() > 0)
            DB.executeBatch(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
    }

}
