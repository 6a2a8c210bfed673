/*
 * Keeps archive statistics in t_cbs_archi_entity: one row per entity number and archive route,
 * with cumulative archive and reverse counts and a creation time. loadArchiveEntityList is the
 * shared reader. The single-row lookups and the route list build parameterized where clauses for
 * it. insertEntity creates a row with a generated id, a zero reverse count and the current time,
 * and the two inc methods add to the counters by id. Callers share the single static instance.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

public class ArchiveEntityRepositoryImpl implements ArchiveEntityRepository {

    public static final ArchiveEntityRepositoryImpl instance = new ArchiveEntityRepositoryImpl();

    @Override
    public List<ArchiveEntityEntity> loadArchiveEntityList(String condition, List<Object> paramList) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,fentitynumber,farchiveroute,farchivecount,freversecount,fcreatetime ");
        sql.append(" from t_cbs_archi_entity  ");
        if (condition != null) {
            sql.append(" where ").append(condition);
        }
        // The condition goes in verbatim after where, so its placeholders must match paramList in
        // count and order. A null paramList sends null as the parameter array.
        return DB.query(DBRoute.base, sql.toString(), paramList==null ? null : paramList.toArray(), rs -> {
            List<ArchiveEntityEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ArchiveEntityEntity entityrcd = new ArchiveEntityEntity();
                entityrcd.setId(rs.getLong(1));
                entityrcd.setEntitynumber(rs.getString(2));
                entityrcd.setArchiveRoute(rs.getString(3));
                entityrcd.setArchivecount(rs.getLong(4));
                entityrcd.setReversecount(rs.getLong(5));
                entityrcd.setCreatetime(rs.getTimestamp(6));
                ret.add(entityrcd);
            }
            return ret;
        });
    }

    @Override
    public ArchiveEntityEntity loadArchiveEntity(long entityrcdId) {
        String condition = " fid = ? ";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(entityrcdId);
        List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition, paramList);
        // If several rows match, only the first row in result order is returned; no match gives
        // null.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public ArchiveEntityEntity loadArchiveEntity(String entityNumber, String archiveRoute) {
        String condition = " fentitynumber = ? and farchiveroute = ?";
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(entityNumber);
        paramList.add(archiveRoute);

        List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition, paramList);
        // A pair of entity number and route that has no row gives null. If duplicate rows exist,
        // only the first row is used.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<String> loadArchiveEntity(String entityNumber) {
        String condition = " fentitynumber = ?";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(entityNumber);

        List<ArchiveEntityEntity> ret = loadArchiveEntityList(condition, paramList);
        // This returns null rather than an empty list when the entity has no rows. Otherwise it
        // lists each row's route in result order, so rows for routes a and b yield [a, b].
        return ret.isEmpty() ? null : ret.stream().map(ArchiveEntityEntity::getArchiveRoute).collect(Collectors.toList());
    }

    @Override
    public boolean checkEntityExist(String entityNumber, String archiveRoute) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(*) from t_cbs_archi_entity ");
        sql.append(" where  fentitynumber = ? and farchiveroute = ? ");

        List<Object> paramList = new ArrayList<>(2);
        paramList.add(entityNumber);
        paramList.add(archiveRoute);
        // count(*) always yields one row. Any count above zero, duplicates included, gives true.
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
            if (rs.next()) {
                if (rs.getLong(1) > 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void insertEntity(String entityNumber, String archiveRoute, long archiveCount) {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into t_cbs_archi_entity(");
        sql.append(" fid,fentitynumber,farchiveroute,farchivecount,freversecount,fcreatetime ");
        sql.append(" ) values( ");
        sql.append(" ?,?,?,?,?,? ");
        sql.append(" ) ");

        // Values follow the column list. The id comes from ID.genLongId, the reverse count starts
        // at 0 and the creation time is the current time.
        Object[] obj = new Object[] {ID.genLongId(),entityNumber,archiveRoute,archiveCount,0L,new Date()};
        DB.execute(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true), obj);
    }

    @Override
    public void incArchiveCount(long fid, long incCount) {
        // The increment is computed in the UPDATE expression rather than read and rewritten in
        // Java, e.g. a stored 10 with incCount 5 becomes 15. A negative incCount lowers the count,
        // and an unknown fid updates nothing.
        String sql = "update t_cbs_archi_entity set farchivecount= farchivecount + ? where fid =? ";
        Object[] parmas = new Object[] {incCount, fid};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, parmas);
    }

    @Override
    public void incReverseCount(long fid, long incCount) {
        // The reverse count changes the same way as the archive count, by adding incCount in the
        // UPDATE itself for the row with this fid.
        String sql = "update t_cbs_archi_entity set freversecount= freversecount + ? where fid =? ";
        Object[] parmas = new Object[] {incCount, fid};
        sql = ArchiveUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, parmas);
    }
}
