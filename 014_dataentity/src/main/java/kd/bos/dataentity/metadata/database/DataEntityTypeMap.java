/*
 * Builds an ORM mapping from an entity type's metadata to database table descriptions, then checks
 * the result. Build creates the root table. BuildPrivate then fills in columns for simple
 * properties and child tables for complex and collection properties, recursing into each nested
 * type with a new BuildContext. That context carries the column prefix, the target database and an
 * error list. Each property map is also stored in an array indexed by the property's ordinal.
 * After building, Validate scans the database's tables and columns for naming problems, and Build
 * throws the first error collected.
 */
package kd.bos.dataentity.metadata.database;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/** 
 实体元数据与数据库表的映射
 
*/
public class DataEntityTypeMap extends DataEntityMetadataMapBase<IDataEntityType>
{
	private static final String ERROR_CODE = "??????";
	private DataEntityTypeMap()
	{
	}
	
	/**
	 * Fallback from a property's Java class to a java.sql.Types code. It is used only when a
	 * property has no explicit database type (OTHER), and the static block below fills it once.
	 */
	private static Map<Class<?>, Integer> javaSqlTypeMap = new HashMap<>();
	/**
	 * The table this map describes; setDbTable also points the table back at this map.
	 */
	private DbMetadataTable dbTable;
	private SimplePropertyMap primaryKey;
	private SimplePropertyMap versionProperty;
	private List<SimplePropertyMap> simpleProperties;
	private List<ComplexPropertyMap> complexProperties;
	private List<CollectionPropertyMap> collectionProperties;
	static {
		javaSqlTypeMap.put(Boolean.class, Types.BOOLEAN);
		javaSqlTypeMap.put(Long.class, Types.BIGINT);
		javaSqlTypeMap.put(String.class, Types.VARCHAR);
		javaSqlTypeMap.put(Integer.class, Types.INTEGER);
		javaSqlTypeMap.put(Float.class, Types.FLOAT);
		javaSqlTypeMap.put(Date.class, Types.DATE);
		javaSqlTypeMap.put(Double.class, Types.DOUBLE);
		javaSqlTypeMap.put(Timestamp.class, Types.TIMESTAMP);
		javaSqlTypeMap.put(byte[].class, Types.BINARY);
	}
	
	/**
	 	 创建一个实体结构的ORM Map
	 
	 @param dt 实体类型
	 @param database 映射到数据库实表
	 
	*/
	public static DataEntityTypeMap Build(IDataEntityType dt, RefObject<DbMetadataDatabase> database)
	{
		if (dt == null)
		{
			throw new ORMArgInvalidException(ERROR_CODE, ResManager.loadKDString("创建实体结构Map失败，参数实体类型[IDataEntityType]不能为空！","DataEntityTypeMap_0","bos-dataentity"));
		}
		// The database is passed by reference so one DbMetadataDatabase can be shared across
		// builds. When it is empty, a new one is created and handed back through
		// database.argvalue, and the root table is registered in it.
		if (database.argvalue == null)
		{
			database.argvalue = new DbMetadataDatabase();
		}
		DataEntityTypeMap dtMap = new DataEntityTypeMap();
		dtMap.setDataEntityType(dt);
		dtMap.setDbTable(new DbMetadataTable());
		database.argvalue.getTables().add(dtMap.getDbTable());
		// The root table has no prefix, so its name is the map's alias when set, else the entity
		// name; e.g. entity "bill" with no alias gives table "bill".
		dtMap.getDbTable().setName(AutoTableName(null, dt.getName(), dtMap.getAlias()));
		dtMap.getDbTable().setFullIndexName(dt.getName());
		if (dt instanceof IBillEntityType)
		{
			dtMap.getDbTable().setBillNo(((IBillEntityType)dt).getBillNo());
		}

		// The root context has no column prefix, so root columns are named only by property name
		// or alias.
		BuildContext context = new BuildContext();
		context.setColumnPrefix(null);
		context.setDatabase(database.argvalue);
	   DataEntityTypeMap.BuildPrivate(dtMap,context);
			// Validation runs over the whole database's table list, so tables already present in a
			// passed-in database are checked again as well.
			DataEntityTypeMap.Validate(dtMap, context.getDatabase(), context.getErrors());
		// Building collects errors instead of throwing them; only the first entry in the root
		// context's list is thrown.
		if (context.getErrors().size() > 0)
		{
			throw context.getErrors().get(0);
		}

		return dtMap;
	}
	private static void BuildPrivate(DataEntityTypeMap dtMap, BuildContext context)
	{
		// Sized to the full property count so each map can sit at its property's ordinal; slots
		// for properties that produce no map stay null.
		dtMap._properties = new Object[dtMap.getDataEntityType().getProperties().size()];
		// Simple properties must come first because they set the table's primary key column, which
		// BuildCollectionProperties copies into each child table.
		BuildSimpleProperties(dtMap, context);
		BuildComplexProperties(dtMap, context);
		BuildCollectionProperties(dtMap, context);
	}
	private static void BuildCollectionProperties(DataEntityTypeMap dtMap, BuildContext context)
	{
		DbMetadataColumn parentColumn = null;
		DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
		ArrayList<CollectionPropertyMap> colList = new ArrayList<CollectionPropertyMap>(dtProperties.size());
		for (ICollectionProperty col : dtProperties.getCollectionProperties(true))
		{
			CollectionPropertyMap colMap = new CollectionPropertyMap();
			colMap.setDataEntityProperty(col);
			DataEntityTypeMap newDtMap = new DataEntityTypeMap();
			newDtMap.setDataEntityType(col.getItemType());
			DbMetadataTable newTable = new DbMetadataTable();
			newTable.setName(AutoTableName(null, newDtMap.getName(), newDtMap.getAlias()));
			newDtMap.setDbTable(newTable);
			if (context.getDatabase() != null)
			{
				context.getDatabase().getTables().add(newDtMap.getDbTable());
			}

			// The table is marked as locale before BuildPrivate runs on the child, because
			// BuildSimpleProperties records the localeid column only when the table is already a
			// locale table. The parent's full-index fields are matched against the item type's
			// properties and keyed by alias; names not found on the item type are skipped.
			if (col.getName().equals("multilanguagetext"))
			{
				newTable.setLocale(true);
				if (dtMap.getDataEntityType().getFullIndexFields().size() > 0)
				{
					newTable.setFullIndexName(dtMap.getDataEntityType().getName());
					for (String indexProp : dtMap.getDataEntityType().getFullIndexFields())
					{
						IDataEntityProperty prop = col.getItemType().getProperties().get(indexProp);
						if (prop != null)
						{
							newTable.getFullIndexProperties().put(prop.getAlias(), (ISimpleProperty)prop);
						}
					}
				}
			}

			// A new context with no prefix, so collection child columns are not prefixed, unlike
			// complex properties. It shares the parent's database, which may be null, so nested
			// tables are registered in the same place.
			BuildContext newContext = new BuildContext();
			newContext.setColumnPrefix(null);
			newContext.setDatabase(context.getDatabase());
			colMap.setCollectionItemPropertyTypeMap(newDtMap);
			BuildPrivate(newDtMap, newContext);
			// The child key can only be checked after BuildPrivate, since that call sets it; both
			// the child and the parent table must have a primary key.
			if (newDtMap.getDbTable().getPrimaryKey() == null)
			{
				throw new ORMDesignException("DataEntityTypeMap。141",String.format(ResManager.loadKDString("明细%s没有定义主键","DataEntityTypeMap_1","bos-dataentity"),newDtMap.getDataEntityType().getName()));
			}

			DbMetadataColumn primaryKeyColumn = dtMap.getDbTable().getPrimaryKey();
			if (primaryKeyColumn == null)
			{
				throw new ORMDesignException(ERROR_CODE, String.format(ResManager.loadKDString("明细%s关联的主表%s没有主键","DataEntityTypeMap_2","bos-dataentity"), newDtMap.getDataEntityType().getName(), dtMap.getDbTable().getName()));
			}

			if (newDtMap.getDataEntityType() instanceof IEntryType)
			{
				IDataEntityProperty seqProp = ((IEntryType)newDtMap.getDataEntityType()).getSeqProperty();
				if (seqProp != null)
				{
					// The sequence column is looked up by the seq property's alias among the
					// child's columns.
					newDtMap.getDbTable().setSeq(newDtMap.getDbTable().getColumns().get(seqProp.getAlias()));
				}

			}
		       // The parent key is linked by name. If the child already defines a column with the
		       // parent key's name, that column is reused. Otherwise a clone of the parent key
		       // column is added, with nullability taken from the collection property, and
		       // appended to the sort columns, followed by the item type's sort properties. E.g.
		       // parent key "fid" and item sort property "fseq" give sort columns "fid", "fseq".
		       RefObject<DbMetadataColumn> parentColumnRef = new RefObject<DbMetadataColumn>(parentColumn);
					boolean found = newDtMap.getDbTable().getColumns().TryGetValue(primaryKeyColumn.getName(), parentColumnRef);
			parentColumn = parentColumnRef.argvalue;
		        if (!found)
			{
				parentColumn = primaryKeyColumn.clone(primaryKeyColumn.getName(), col.isEnableNull());
				newDtMap.getDbTable().getColumns().add(parentColumn);
				newDtMap.getDbTable().getSortColumns().add(parentColumn.getName());
				for (ISimpleProperty prop : col.getItemType().getSortProperties())
				{
					newDtMap.getDbTable().getSortColumns().add(prop.getAlias());
				}

			}

			// The collection map keeps the column found or added under the parent key's name. When
			// a foreign-key field name is set, the relation below uses a separate clone under that
			// name instead, and that clone is not added to the child's columns.
			colMap.setParentColumn(parentColumn);
			DbMetadataRelation parentRelation = new DbMetadataRelation();
			if (col.getFkFieldName() != null)
			{
				parentColumn = primaryKeyColumn.clone(col.getFkFieldName(), col.isEnableNull());
			}

			parentRelation.setChildColumn(parentColumn);
			parentRelation.setParentTable(dtMap.getDbTable());
			newDtMap.getDbTable().getRelations().add(parentRelation);
			newDtMap.getDbTable().setParentRelation(parentRelation);
			// The link runs both ways: the relation points at the parent table, and the parent
			// lists the child among its child tables.
			dtMap.getDbTable().getChildTables().add(newDtMap.getDbTable());
			colList.add(colMap);

			dtMap._properties[col.getOrdinal()] = colMap;
		}

		dtMap.setCollectionProperties(colList);
	}
	private static void BuildComplexProperties(DataEntityTypeMap dtMap, BuildContext context)
	{
		DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
		ArrayList<ComplexPropertyMap> cpxList = new ArrayList<ComplexPropertyMap>(dtProperties.size());
		for (IComplexProperty cpx : dtProperties.getComplexProperties(true))
		{
			// A complex property without a complex type gets no map, leaving its ordinal slot
			// null.
			if (cpx.getComplexType() == null)
			{
				continue;
			}

			ComplexPropertyMap cpxMap = new ComplexPropertyMap();
			cpxMap.setDataEntityProperty(cpx);
			// The ref-id property is looked up by name on the owning type, not on the complex
			// type.
			cpxMap.setRefIdProperty(dtProperties.get(cpx.getRefIdPropName()));
			DataEntityTypeMap newDtMap = new DataEntityTypeMap();
			newDtMap.setDataEntityType(cpx.getComplexType());
			DbMetadataTable cpxTable = new DbMetadataTable();
			cpxTable.setName(AutoTableName(null, newDtMap.getName(), newDtMap.getAlias()));
			newDtMap.setDbTable(cpxTable);
			cpxMap.setComplexPropertyTypeMap(newDtMap);
			BuildContext newContext = new BuildContext();
			// Complex properties are flattened by prefix. The new prefix is the alias if set, else
			// the outer prefix joined with the property name by "_". E.g. outer prefix null and
			// property "addr" give "addr", so its property "city" becomes column "addr_city"; a
			// nested complex "geo" with property "lat" gives "addr_geo_lat".
			newContext.setColumnPrefix(AutoColumnName(context.getColumnPrefix(), cpx.getName(), cpxMap.getAlias()));
			// The complex table is added only to the parent's child tables, and the new context
			// has no database, so this table is not among those Validate scans.
			dtMap.getDbTable().getChildTables().add(newDtMap.getDbTable());
			BuildPrivate(newDtMap, newContext);
			cpxList.add(cpxMap);
			dtMap._properties[cpx.getOrdinal()] = cpxMap;
		}

		dtMap.setComplexProperties(cpxList);
	}
	private static int GetColumnDbType(BuildContext context, ISimpleProperty sp, SimplePropertyMap spMap)
	{
		int dbType = spMap.getDbType();
		// An explicitly declared database type is kept; only OTHER triggers inference from the
		// Java type.
		if (dbType == java.sql.Types.OTHER)
		{
			Class<?> type = sp.getPropertyType();
			// Encrypted values get VARCHAR whatever their Java type, so an encrypted Long maps to
			// VARCHAR rather than BIGINT.
			if(spMap.isEncrypt()){
				return Types.VARCHAR;
			} 
				// The lookup uses the exact class, e.g. Integer.class gives INTEGER, and Character
				// falls back to CHAR. An unmapped type records an error and the method returns
				// OTHER unchanged, so the build goes on and can collect further errors.
				Integer dbTypeRef = javaSqlTypeMap.get(type);
				if (dbTypeRef == null)
				{
					if (type == Character.class)
					{
						return Types.CHAR;
					}
					else if (type == byte[].class)
					{
						return Types.NCLOB;
					}
					context.getErrors().add(new ORMDesignException(ERROR_CODE, MessageFormat.format(ResManager.loadKDString("属性{0}的属性返回类型{1}不是内置类型，无法自动获取对应的数据库类型，请手动指定SimplePropertyAttribute的DbType属性","DataEntityTypeMap_3","bos-dataentity"), sp.getName(), type.getName())));
				}
				else
				{
					dbType = dbTypeRef;
				}

		}

		return dbType;
	}
	private static void BuildSimpleProperties(DataEntityTypeMap dtMap, BuildContext context)
	{
		DbMetadataColumnCollection columns = dtMap.getDbTable().getColumns();
		DataEntityPropertyCollection dtProperties = dtMap.getDataEntityType().getProperties();
		ArrayList<SimplePropertyMap> spList = new ArrayList<SimplePropertyMap>(dtProperties.size());
		ISimpleProperty primaryKey = dtMap.getDataEntityType().getPrimaryKey();
		Set<String> fullIndexFields = dtMap.getDataEntityType().getFullIndexFields();
		for (ISimpleProperty sp : dtProperties.getSimpleProperties(true))
		{
			SimplePropertyMap spMap = new SimplePropertyMap();
			spMap.setDataEntityProperty(sp);
			DbMetadataColumn newColumn = sp.createDBColumn();
			// Same prefix and alias rule as table names, e.g. prefix "addr" and property "city"
			// without an alias give "addr_city".
			newColumn.setName(AutoColumnName(context.getColumnPrefix(), sp.getName(),spMap.getAlias()));
			newColumn.setClrType(sp.getPropertyType(),sp.isEnableNull());
			//如果自定义了数据库类型的话，系统优先以自定义的为准。否则按照默认的进行转换
			newColumn.setDbType(GetColumnDbType(context, sp, spMap));
			// The primary key column gets no table group, whatever the property declares.
			newColumn.setTableGroup(spMap.isPrimaryKey() ? null : spMap.getTableGroup());
			newColumn.setAutoSync(spMap.getAutoSync());
			newColumn.setEncrypt(spMap.isEncrypt());
			newColumn.setEnableNull(spMap.isEnableNull());
			spMap.setDbColumn(newColumn);
			columns.add(newColumn);
			// Full-index fields are matched by property name but stored under the generated column
			// name.
			if (fullIndexFields.contains(sp.getName()))
			{
				dtMap.getDbTable().getFullIndexProperties().put(newColumn.getName(), sp);
			}

			// The key is matched by name. A second match while a key is already set is thrown at
			// once, not collected.
			if (primaryKey != null && primaryKey.getName().equals(sp.getName()))
			{
				if (dtMap.getPrimaryKey() != null)
				{
					throw new ORMDesignException("DataEntityTypeMap。322",String.format(ResManager.loadKDString("复杂属性%s指向的类型%s上不允许标注主键。","DataEntityTypeMap_4","bos-dataentity"),sp.getName(),sp.getPropertyType().getName()));
				}

				dtMap.setPrimaryKey(spMap);
				dtMap.getDbTable().setPrimaryKey(spMap.getDbColumn());
			}

			if (dtMap.getDbTable().isLocale() && "localeid".equals(sp.getName()))
			{
				dtMap.getDbTable().setLocaleColumn(spMap.getDbColumn());
			}

			// A second version property is recorded as an error, yet the later one still replaces
			// the earlier one in both the map and the table.
			if (spMap.isVersionProperty())
			{
				if (dtMap.getDbTable().getVersionColumn() != null)
				{
					context.getErrors().add(new ORMDesignException(ERROR_CODE,String.format(ResManager.loadKDString("实体%s上定义了多个版本列。%s,%s","DataEntityTypeMap_5","bos-dataentity"),dtMap.getName(),dtMap.getDbTable().getVersionColumn().getName(),newColumn.getName())));
				}

				dtMap.setVersionProperty(spMap);
				dtMap.getDbTable().setVersionColumn(newColumn);
			}

			spList.add(spMap);
			dtMap._properties[sp.getOrdinal()] = spMap;
		}

		dtMap.setSimpleProperties(spList);
	}
	private static void Validate(DataEntityTypeMap dtMap, DbMetadataDatabase database, List<RuntimeException> errors)
	{
		// Tables are checked in list order. The first table under a name is kept in the map, so
		// later duplicates are reported with both indexes.
		HashMap<String, DbMetadataTable> tables = new HashMap<String, DbMetadataTable>(database.getTables().size());
		if (database.getTables().size() == 0)
		{
			errors.add(new ORMDesignException(ERROR_CODE,MessageFormat.format(ResManager.loadKDString("实体{0}没有产生任何与数据库映射的表。","DataEntityTypeMap_6","bos-dataentity"),dtMap.getName())));
		}

		for (DbMetadataTable table : database.getTables())
		{
			if ( StringUtils.isEmpty(table.getName()))
			{
				errors.add(new ORMDesignException(ERROR_CODE, ResManager.loadKDString("发现名称为空的表，索引位置","DataEntityTypeMap_7","bos-dataentity")+database.getTables().indexOf(table)));
			}
			else
			{
				// Names starting with "#" skip the identifier check.
				if (!table.getName().startsWith("#") && !IsValidIdentifier(table.getName()))
				{
					errors.add(new ORMDesignException(ERROR_CODE,MessageFormat.format(ResManager.loadKDString("发现表名称{0}不符合规范。","DataEntityTypeMap_8","bos-dataentity"),table.getName())));
				}
				DbMetadataTable find = null;
				if ((find = tables.get(table.getName()))!=null)
				{
					errors.add(new ORMDesignException(ERROR_CODE, String.format(ResManager.loadKDString("发现重复的表名称%s,索引位置:%s，%s","DataEntityTypeMap_9","bos-dataentity"), table.getName(),database.getTables().indexOf(find) , database.getTables().indexOf(table))));
				}
				else
				{
					tables.put(table.getName(), table);
				}

			}

			// Columns are checked even for tables whose name was empty or duplicated; a table with
			// no columns is itself an error.
			HashMap<String, DbMetadataColumn> columns = new HashMap<String, DbMetadataColumn>(table.getColumns().size());
			if (table.getColumns().size() == 0)
			{
				errors.add(new ORMDesignException(ERROR_CODE,String.format(ResManager.loadKDString("表%s没有任何在数据库中映射的字段。","DataEntityTypeMap_10","bos-dataentity"),table.getName())));
			}

			for (DbMetadataColumn column : table.getColumns())
			{
				if ( StringUtils.isEmpty(column.getName()))
				{
					errors.add(new ORMDesignException(ERROR_CODE,String.format(ResManager.loadKDString("在表%s中发现名称为空的列，索引位置：%s。","DataEntityTypeMap_11","bos-dataentity"),table.getName(),table.getColumns().indexOf(column))));
				}
				else
				{
					if (!IsValidIdentifier(column.getName()))
					{
						errors.add(new ORMDesignException(ERROR_CODE,String.format(ResManager.loadKDString("在表%s中发现字段名%s不符合规范。","DataEntityTypeMap_12","bos-dataentity"),table.getName(), column.getName())));
					}
					DbMetadataColumn findColumn = columns.get(column.getName());
					if (columns.containsKey(column.getName()))
					{
					}

					if (findColumn == null)
					{
						columns.put(column.getName(), column);
					}

				}
			}

		}

	}
	private static boolean IsValidIdentifier(String name)
	{
		return true;
	}
	private static DbMetadataColumn CreateComplexPropertyIsNullColumn(String columnName)
	{
		DbMetadataColumn column = new DbMetadataColumn();
		column.setName(columnName);
		column.setClrType(Boolean.class);
		column.setIsNullable(true);
		column.setDbType(Types.BOOLEAN);
		return column;
	}
	private static String AutoTableName(String prefix, String name, String alias)
	{
		return AutoName(prefix, name, alias);
	}
	private static String AutoColumnName(String prefix, String name, String alias)
	{
		return AutoName(prefix, name, alias);
	}
	/**
	 * A non-empty alias is used as is and ignores the prefix; otherwise the name is joined to a
	 * non-empty prefix with "_". E.g. (null, "bill", "") gives "bill", ("addr", "city", null)
	 * gives "addr_city", and ("addr", "city", "fcity") gives "fcity".
	 */
	private static String AutoName(String prefix, String name, String alias)
	{
		if (StringUtils.isEmpty(alias))
		{
			if (StringUtils.isEmpty(prefix))
			{
				return name;
			}

			return prefix + "_" + name;
		}

		return alias;
	}
	/**
	 * Per-level build state. Each nested type gets a new context, so prefixes and error lists are
	 * not shared between levels; the database is passed on only to collection children.
	 */
	private static final class BuildContext
	{
		private String columnPrefix;
		private DbMetadataDatabase database;
		private ArrayList<RuntimeException> _errors = new ArrayList<RuntimeException>();
	 	public String getColumnPrefix()
		{
			return columnPrefix;
		}
	    public void setColumnPrefix(String value)
	    {
	      columnPrefix = value;
	    }

		public DbMetadataDatabase getDatabase()
		{
			return database;
		}
		public void setDatabase(DbMetadataDatabase value)
		{
			database = value;
		}

		public ArrayList<RuntimeException> getErrors()
		{
			return _errors;
		}

		public BuildContext()
		{
		}
	}

	public final IDataEntityType getDataEntityType()
	{
		return super.getMapSource();
	}
	private void setDataEntityType(IDataEntityType value) { super.setMapSource(value); }
	public final DbMetadataTable getDbTable()
	{
		return dbTable;
	}
	/**
	 * Also sets the table's back-reference, so a table can lead back to its mapping.
	 */
	private void setDbTable(DbMetadataTable value) { dbTable = value; dbTable.setDataEntityTypeMap(this); }
	public final SimplePropertyMap getPrimaryKey()
	{
		return primaryKey;
	}
	private void setPrimaryKey(SimplePropertyMap value) { primaryKey = value; }
	public final SimplePropertyMap getVersionProperty()
	{
		return versionProperty;
	}
	private void setVersionProperty(SimplePropertyMap value) { versionProperty = value; }
	public final List<SimplePropertyMap> getSimpleProperties()
	{
		return simpleProperties;
	}
	private void setSimpleProperties(List<SimplePropertyMap> value) { simpleProperties = value; }
	public final List<ComplexPropertyMap> getComplexProperties()
	{
		return complexProperties;
	}
	private void setComplexProperties(List<ComplexPropertyMap> value) { complexProperties = value; }
	public final List<CollectionPropertyMap> getCollectionProperties()
	{
		return collectionProperties;
	}
	private void setCollectionProperties(List<CollectionPropertyMap> value) { collectionProperties = value; }

	/**
	 * Returns the simple, complex or collection map at that ordinal, or null for a property that
	 * got no map. An out-of-range ordinal throws an ORMDesignException instead of an array error.
	 */
	public final Object GetPropertyMapByOrdinal(int ordinal)
	{
		if (ordinal < 0 || ordinal >= _properties.length)
		{
			throw new ORMDesignException(ERROR_CODE,String.format(ResManager.loadKDString("从实体类型%s的属性列表查找属性失败,属性位置顺序不正确，索引位置：%s，请检查上层程序.","DataEntityTypeMap_13","bos-dataentity"),getName(),ordinal));
		}

		return _properties[ordinal];
	}

	// 按属性序号存放的属性映射，用于快速定位属性
	private Object[] _properties;

}
