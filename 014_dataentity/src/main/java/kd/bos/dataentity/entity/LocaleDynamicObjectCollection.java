/*
 * Holds one row per language, each marked by the value of its LocaleId property, and stores
 * multilingual field values on those rows. Lookups scan the rows in order to match a locale id.
 * getOrCreateItemByLocaleId adds a row when none matches, while setValue with a blank value only
 * clears the field and creates no row. The ILocaleString overload syncs every language except
 * GLang through OrmUtils.sync, then calls removeEmpty. removeEmpty drops rows whose other fields
 * are all blank, using remove, so database rows are recorded as deletions.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

/**
 * 单据在运行时的多语言对象类，单据包含多语言属性时，进行多语言操作的容器。其中的元素表示一种语言的多语言数据
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 5222216356341046508L;
	/**
	 * Resolved from the row type's LocaleId property in the typed constructor or on the first add;
	 * the lookup and create methods need it.
	 */
	private IDataEntityProperty _localeIdProperty;

	private static String Key_LocaleId = "LocaleId";

	public LocaleDynamicObjectCollection() {

	}

	public LocaleDynamicObjectCollection(DynamicObjectType itemDt, Object parent) {
		super(itemDt, parent);
		_localeIdProperty = itemDt.getProperty(Key_LocaleId);
	}

	@kd.bos.script.annotations.KSMethod
	public void add(int index, DynamicObject item) {
		super.add(index, item);
		// An untyped collection only gets its type from the first row, so the property is resolved
		// here.
		if (_localeIdProperty == null) {
			_localeIdProperty = getDynamicObjectType().getProperty(Key_LocaleId);
		}
	}

	/**
	 * 集合区分语言的属性。用于标识语言的id列。
	 */
	public IDataEntityProperty getLocaleIdProperty() {
		return _localeIdProperty;
	}

	/**
	 * 根据语言id，获取编辑后的语言数据。若不存在，则新建一个这样的数据。
	 * 
	 * @param localeId
	 *            语言id。
	 */
	public DynamicObject getOrCreateItemByLocaleId(String localeId) {
		// First scans without a lock, then scans again while holding this before creating, so two
		// callers cannot both add a row for one language.
		RefObject<DynamicObject> row = new RefObject<>(null);
		if (findByLocaleId(localeId, row)) {
			return row.argvalue;
		} else {
			synchronized (this) {
				if (findByLocaleId(localeId, row)) {
					return row.argvalue;
				} else {
					row.argvalue = (DynamicObject) getDynamicObjectType().createInstance();
					_localeIdProperty.setValue(row.argvalue, localeId);
					add(row.argvalue);
					return row.argvalue;
				}
			}
		}
	}

	/**
	 * 查找对应localeId的那行数据。
	 * 
	 * @param localeId
	 *            语言id。如zh_CN 。
	 * @param obj
	 *            若找到，则obj返回这一行。
	 * @return 若找到存在的行，返回true。
	 */
	public boolean findByLocaleId(String localeId, RefObject<DynamicObject> obj) {
		// localeId must be non-null, and the first matching row wins; callers must check the
		// result because argvalue is written for every row tried.
		int count = size();
		for (int i = 0; i < count; i++) { // 遍历，在内存中找出对应的语言
			obj.argvalue = get(i);
			if (localeId.equals(this._localeIdProperty.getValueFast(obj.argvalue))) {
				return true;
			}
		}
		obj = null;
		return false;
	}

	/**
	 * 设置特定的多语言字段在多语言对象集合中的值。若为空，则清空该语言行上的值。
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 * @param localeId
	 *            语言id。
	 * @param newValue
	 *            设置的值。
	 */
	public void setValue(IDataEntityProperty inLocalProperty, String localeId, Object newValue) {
		// newValue is cast to String; a blank value with no row for that language changes nothing.
		if (StringUtils.isBlank((String) newValue)) {
			RefObject<DynamicObject> obj = new RefObject<>(null);
			if (findByLocaleId(localeId, obj)) {
				inLocalProperty.setValue(obj.argvalue, (Object) null);
			}
		} else {
			DynamicObject obj = getOrCreateItemByLocaleId(localeId);
			inLocalProperty.setValue(obj, newValue);
		}
	}

	/**
	 * 用多语言值同步设置集合中各语言行的字段值，并去除空行
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 * @param values
	 *            各语言的值。
	 */
	public void setValue(final DynamicProperty inLocalProperty, ILocaleString values) {
		// Entries match rows by locale id; create returns null for a blank value so no row is
		// made, and remove only resets the field, leaving the row for removeEmpty.
		IListSyncFunction<java.util.Map.Entry<String, String>, DynamicObject> syncFunction = new IListSyncFunction<java.util.Map.Entry<String, String>, DynamicObject>() {
			@Override
			public boolean equals(java.util.Map.Entry<String, String> s, DynamicObject t) {
				return s.getKey().equals(_localeIdProperty.getValueFast(t));
			}

			@Override
			public void update(java.util.Map.Entry<String, String> s, DynamicObject t) {
				inLocalProperty.setValue(t, s.getValue());
			}

			@Override
			public DynamicObject create(java.util.Map.Entry<String, String> s) {
				if (StringUtils.isBlank(s.getValue())) {
					return null;
				}
				DynamicObject row = (DynamicObject) getDynamicCollectionItemPropertyType().createInstance();
				_localeIdProperty.setValue(row, s.getKey());
				return row;
			}

			@Override
			public void add(List<DynamicObject> col, DynamicObject item) {
				col.add(item);
			}

			@Override
			public void remove(List<DynamicObject> col, DynamicObject t, int index) {
				inLocalProperty.resetDTValue(t);
			}
		};
		// The GLang entry is not a language row, so it is left out of the sync.
		List<java.util.Map.Entry<String, String>> entrys = new ArrayList<>(values.size());
		for (java.util.Map.Entry<String, String> entry : values.entrySet()) {
			if (ILocaleString.GLang.equals(entry.getKey())) {
				continue;
			}
			entrys.add(entry);
		}
		OrmUtils.sync(entrys, this, syncFunction, true);
		removeEmpty();
	}

	/**
	 * 将所有多语言对象集合中的特定多语言字段值清为空。只去除，不删除行。
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 */
	public void clearValue(IDataEntityProperty inLocalProperty) {
		// Only the field is cleared; rows stay even if they become empty.
		for (int i = size() - 1; i >= 0; i--) {
			DynamicObject obj = get(i);
			inLocalProperty.setValue(obj, (Object) null);
		}
	}

	/**
	 * 如果行的值都为空，则移除掉这一行。
	 * 
	 * @param obj
	 *            行数据
	 * @return 如果为空，删除并返回true。
	 */
	public boolean removeIfEmpty(DynamicObject obj) {
		// Without a primary key, the locale id ordinal serves as the key index. E.g. a row with
		// LocaleId en_US and all other fields blank is removed, but one with name "Box" is kept.
		if (obj == null) {
			throw new IllegalArgumentException("obj");
		}
		DynamicObjectType dt = getDynamicCollectionItemPropertyType();
		int pkIndex = _localeIdProperty.getOrdinal();
		if (dt.getPrimaryKey() != null)
			pkIndex = dt.getPrimaryKey().getOrdinal();
		int localeIdIndex = _localeIdProperty.getOrdinal();

		for (IDataEntityProperty property : dt.getProperties()) {
			if ((property.getOrdinal() != pkIndex) && (property.getOrdinal() != localeIdIndex) && (!StringUtils.isBlank((String) property.getValueFast(obj))))
				return false;
		}
		return remove(obj);
	}

	/**
	 * 去除空行，即所有属性值为空的行都删掉，注意，没有与本表数据库对应的数据行也一并删除。
	 */
	public void removeEmpty() {
		// Goes backwards so that removing a row does not shift rows not yet visited.
		for (int i = size() - 1; i >= 0; i--) {
			DynamicObject obj = get(i);
			removeIfEmpty(obj);
		}
	}

	/**
	 * 获取在对应语言环境下的值。
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 * @param localeId
	 *            需要获取的语言值。
	 */
	public Object getValue(IDataEntityProperty inLocalProperty, String localeId) {
		// Returns null both when there is no row for the language and when the field is null.
		RefObject<DynamicObject> refobj = new RefObject<>(null);
		if (findByLocaleId(localeId, refobj)) {
			return inLocalProperty.getValueFast(refobj.argvalue);
		}
		return null;
	}

	/**
	 * 获取当前语言环境下的值
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 */
	public Object getCurrentLocaleValue(IDataEntityProperty inLocalProperty) {
		String localeId = Lang.get().toString();
		return getValue(inLocalProperty, localeId);
	}

	/**
	 * 设置当前语言环境下的值
	 * 
	 * @param inLocalProperty
	 *            多语言字段所在属性。
	 * @param newValue
	 *            需要设入的值。
	 */
	public void setCurrentLocaleValue(IDataEntityProperty inLocalProperty, Object newValue) {
		String localeId = Lang.get().toString();
		setValue(inLocalProperty, localeId, newValue);
	}

	/**
	 * Wraps the collection and one multilingual property in an OrmLocaleValue.
	 */
	public static Object createLocaleValue(LocaleDynamicObjectCollection col, DynamicSimpleProperty inLocaleProperty) {
		return new OrmLocaleValue(col, inLocaleProperty);
	}

}
