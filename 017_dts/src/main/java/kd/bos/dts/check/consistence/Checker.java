/*
 * Compares an entity's records in the source, read through ORM, with a destination reached through
 * the ConsistenceChecker that the rule selects. check first compares total counts. It then streams
 * source primary keys in batches of 1000 and stops at the first batch that has keys missing from
 * the destination. checkAndRepair streams the same keys, sends the keys missing from the
 * destination to Retry, and then sends destination keys that are absent from the source. Results
 * are maps with a "status" ("1" consistent or done, "0" mismatch, "-1" error) and a "msg".
 */
package kd.bos.dts.check.consistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.BosRes;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.retry.Retry;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DestinationTransRule;

public class Checker {
	private static final String STATUS = "status";
	
    /**
     * 核对源和目标之间的数据一致性, 1.核对顺序, 先总数一致性,
     * 2.再判断源数据和目标数据, 是不是都存在
     * 
     * @param ruleConfig
     * @return 返回Map结果
     */
    public static Map<String, String> check(DestinationRuleConfig ruleConfig) {
    	
    	// Only the "status" and "msg" keys are ever put here.
    	Map<String, String> retMap = new HashMap<String, String>(2);
    	
		String entityNumber = ruleConfig.getEntityNumber();
		
		DestinationTransRule transRule = ruleConfig.getRule();
		
		try {
			// 源总数
			ORM orm = ORM.create();
	        long sourceCount = orm.count(entityNumber, entityNumber, null);

	        // 目标/差异总数
	        ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
	        // The result is the source count minus the destination count, so a source of 120 and a
	        // destination of 115 gives 5. The message then shows 120 and 115, because the
	        // destination count is rebuilt as sourceCount - diffCount.
	        long diffCount = cc.getDiffCount(sourceCount, entityNumber);
	        
	        if (diffCount != 0) {
	        	retMap.put(STATUS, "0");
	        	retMap.put("msg", BosRes.get("bos-dts", "Checker_0", "数据不一致,源数据数量:{0},目标数据数量:{1},是否修复?", new Object[] { sourceCount, sourceCount - diffCount }));
	            return retMap;
	        }

	        // 数目一致的话, 再对比源记录和目标记录的id是否都能匹配的上,因为总数一致并不能确定源和目标就一定是同一批数据
	        String pkName = DtsUtils.getEntityPKName(entityNumber);
	        Set<Object> ids = new HashSet<>();
	        // The type of the first key is handed to the checker so that destination keys can be
	        // parsed into the same Java type. If the source has no rows, it stays null, ids stays
	        // empty and no key lookup runs.
	        Class<?> idType = null;
	        
	        try (DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, null, null)){
	            while (ds.hasNext()) {
	                Row r = ds.next();
	                if (idType == null) {
	                	Object o = r.get(pkName);
	                	idType = o.getClass();
	                    ids.add(o);
	                } else {
	                    ids.add(r.get(pkName));
	                }
	                
	                // The set is cleared after each clean batch, which bounds memory to 1000 keys.
	                if (ids.size() == 1000) {
	                	Set compare = cc.checkPksExists(entityNumber, ids, idType);
	                	if (!compare.isEmpty()) {
	                		retMap.put(STATUS, "0");
	                		retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:") + compare);
	                        return retMap;
	                	}
	                	ids.clear();
	                }
	            }
	        }
	        
	        // Lookup for the final partial batch of fewer than 1000 keys.
	        if (ids.size() > 0) {
	        	Set compare = cc.checkPksExists(entityNumber, ids, idType);
	        	if (!compare.isEmpty()) {
	        		retMap.put(STATUS, "0");
	        		retMap.put("msg", BosRes.get("bos-dts", "Checker_1", "数据不一致,这些记录在目标地址不存在，是否修复:") + compare);
	        		return retMap;
	        	}
	        }
	        
	        // Reached only when the counts match and every source key was found in the
	        // destination.
	        retMap.put(STATUS, "1");
	        retMap.put("msg", BosRes.get("bos-dts", "Checker_2", "源数据与目标数据一致,数量: ") + sourceCount);
	         
	    } catch (Exception e) {
	    	// Any exception from ORM, the factory or the checker becomes status "-1", with the
	    	// exception's message as msg.
	    	retMap.put(STATUS, "-1");
	    	retMap.put("msg", e.getMessage());
		} 
	    
        return retMap;
    }
    
    /**
     * 转换从es中读取的id
     * @param string id
     * @return 转换的id
     */
	public static String parseIdStringInES(String string) {
		return string;
	}
	
	
	/**
	 * Returns status, msg and repairIds, where repairIds lists the source keys that were sent to
	 * Retry because the destination lacked them.
	 */
	public static Map<String, Object> checkAndRepair(DestinationRuleConfig ruleConfig) {
		String entityNumber = ruleConfig.getEntityNumber();
		DestinationTransRule transRule = ruleConfig.getRule();
		Map<String, Object> returnMap = new HashMap<String, Object>();
        ORM orm = ORM.create();
        String pkName = DtsUtils.getEntityPKName(entityNumber);
        ConsistenceChecker cc = ConsistenceCheckerFactory.getChecker(transRule);
        Set<Object> ids = new HashSet<Object>();
        // retryIds holds keys waiting for Retry, repairedIds holds keys already sent, and
        // allSourceIds collects every source key for the later reverse check.
        List<Object> retryIds = new ArrayList<>();
        List<Object> repairedIds = new ArrayList<>();
        Set<Object> allSourceIds = new HashSet<>();
        int batchSize = 1000;
        Class<?> idType = null;
        try (DataSet ds = orm.queryDataSet(entityNumber, entityNumber, pkName, null, null)) {
            while (ds.hasNext()) {
                Row r = ds.next();
                if (idType == null) {
                    Object o = r.get(pkName);
                    idType = o.getClass();
                    ids.add(o);
                } else {
                    ids.add(r.get(pkName));
                }

                // A batch is flushed once the set reaches batchSize.
                if (ids.size() >= batchSize) {
                    retryIds.addAll(cc.checkPksExists(entityNumber, ids, idType));
                    allSourceIds.addAll(ids);
                    ids.clear();
                    // Retry runs mid-stream only once pending keys exceed batchSize, for example
                    // 1001 missing keys. Smaller amounts wait for the flush after the loop.
                    if (retryIds.size() > batchSize) {
                        Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
                        repairedIds.addAll(retryIds);
                        retryIds.clear();
                    }
                }
            }

            if (ids.size() > 0) {
                retryIds.addAll(cc.checkPksExists(entityNumber, ids, idType));
                allSourceIds.addAll(ids);
            }

            // Sends whatever missing keys are still pending after the stream ends.
            if (retryIds.size() > 0) {
                Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);
                repairedIds.addAll(retryIds);
                retryIds.clear();
            }
        } catch (Exception e) {
        	// On failure the map has no repairIds, and keys already passed to Retry are not
        	// reported.
        	returnMap.put("status", "-1");
	    	returnMap.put("msg", e.getMessage());
	    	return returnMap;
        }
        // A null idType means the source had no rows, so the reverse check is skipped.
        if (idType != null) {
            retryIds.addAll(cc.checkPksNotIn(entityNumber, allSourceIds, idType));
        }
        // Destination-only keys are passed to Retry here but are not added to repairedIds, so the
        // msg count covers only keys that were missing from the destination.
        Retry.get().retry(ruleConfig.getRule(), entityNumber, retryIds);

        returnMap.put("status", "1");
        returnMap.put("msg", repairedIds.size() > 0 ? " have repaired " + repairedIds.size() : "not need to repair");
        returnMap.put("repairIds", repairedIds);
        return returnMap;
	}
	
	
}
