/*
 * Stores option variables in one case-insensitive map, so keys that differ only in letter case
 * name the same variable. Reads and removals treat blank names as absent, while setting a blank
 * name throws.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 操作额外选项私有实现类
 * 
 */
public final class OperateOptionPrivate extends OperateOption implements Serializable {
	private static final long serialVersionUID = 5558050844530843356L;

	private Map<String, String> dict;

	public OperateOptionPrivate() {
		this.dict = new CaseInsensitiveMap();
	}

	/**
	 * 返回当前对象的复制对象
	 * @return 复制后的对象
	 */
	@Override
	public OperateOption copy() {
		OperateOptionPrivate option = new OperateOptionPrivate();
		// The copy gets its own map, so later changes to either option do not affect the other.
		option.dict.putAll(this.dict);
		return option;
	}

	/**
	 * 将other值合并到当前对象（不覆盖）
	 * @param other 要合并的对象
	 */
	@Override
	public OperateOption mergeValue(OperateOption other) {
		Map<String, String> otherVariables = other.getVariables();
		for (Map.Entry<String, String> item : otherVariables.entrySet()) {
			// Existing keys win regardless of case. For example, holding Foo=1 and merging foo=2,
			// bar=3 adds only bar.
			if (!this.dict.containsKey(item.getKey())) {
				this.dict.put(item.getKey(), item.getValue());
			}
		}
		return this;
	}
	
	/**
	 * 返回所有的键值对
	 * @return 所有的键值对（大小写不敏感）
	 */
	@Override
	public Map<String, String> getVariables() {
		// Returns a new map on each call, so callers can modify it without touching this option.
		return new CaseInsensitiveMap(this.dict);
	}

	/**
	 * 获取变量的值，获取失败返回null
	 * @param name 变量名
	 * @param result 返回的结果
	 * @return 是否获取成功
	 */
	@Override
	public boolean tryGetVariableValue(String name, RefObject<String> result) {
		if (StringUtils.isBlank(name)) {
			return false;
		}
		// Checking containsKey before get separates a stored null value from a missing key; a
		// stored null still returns true.
		if (this.dict.containsKey(name)) {
			String value = this.dict.get(name);
			result.setValue(value);
			return true;
		}
		return false;
	}

	/**
	 * 是否存在指定变量
	 * @param name 变量名
	 * @return 是否存在
	 */
	@Override
	public boolean containsVariable(String name) {
		return this.dict.containsKey(name);
	}

	/**
	 * 设置变量的值
	 * @param name 变量名
	 * @param value 变量值
	 */
	@Override
	public void setVariableValue(String name, String value) {
		if (StringUtils.isBlank(name)) {
			throw new ORMArgInvalidException("??????", ResManager.loadKDString("设置额外选项OperateOption的变量失败，变量名不能为空！", "OperateOption_1", "bos-dataentity"));
		}
		this.dict.put(name, value);
	}

	/**
	* 移除变量
	* @param name 变量名
	* @return 是否成功
	*/
	@Override
	public boolean removeVariable(String name) {
		if (StringUtils.isBlank(name) || !this.dict.containsKey(name)) {
			return false;
		}
		this.dict.remove(name);
		return true;
	}
}
