/*
 * Reads archive configuration rows from t_cbs_archi_config. loadConfigList joins each config to
 * its plan in t_cbs_archi_plan through fgroupid to pick up the archive route and suffix, and can
 * append a caller-supplied SQL condition. loadConfig narrows that query to one id.
 * loadScheduleConfigList reads the enabled configs listed in a schedule's entries, without plan
 * columns, and fills in defaults for missing type codes.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.enums.ArchiveConfigConditionTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 归档配置
 */
public class ArchiveConfigRepositoryImpl implements ArchiveConfigRepository, ArchiveLogable {

    /**
     * Callers share this single instance.
     */
    public static final ArchiveConfigRepositoryImpl instance = new ArchiveConfigRepositoryImpl();

    /**
     * 按条件加载归档配置
     *
     * @param condition 条件
     * @return List<ArchiveConfigEntity>
     */
    @Override
    public List<ArchiveConfigEntity> loadConfigList(String condition) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" c.fid,c.fentitynumber,c.fcondition,p.farchiveroute,p.fsuffix,c.fconditiontype,c.farchiveplugin,c.fmovingtype ");
        sql.append(" from t_cbs_archi_config c,t_cbs_archi_plan p ");
        sql.append(" where c.fgroupid = p.fid ");
        // The condition text is appended verbatim, without bind parameters. Any values inside it
        // must already be escaped by the caller, as ArchiveConfigLoaderImpl.load does by doubling
        // quotes.
        if (condition != null) {
            sql.append(" and ").append(condition);
        }
        // Unlike the other statements in this class, this query is not passed through
        // ArchiveUtil.wrapSQL.
        return DB.query(DBRoute.base, sql.toString(), rs -> {
            List<ArchiveConfigEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ArchiveConfigEntity configEntity = new ArchiveConfigEntity();
                configEntity.setId(rs.getLong(1));
                configEntity.setEntitynumber(rs.getString(2));
                configEntity.setCondition(rs.getString(3));
                configEntity.setArchiveRoute(rs.getString(4));
                // ResultSet.getInt returns 0 when the plan's fsuffix is SQL NULL.
                configEntity.setSuffix(rs.getInt(5));
                // Type codes are converted by the enums' from methods as read, with no null
                // substitution, unlike loadScheduleConfigList.
                configEntity.setConditionType(ArchiveConfigConditionTypeEnum.from(rs.getString(6)));
                configEntity.setArchivePlugin(rs.getString(7));
                configEntity.setMovingType(ArchiveConfigMovingTypeEnum.from(rs.getString(8)));
                ret.add(configEntity);
            }
            return ret;
        });
    }

    @Override
    public ArchiveConfigEntity loadConfig(long configId) {
        // configId is a long, so the concatenated condition contains only digits, e.g. " c.fid =
        // 42".
        String condition = " c.fid = " + configId;
        List<ArchiveConfigEntity> ret = loadConfigList(condition);
        // When no row matches, this returns null rather than throwing; otherwise it returns the
        // first row.
        return ret.isEmpty() ? null : ret.get(0);
    }

    //获取调度方案下归档配置
    @Override
    public List<ArchiveConfigEntity> loadScheduleConfigList(long scheduleId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select a.fid as fconfigid, a.fentitynumber, a.fconditiontype,a.fmovingtype ");
        sql.append(" from t_cbs_archi_config a inner join t_cbs_archi_scheduleentry b on a.fid = b.fconfigid");
        // scheduleId and Boolean.TRUE bind to the two placeholders in that order, so only enabled
        // schedule entries are returned.
        sql.append(" where b.fid = ? and fenable=? ");
        return DB.query(DBRoute.base, ArchiveUtil.wrapSQL(sql.toString(), true, true),
                new Object[]{scheduleId, Boolean.TRUE}, rs -> {
                    List<ArchiveConfigEntity> list = new ArrayList<>(16);
                    while (rs.next()) {
                        ArchiveConfigEntity obj = new ArchiveConfigEntity();
                        obj.setId(rs.getLong(1));
                        obj.setEntitynumber(rs.getString(2));
                        // A null condition type becomes DEFAULT and a null moving type becomes
                        // ARCHIVE. Route, suffix, condition and plugin are left unset on these
                        // entities.
                        obj.setConditionType(null != rs.getString(3)
                                ? ArchiveConfigConditionTypeEnum.from(rs.getString(3)) : ArchiveConfigConditionTypeEnum.DEFAULT);
                        obj.setMovingType(null != rs.getString(4)
                                ? ArchiveConfigMovingTypeEnum.from(rs.getString(4)) : ArchiveConfigMovingTypeEnum.ARCHIVE);
                        list.add(obj);
                    }
                    return list;
                });
    }

}
