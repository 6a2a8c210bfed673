/*
 * A list of database metadata items that can also be searched by name, ignoring case, and that
 * remembers where the last name match was found so it can try that position first.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.OrmException;

public class DbMetadataCollection<T extends DbMetadataBase> extends ArrayList<T>
{
	private static final long serialVersionUID = 1588154348774619272L;

		/**
		 * Throws instead of returning null when no item has the name.
		 */
		public final T getItem(String name)
		{
			T value = null;
			RefObject<T> tempRef_value = new RefObject<T>(value);
			boolean tempVar = TryGetValue(name, tempRef_value);
			value = tempRef_value.argvalue;
			if (tempVar)
			{
				return value;
			}
			throw new OrmException("DbMetadataCollection.getItem", "KeyNotFoundException");
		}
		private int _lastIndex = -1;
	
		public final boolean TryGetValue(String name, RefObject<T> value)
		{
			// A null name gives false without a search, since get(String) lowercases it.
			if (name != null)
			{
				value.argvalue = this.get(name);
			}
			else
			{
				value.argvalue = null;
			}
			return value.argvalue != null;
		}
		
		// 按名称查找（不区分大小写），优先检查上次命中的位置
		public T get( String name)
		{
			name = name.toLowerCase();
			T ret = null;
			// The cached index is range-checked because the list may have shrunk since the last
			// hit; get with an int is ArrayList's own method.
			if (_lastIndex >= 0 && _lastIndex < this.size())
			{
				ret = this.get(_lastIndex);
				if (ret.getName().toLowerCase().equals(name))
				{
					return ret;
				}
			}

			for (int i = 0; i < this.size(); i++)
			{
				ret = this.get(i);
				if (ret.getName().toLowerCase().equals(name))
				{
					_lastIndex = i;
					return ret;
				}
			}
			return null;
		}
}
