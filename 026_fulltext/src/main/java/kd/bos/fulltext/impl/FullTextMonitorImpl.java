/*
 * Reports the monitor state and document counts of fulltext indexes for one region, whose storage
 * and index names are set up by init in the constructor. entityNamesMonitor splits entity names
 * into batches for setEntityNameMonitor, which reads monitor records through monitorDao and turns
 * each into a MonitorValue with packageMV. getMonitorValue does the same for a single property
 * and, when asked, its pinyin field; getCount counts data-index documents per entity.
 * entityNamesMonitor, getCount and getMonitorValue log start and elapsed time only when
 * enableOptLogOut is set, and log any failure before rethrowing it as a KDException.
 */
package kd.bos.fulltext.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.FullTextMonitor;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.MonitorValue;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.monitor.FtMonitorMeta;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class FullTextMonitorImpl extends FullTextImplBase implements FullTextMonitor {
    private static Log log = LogFactory.getLog(FullTextMonitorImpl.class);

    public FullTextMonitorImpl(String region) {
        this.init(region);
    }
    
	@Override
	public Map<String, List<MonitorValue>> entityNamesMonitor(String... entityNames) {
		// ts stays 0 when logging is off; the finally block reads it only when logging is on.
		long ts = 0L;
		String opt = "entityNamesMonitor";
        if(enableOptLogOut){
        	 ts = this.optLogOut(opt, entityNames);
        }
		try {
            // 具体的元数据类型，是否已创建
            Map<String, List<MonitorValue>> result = new HashMap<>();
            // A null or empty argument yields an empty map without any query.
            if (entityNames == null || entityNames.length <= 0) {
                return result;
            }
            // 分批查询监控数据
            int flag = 0;
			List<String> tempList = new ArrayList<>(8);
            // flag is raised before the check, so the first batch flushed holds 199 names and
            // later ones hold 200; for 450 names the calls receive 199, 200 and 51 names.
            for (String entityName : entityNames) {
                ++flag;
                if (flag >= 200) {
                	setEntityNameMonitor(tempList, result);
                    flag = 0;
                    tempList.clear();
                }
                tempList.add(entityName);
            }
            if (!tempList.isEmpty()) {
            	setEntityNameMonitor(tempList, result);
            }
            return result;
		} catch (Exception e) {
			// 都需要记录日志
            log.error(LOG_PREFIX + CommonUtil.getStackTrace(e));
            throw new KDException(e, BosErrorCode.fulltextException, "fulltext entityNamesMonitor error:" + e.getMessage());
        } finally {
			if (enableOptLogOut) {
                this.optEndLog(opt, ts);
            }
        }
	}

	/**
	 * Runs one monitor query per batch. Each name gets a new list in result, replacing any earlier
	 * entry, so a name repeated in the batch ends with a single set of values.
	 */
	public void setEntityNameMonitor(List<String> tempList, Map<String, List<MonitorValue>> result) {
		Map<String, List<FtMonitorMeta>> metasByEntityName = monitorDao.queryByEntityNames(tempList.toArray(new String[]{}));
		for (String entityName : tempList.toArray(new String[]{})) {
			result.put(entityName, new ArrayList<>());
			List<FtMonitorMeta> upMetas = metasByEntityName.get(entityName);
			for (FtMonitorMeta meta : upMetas) {
				List<MonitorValue> mvList = new ArrayList<MonitorValue>();
				String propertyName = meta.getFpropertyName();
				String fieldName;
				String langStr = meta.getFlang();
				// The field name is the property name with an underscore and the language appended
				// when a language is stored: name with language X gives name_X. Otherwise it is
				// the bare property name.
				if (!StringUtils.isEmpty(langStr)) {
					fieldName = propertyName + "_" + langStr;
				} else {
					fieldName = propertyName;
				}
				mvList.add(packageMV(meta, fieldName));
				result.get(entityName).addAll(mvList);
			}
		}
	}
    @Override
    public Map<String, Integer> getCount(String... ftNames) {
        long ts = 0L;
        String opt = "getCount";
        if (enableOptLogOut) {
            ts = this.optLogOut(opt, ftNames);
        }
        try {
        	Map<String, Integer> result = new HashMap<>(8);
        	// Each entity name is counted separately against the data index with an entityname
        	// equality filter; a repeated name overwrites its own count.
        	for(String entityName:ftNames) {
        		FilterField entityNameFF = new FilterField("entityname", FTCompare.EQ.toString(), entityName);
        		result.put(entityName, storage.getCount(dataIndexName,DATA_TYPE_NAME, entityNameFF));
        	}
            return result;
        } catch (Exception ex) {
            log.error(LOG_PREFIX + CommonUtil.getStackTrace(ex));
            throw new KDException(ex, BosErrorCode.fulltextException, "fulltextMonitor getCount error:" + ex.getMessage());
        } finally {
            if (enableOptLogOut) {
                this.optEndLog(opt, ts);
            }
        }
    }

    @Override
    public List<MonitorValue> getMonitorValue(String entityName, MatchProperty mp) {
        long ts = 0;
        String opt = entityName + ":getMonitorValue";
        if (enableOptLogOut) {
            ts = this.optLogOut(opt, new Object[] { mp });
        }
        try {
            List<MonitorValue> mvList = new ArrayList<MonitorValue>();
            // The property name is lower-cased before the lookup, and a null language becomes an
            // empty language string for the query.
            String pn = mp.getPropertyName().toLowerCase();
            Lang lang = mp.getLang();
            boolean withPinyin = mp.isWithPinyin();
            String langStr = "";
            if (lang != null) {
            	langStr = lang.toString();
            }
            
            // 1.相关元数据判断
            FtMonitorMeta meta = new FtMonitorMeta();           
            List<FtMonitorMeta> metaList = monitorDao.queryByEPL(entityName, pn, langStr);
            // Only the first matching record is used. With none, a blank meta is packaged, so one
            // value carrying the field name but no times or status is still returned.
            if (!metaList.isEmpty()) {
				meta = metaList.get(0);
			}
            String fieldName = CommonUtil.getLangPN(pn, lang);
            mvList.add(packageMV(meta, fieldName));

            // 拼音字段监测判断
            if (withPinyin) {
                FtMonitorMeta pinyinMeta = new FtMonitorMeta();
                List<FtMonitorMeta> pinyinList = monitorDao.queryByEPL(entityName, pn, "py");
                if (!pinyinList.isEmpty()) {
                	pinyinMeta = pinyinList.get(0);
                }
                fieldName = CommonUtil.getPinyinPN(pn);
                mvList.add(packageMV(pinyinMeta, fieldName));
            }
            return mvList;
        } catch (Exception ex) {
            log.error(LOG_PREFIX + CommonUtil.getStackTrace(ex));
            throw new KDException(ex, BosErrorCode.fulltextException, "fulltextMonitor getMonitorValue error:" + ex.getMessage());
        } finally {
            if (enableOptLogOut) {
                this.optEndLog(opt, ts);
            }
        }
    }

    /**
     * Time strings are parsed with Timestamp.valueOf, which requires the JDBC yyyy-mm-dd
     * hh:mm:ss[.f] form and throws IllegalArgumentException otherwise. Empty times and a null
     * status leave those values unset, and propertyName is taken from fieldName, not from the
     * record.
     */
    private MonitorValue packageMV(FtMonitorMeta meta, String fieldName) {
        MonitorValue mv = new MonitorValue();
		String beginTimeStr = meta.getFbeginTime();
        String endTimeStr = meta.getFendTime();
        if (!StringUtils.isEmpty(beginTimeStr)) {
            java.sql.Timestamp beginTime = Timestamp.valueOf(beginTimeStr);
            mv.setBeginTime(beginTime);
        }
        if (!StringUtils.isEmpty(endTimeStr)) {
            java.sql.Timestamp endTime = Timestamp.valueOf(endTimeStr);
            mv.setEndTime(endTime);
        }
        if (meta.getFstatus() != null) {
            FTStatuEnum status = FTStatuEnum.getValueOf(meta.getFstatus());
            mv.setStatus(status);
        }
        mv.setInitLog(meta.getFinitLog());
        mv.setDataType(meta.getFdataType());
        mv.setEntityName(meta.getEntityName());
        mv.setPropertyName(fieldName);
        return mv;
    }

}
