/*
 * Layers two option sets: reads consult the current option first and fall back to the base. Every
 * write, removal and merge goes only to the current option, so no method here changes the base.
 * getVariables builds a fresh case-insensitive map in which current values win over base values.
 * Copying is not supported and throws.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.exception.ORMBusinessException;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 合并后的操作额外选项
 * 
 */
public final class MergedOperateOption extends OperateOption implements Serializable {
	private static final long serialVersionUID = -1133347187323956646L;

	private final OperateOption _currentOption;
	private final OperateOption _baseOption;

	public MergedOperateOption(OperateOption currentOption, OperateOption baseOption) {
		this._currentOption = currentOption;
		this._baseOption = baseOption;
	}

	/**
	 * 返回当前对象的复制对象
	 * @return 复制后的对象
	 */
	@Override
	public OperateOption copy() {
		throw new ORMBusinessException("??????", ResManager.loadKDString("当前对象不支持Copy操作", "OperateOption_2", "bos-dataentity"));
	}

	/**
	 * 将other值合并到当前对象（不覆盖）
	 * @param other 要合并的对象
	 */
	@Override
	public OperateOption mergeValue(OperateOption other) {
		Map<String, String> otherVariables = other.getVariables();
		for (Map.Entry<String, String> item : otherVariables.entrySet()) {
			// Uses the merged containsVariable, so a key present only in the base also blocks the
			// copy. For example, with base a=1 and other a=2, b=3, only b is written to the
			// current option.
			if (!this.containsVariable(item.getKey())) {
				this._currentOption.setVariableValue(item.getKey(), item.getValue());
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
		Map<String, String> currentVariables = this._currentOption.getVariables();
		Map<String, String> baseVariables = this._baseOption.getVariables();
		// Starts from the current values so that base entries are added only for keys missing
		// there, ignoring case.
		Map<String, String> allVariables = new CaseInsensitiveMap(currentVariables);
		for (Map.Entry<String, String> item : baseVariables.entrySet()) {
			if (!allVariables.containsKey(item.getKey())) {
				allVariables.put(item.getKey(), item.getValue());
			}
		}
		return allVariables;
	}

	/**
	 * 获取变量的值，获取失败返回null
	 * @param name 变量名
	 * @param result 返回的结果
	 * @return 是否获取成功
	 */
	@Override
	public boolean tryGetVariableValue(String name, RefObject<String> result) {
		//先从自身取，再从基准对象中取
		if (!this._currentOption.tryGetVariableValue(name, result)) {
			// The same result holder is passed on, so a base hit fills it, and a miss in both
			// options returns false.
			return this._baseOption.tryGetVariableValue(name, result);
		}
		return true;
	}

	/**
	 * 是否存在指定变量
	 * @param name 变量名
	 * @return 是否存在
	 */
	@Override
	public boolean containsVariable(String name) {
		return this._currentOption.containsVariable(name)
				|| this._baseOption.containsVariable(name);
	}

	/**
	 * 设置变量的值
	 * @param name 变量名
	 * @param value 变量值
	 */
	@Override
	public void setVariableValue(String name, String value) {
		this._currentOption.setVariableValue(name, value);
	}

	/**
	 * 移除变量
	 * @param name 变量名
	 * @return 是否成功
	 */
	@Override
	public boolean removeVariable(String name) {
		// Removes only from the current option, so a key also held by the base stays visible
		// afterwards through the fallback.
		return this._currentOption.removeVariable(name);
	}
}
