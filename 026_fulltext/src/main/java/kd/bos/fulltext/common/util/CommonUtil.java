/*
 * Helpers shared by the full-text code. They build index name prefixes and settings from region
 * configuration, add language and pinyin suffixes to field names, build document ids, join
 * strings, check brackets and read a few settings.
 */
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;

/**
 * 业务通用类
 *
 */
public class CommonUtil {
	
	/**
	 * 获取索引名称前缀
	 * @return 
	 */	
	public static String getIndexNamePrefix(String region) {
		// Combines the region's index setting with the request's tenant and account ids.
		// Underscores are removed from the account id only, and the result is lowercased: index
		// "kd", tenant "T1" and account "acc_01" give "kd_t1_acc01". An empty account id throws.
		String index = ElasticSearchFactory.getServerConfig(region).get(ConstantKeys.SERVER_INDEX);
		String accountId=RequestContext.get().getAccountId();
		String tennatString=RequestContext.get().getTenantId();
		if(StringUtils.isEmpty(accountId)) {
			throw new KDException(BosErrorCode.fulltextException, new Object[] { "getAccountIdtr error:"+accountId});
		}
		else {
			if(StringUtils.isEmpty(tennatString)) {
				return (index+"_"+accountId.replace("_", "")).toLowerCase();
			}
			else {
				return (index+"_"+tennatString+"_"+accountId.replace("_", "")).toLowerCase();
			}
		}

	}
	
	public static Map<String, Integer> getIndexSettings(String region) {
		Map<String, Integer> result = new HashMap<>(3);
		Map<String, String> configMap = ElasticSearchFactory.getServerConfig(region);
		// Integer.valueOf throws NumberFormatException if a key is missing or its value is not
		// numeric.
		result.put("index.mapping.total_fields.limit", Integer.valueOf(configMap.get("totalfields")));
		result.put("number_of_replicas", Integer.valueOf(configMap.get("replicasnumber")));
		result.put("number_of_shards", Integer.valueOf(configMap.get("shardsnumber")));
		return result;
	}

	public static String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

	public static String getIdByEntityNamePkId(String entityName, Object pkId) {
		// Joins the two with no separator, so "bd_x" and 12 give "bd_x12", and a null pkId becomes
		// "null".
		return entityName + String.valueOf(pkId);
	}

	public static String getLangPN(String propertyName, Lang lang) {
		String result="";
		// A null lang leaves the name unchanged; otherwise an underscore and the lowercased
		// language text follow it.
		if(lang==null) {
			result=propertyName;
		}
		else {
			result=propertyName+"_"+lang.toString().toLowerCase();	
		}
		return result;
	}

	
	public static boolean containsUppercase(String str) {
	       // Checks ASCII A to Z only, so uppercase letters outside that range are not found.
	       Pattern p = Pattern.compile("[A-Z]");
	       return p.matcher(str).find();
	    }	

	public static String getPinyinPN(String propertyName) {
		return  new StringBuilder().append(
				propertyName).append("_")
				.append(ConstantKeys.PINYIN_FIELD_SUFFIX).toString();
	}	
	
	public static int getMaxMatchSize() {
		String sizeStr = System.getProperty(ConstantKeys.MAX_MATCH_SIZE_STR,ConstantKeys.DEFULT_MAX_MATCH_SIZE);
		// Reads fulltext.maxmatchsize with a default of 1000; a value that is not numeric throws
		// NumberFormatException.
		return Integer.parseInt(sizeStr);
	}
	
	/**
	 * @return 获取id
	 */
	public static long getLongId(String coreName) {
		return DB.genLongId(coreName);
	}

	/**
	 * 用分隔符拼接
	 * 
	 * @param strs
	 * @param joinStr
	 * @return
	 */
	public static String joinStr(String[] strs, String joinStr) {

		// Null input gives null, an empty array gives "", and {"a","b"} joined with "," gives
		// "a,b".
		if (strs == null) {
			return null;
		}
		StringBuilder strSb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				strSb.append(joinStr);
			}
			strSb.append(strs[i]);
		}
		return strSb.toString();
	}
	
	/**
	 * 检测文本的左右括号是否匹配
	 * @param exp
	 * @return
	 */
	public static boolean bracketMatch (String exp){
		// An empty string counts as unmatched, while text with no brackets, such as "abc", counts
		// as matched.
		if (exp.length()==0) {
			return false;
		}
		
        Stack<Character> stack = new Stack<>();
        int i = 0;
        while (i < exp.length()) {
            char ch = exp.charAt(i);
            switch (ch) {
                case '(':
                    stack.push(ch);
                    break;
                case ')':
                    // A closing bracket with nothing open, as in ")(", fails at once; otherwise
                    // every opened bracket must be closed by the end.
                    if (!stack.empty()) {
                        stack.pop();
                    } else {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            i++;
        }
     
        return (stack.empty());
    }
	
	public static boolean isArray(Object obj) {
		if (null==obj) {
			return false;
		}
		return obj.getClass().isArray();
	}
	public static Map<String, String> getServerConfig(String region) {
		return ElasticSearchFactory.getServerConfig(region);
	}
}
