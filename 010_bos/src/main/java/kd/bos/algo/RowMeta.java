/*
 * Describes the columns of a row: each position holds a Field, and the class keeps three lookup
 * maps from string to position (exact alias, field name, upper-cased alias) built once in the
 * constructor. Name lookups try these maps in that order and record any hit under the exact string
 * asked for, so the alias map also grows during reads. Positional accessors read straight from the
 * field array, while toMap and getFieldNames work by alias rather than name.
 */
package kd.bos.algo;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.StringIntMap;

/** RowMeta元数据描述。
 * 行元数据，描述一行数据的结构信息。
 * 
 * <pre>包含如下信息：
 * <li> 字段名称
 * <li> 字段数据类型
 * </pre>
 */
public final class RowMeta implements Serializable {

	private static final long serialVersionUID = -3482884151225986183L;
	
	private final Field[] fields;
	private final StringIntMap nameIndexes;
	private final StringIntMap aliasIndexes;
	private final StringIntMap ignoreAliasIndexes;
	private int[] dataTypeOrdinals;
	private boolean[] nullables;
	
	
	public RowMeta(String[] fieldNames, DataType[] dataTypes) {
		this(createFields(fieldNames, dataTypes));
	}
	

	/**
	 * Pairs names with types by position, so both arrays must be the same length; for example 3
	 * names with 2 types fails the check with IllegalArgumentException before any Field is built.
	 */
	private static Field[] createFields(String[] fieldNames, DataType[] dataTypes) {
		Preconditions.checkArgument(fieldNames.length == dataTypes.length, 
				"fieldNames length must equals to dataTypes, but %d <> %d.", fieldNames.length, dataTypes.length);
		Field[] fields = new Field[fieldNames.length];
		for(int i=0; i<fieldNames.length; i++) {
			fields[i] = new Field(fieldNames[i], dataTypes[i]);
		}
		return fields;
	}


	public RowMeta(Field ...fields) {
		// The array is kept as given, not copied, and getFields() hands back this same array, so
		// changes by a caller show through here.
		this.fields = fields;
		this.nameIndexes = new StringIntMap(fields.length);
		this.aliasIndexes = new StringIntMap(fields.length);
		this.ignoreAliasIndexes = new StringIntMap(fields.length);
		this.nullables = new boolean[fields.length];
		for(int i=0; i<fields.length; i++) {
			Field field = fields[i];
			String name = field.getName();
			String alias = field.getAlias();
			nameIndexes.put(name, i);
			if (alias != null) {
				aliasIndexes.put(alias, i);
				// Upper-casing the alias here and the query in getFieldIndex is what makes the
				// third lookup ignore case.
				ignoreAliasIndexes.put(alias.toUpperCase(), i);
			}
			// Nullability is read once here, so isNullable reports the flag each Field had when
			// this meta was built.
			this.nullables[i] = fields[i].isNullable();
		}
	}
	
	public int getFieldCount() {
		return fields.length;
	}
	
	public Field[] getFields() {
		return fields;
	}
	
	public Field getField(int index) {
		return fields[index];
	}
	
	public Field getField(String nameOrAlias) {
		return getField(nameOrAlias, true);
	}
	
	public Field getField(String nameOrAlias, boolean throwException) {
		int index = getFieldIndex(nameOrAlias, throwException);
		if(index > -1) {
			return fields[index];
		}
		return null;
	}
	
	public int getFieldIndex(String nameOrAlias) {
		Preconditions.checkNotNull(nameOrAlias, "Argument field name is null");
		return getFieldIndex(nameOrAlias, true);
	}
	
	/**
	 * Lookup order is exact alias, then name, then case-insensitive alias. For example, with alias
	 * "id" and a different name, a query for "Id" misses the first two maps, then finds "ID" in
	 * ignoreAliasIndexes; that index is then stored under "Id" so the next call hits the first
	 * map.
	 */
	public int getFieldIndex(String nameOrAlias, boolean throwException) {
		int index = aliasIndexes.get(nameOrAlias);
		if(index != -1) {
			return index;
		}
		index = nameIndexes.get(nameOrAlias);
		if(index != -1) {
			aliasIndexes.put(nameOrAlias, index);
			return index;
		}
		index = ignoreAliasIndexes.get(nameOrAlias.toUpperCase());
		if(index != -1) {
			aliasIndexes.put(nameOrAlias, index);
			return index;
		}
		// The code treats -1 from the maps as not found; with throwException false the caller gets
		// -1 instead of an AlgoException.
		if(throwException) {
			throw AlgoException.create("field %s not found.", nameOrAlias);
		}
		return -1;
	}
	
	public String getFieldName(int index) {
		return fields[index].getName();
	}
	
	public String getFieldAlias(int index) {
		return fields[index].getAlias();
	}
	
	public DataType getFieldDataType(int index) {
		return fields[index].getDataType();
	}
	
	public final boolean isNullable(int index) {
		return nullables[index];
	}
	
	
	public Map<String, Object> toMap(Row row) {
		HashMap<String, Object> map = new HashMap<>();
		toMap(row, map);
		return map;
	}

	public void toMap(Row row, Map<String, Object> map) {
		for (int i = 0; i < fields.length; i++) {
			// Each value is converted to the field's declared type before it is stored.
			Object value = row.get(i);
			value = DataType.convertValue(fields[i].getDataType(), value);
			// Keys are aliases, so two fields with the same alias leave only the later value in
			// the map.
			map.put(fields[i].getAlias(), value);
		}
	}
	
	public Field[] getFields(String[] fieldNames) {
		Field[] newFields = new Field[fieldNames.length];
		for(int i=0; i<newFields.length; i++) {
			// The one-argument getField throws AlgoException for an unknown name, so one bad entry
			// stops the whole call; found fields are copied, not shared.
			Field field = getField(fieldNames[i]);
			if(field != null) {
				newFields[i] = field.copy();
			}
		}
		return newFields;
	}
	
	public static RowMeta fromResultSet(ResultSet rs) {
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			Field[] fields = new Field[rsmd.getColumnCount()];
			for(int i=0; i<fields.length; i++) {
				// JDBC columns count from 1, so position i reads column i+1.
				int sqlType = rsmd.getColumnType(i+1);
				// The column label is used, so a SQL "AS" name becomes the field name.
				String name = rsmd.getColumnLabel(i+1);
				fields[i] = new Field(name, DataType.fromSqlType(sqlType), true);
			}
			return new RowMeta(fields);
		}
		catch(SQLException e) {
			throw new AlgoException(e);
		}
	}
	
	@Override
	public String toString() {
		return String.format("RowMeta%s", Arrays.toString(fields));
	}

	public List<DataType> getTypes() {
		return Arrays.asList(fields).stream()
				.map(Field::getDataType)
				.collect(ImmutableList.toImmutableList());
	}
	
	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for(int i=0; i<names.length; i++) {
			// Returns aliases, not the names given to the constructor.
			names[i] = fields[i].getAlias();
		}
		return names;
	}
	
	public DataType[] getDataTypes() {
		DataType[] types = new DataType[fields.length];
		for(int i=0; i<types.length; i++) {
			types[i] = fields[i].getDataType();
		}
		return types;
	}
	
	public int[] getDataTypeOrdinals() {
		// Built on first call and kept, so every later call returns the same array and any change
		// to it alters the cached result.
		if(dataTypeOrdinals == null) {
			int[] ret = new int[fields.length];
			for(int i=0; i<fields.length; i++) {
				ret[i] = fields[i].getDataType().ordinal;
			}
			this.dataTypeOrdinals = ret;
		}
		return dataTypeOrdinals;
	}
	
	public DataType getDataType(int index) {
		return fields[index].getDataType();
	}
}
