/*
 * Holds one search result: its entity name, its primary key and a map of field values. Values are
 * read by field name without regard to case, and the name can carry a language suffix.
 */
package kd.bos.fulltext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.lang.Lang;

/**
 * 实体记录
 * 
 *
 */
public class FTRowData {
	private Map<String, Object> dataMap = new HashMap<String, Object>();
	private String entityName;
	private String pkId;

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	/**
	 * 行数据keys
	 * 
	 * @return
	 */
	public Set<String> rowDataKeys() {
		return dataMap.keySet();
	}

	/**
	 * 获取单元格数值
	 * 
	 * @param key
	 *            字段名写死，不区分大小写，多语言请附加下划线+语言
	 * @return
	 */
	public Object get(String key) {
		// Only the key is lowercased, so the map must store lowercase keys; a stored key with
		// uppercase letters is never found.
		return dataMap.get(key.toLowerCase());
	}

	/**
	 * 获取单元格数值
	 * 
	 * @param key
	 *            字段名称
	 * @return
	 */
	public Object getCurrentLang(String key) {
		// Looks up the key plus "_" plus the text of Lang.get(), which get then lowercases, so
		// "Name" becomes "name_" followed by that language text.
		return get(key + "_" + Lang.get().toString());
	}

	/**
	 * 获取lang路径下的值
	 * 
	 * @param key
	 *            不区分大小写
	 * @param lang
	 * @return
	 */
	public Object getLang(String key, Lang lang) {
		return get(key + "_" + lang.toString());
	}

	public String getEntityName() {
		return entityName;
	}

	public String getPkId() {
		return pkId;
	}

	@Override
	public String toString() {
		return entityName + ':' + pkId;
	}

}
