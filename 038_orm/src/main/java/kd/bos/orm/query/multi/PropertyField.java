/*
 * Maps one queried property, such as "entry.material.name as mname", to the SQL column text of a
 * select list. The constructors split the text into an object path, a property name and an alias,
 * and give a default alias when none is given. The caller then fills in the column, entity alias,
 * property metadata, expression and multi-language flag through setters before calling
 * toSelectField. toSelectField builds the column reference, or defers to PropertySegExpress, adds
 * the privacy or encryption suffix, and may wrap it in a CASE that falls back to the main table's
 * column. It finally appends a quoted alias that is shortened when too long.
 */
package kd.bos.orm.query.multi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;

/**
 * 属性转字段
 * 
 */
public class PropertyField {
	
	/**
	 * Marker value for field: when field equals it, toSelectField emits the literal NULL instead
	 * of a column.
	 */
	public final static String as_null_field = "__NULL_FIELD";
	
	/**
	 * object name
	 */
	private String fullObjectName;
	
	/**
	 * Last segment of the property path; the part before the last dot goes to fullObjectName in
	 * lower case.
	 */
	private String name;
	/**
	 * 字段名
	 */
	private String field;
	
	/**
	 * 属性别名
	 */
	private String alias;
	
	/**
	 * When set and holding more than a bare property, toSelectField renders this expression
	 * instead of entityAlias.field.
	 */
	private PropertySegExpress propertySegExpress;
	
	private boolean multiLangProperty;
	
	/**
	 * Lazily filled cache for isGLField; null means not yet computed, and a computed false is also
	 * cached.
	 */
	private AtomicBoolean glField = null;//是否全局化字段
	
	private String entityAlias;
	
	private IDataEntityType entityType;

	/**
	 * Needed by isGLField and by the multi-language branch of toSelectField, which dereference it
	 * directly.
	 */
	private IDataEntityProperty peropertyType;
	
	private EntityItemProperty propertyItem;

	public PropertyField(String peropertyExpress) {
		// Example: "entry.material.name AS mname" gives name "entry.material.name" and alias "AS
		// mname"; the "as " prefix is dropped case-insensitively, leaving "mname", and the dot
		// split below gives fullObjectName "entry.material" and name "name".
		peropertyExpress = peropertyExpress.trim();
		//fullObjectName
		//name
		//alias
		int blank = peropertyExpress.indexOf(' ');
		
		if(blank == -1) {
			name = peropertyExpress;
		}else {
			name = peropertyExpress.substring(0,blank);
			alias = peropertyExpress.substring(blank+1).trim();
			if(alias.toLowerCase().startsWith("as ")) {
				alias = alias.substring(3).trim();
			}
		}
		
		int dot = name.lastIndexOf('.');
		if(dot != -1) {
			fullObjectName = name.substring(0,dot).toLowerCase();
			name = name.substring(dot+1);
		}
		
		init();
	}
	
	public PropertyField(String fullObjectName,String name,String alias) {
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
		this.name = name;
		this.alias = alias;
		init();
	}
	
	/**
	 * Normalises a null object path to "" so the later length checks and isSameWith can use it; an
	 * empty alias defaults to the full name, e.g. "entry.material.name".
	 */
	private void init() {
		if(fullObjectName == null) {
			fullObjectName = "";
		}
		if(alias == null || alias.length() == 0){
			alias = name;
			if(fullObjectName.length()>0) {
				alias = fullObjectName+'.'+alias;
			}
		}
	}
	

	public String getFullObjectName() {
		return fullObjectName;
	}
	
	public void setFullObjectName(String fullObjectName) {
		this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
	}
	
	/**
	 * fullObjectName + '.' + name
	 */
	public String getFullName() {
		if(fullObjectName != null && fullObjectName.length() > 0) {
			return new StringBuilder(fullObjectName.length() + name.length() + 1)
				.append(fullObjectName).append('.').append(name).toString();
		}
		return name;
	}
	
	/**
	 * Drops the first path segment: "bill.entry" gives "entry", while a one-segment path is
	 * returned as is.
	 */
	public String getParentFullObjectName() {
		if(fullObjectName != null && fullObjectName.length() > 0) {
			int dot = fullObjectName.indexOf('.');
			if(dot != -1) {
				return fullObjectName.substring(dot+1);
			}
		}
		return fullObjectName;
	}
	
	/**
	 * A multi-language property can skip the main-table join only when it has no global
	 * counterpart, because the GL branch of toSelectField reads the main table's column.
	 */
	public boolean canIgnoreJoinMainTable() {
		if(multiLangProperty) {
			return !isGLField();
		}else {
			return false;
		}
	}
	
	/**
	 * Unlike getParentFullObjectName, a one-segment path yields just the name: "bill.entry"+"qty"
	 * gives "entry.qty", but "bill"+"qty" gives "qty".
	 */
	public String getParentFullName() {
		if(fullObjectName != null && fullObjectName.length() > 0) {
			int dot = fullObjectName.indexOf('.');
			if(dot != -1) {
				return fullObjectName.substring(dot+1) +'.'+ name;
			}
		}
		return name;
	}

	public String getName() {
		return name;
	}

	public void setField(String field) {
		if(field == null || field.length() == 0) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "PropertyField_0",
					"{0}字段不能为空.", new Object[] {name}));
		}
		this.field = field;
	}

	public String getField() {
		return field;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}

	public IDataEntityProperty getPeropertyType() {
		return peropertyType;
	}
	public void setPeropertyType(IDataEntityProperty peropertyType) {
		this.peropertyType = peropertyType;
	}
	
	public IDataEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}
	
	/**
	 * 是否与sf为同一属性（名称与对象名均忽略大小写比较）
	 */
	public boolean isSameWith(PropertyField sf) {
		if(sf.name.equalsIgnoreCase(name)
				&& sf.fullObjectName.equalsIgnoreCase(fullObjectName)) {
			return true;
		}
		return false;
	}


	/**
	 * 单个字段
	 */
	public String toSelectField(boolean withAlias,QContext ctx) {
		return toSelectField(withAlias, ctx, false);
	}
	
	public String toSelectField(boolean withAlias, QContext ctx,boolean ignoreGL) {
		if(as_null_field.equals(field)) {
			if(withAlias) {
				return "NULL "+genShortAlias(name);
			}else {
				return "NULL";
			}
		}
		
		StringBuilder selectField = new StringBuilder(64);
		// The root object name is the first path segment; PropertySegExpress prefixes each
		// property segment with it to look up the matching field.
		if(isExpress()) {
			int dot = fullObjectName.indexOf('.');
			String rootObjName;
			if(dot == -1) {
				rootObjName = fullObjectName;
			}else {
				rootObjName = fullObjectName.substring(0,dot);
			}
			selectField.append(propertySegExpress.toString(rootObjName, ctx, ignoreGL));
		}else {
			selectField.append(ctx.getSimpleEntityAlias(entityAlias))
						.append('.')
						.append(field);
			// Privacy is checked before encryption, so a property with both gets only the "_pr"
			// column suffix.
			if(peropertyType instanceof ISimpleProperty && ((ISimpleProperty)peropertyType).getPrivacyType() != 0) {
				selectField.append("_pr");
			}else if(peropertyType instanceof ISimpleProperty && ((ISimpleProperty)peropertyType).isEncrypt()) {
				selectField.append("_enp");
			}
		}

		
		// The fallback column lives on the table aliased by fullObjectName and is named by the
		// property's alias; each CASE form returns it when the localised value is null or,
		// depending on the form, empty, blank, or the ciphertext of "" or " ".
		if(multiLangProperty && !ignoreGL && isGLField()) {
			String parentEntityAlias = fullObjectName;
			String glField = ctx.getSimpleEntityAlias(parentEntityAlias)
					+ '.'+peropertyType.getAlias();
			StringBuilder tempSb = new StringBuilder(128);
			boolean isSimpleProp = (peropertyType instanceof ISimpleProperty);
			// Encrypted values are compared through TO_CHAR against the ciphertexts of "" and " ",
			// since plain empty strings would never match stored ciphertext.
			if (isSimpleProp && ((ISimpleProperty) peropertyType).isEncrypt()) {//加密字段：本地化值为空或为加密后的空串时取主表字段
				glField = glField+"_enp";
				tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
						.append(" WHEN ").append("TO_CHAR(").append(selectField).append(")")
						.append(" = '").append(getEncryptedData("")).append("' THEN ").append(glField)
						.append(" WHEN ").append("TO_CHAR(").append(selectField).append(")")
						.append(" = '").append(getEncryptedData(" ")).append("' THEN ").append(glField)
						.append(" ELSE ").append(selectField).append(" END");
			} else if (isSimpleProp && ((ISimpleProperty)peropertyType).getPrivacyType() != 0) {
				glField = glField+"_pr";
				tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
						.append(" ELSE ").append(selectField).append(" END");
			}else if(ORMConfiguration.useSingleLang()) {
				tempSb.append(glField);
			}else {
				tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField)
						.append(" WHEN ").append(selectField).append(" = '' THEN ").append(glField)
						.append(" WHEN ").append(selectField).append(" = ' ' THEN ").append(glField)
						.append(" ELSE ").append(selectField).append(" END");
			}
			
			selectField = tempSb;
		}
		
		if(withAlias) {
			// The short alias is derived from the whole rendered expression, so a hashed alias
			// changes whenever the CASE text changes.
			selectField.append(genShortAlias(selectField.toString()));
		}
		
		return selectField.toString();
	}
	
	
	public boolean isGLField() {//逻辑上是全局化字段（全局化字段+专属字段）
		if(glField != null) {
			return glField.get();
		}
		
		//应该是基础类型属性
		glField = new AtomicBoolean();
		
		// Looks for a same-named property on the grandparent type of the property's owner; it
		// counts as global only when that property exists and neither side is ignored by the
		// database mapping.
		IDataEntityType mainDT = peropertyType.getParent().getParent();
		if(mainDT != null) {
			ISimpleProperty mainProperty = (ISimpleProperty)mainDT.getProperties().get(name);
			if(mainProperty != null 
					&& !mainProperty.isDbIgnore()	//主表字段被忽略，当前字段就相当于是专属字段
					&& !peropertyType.isDbIgnore()) {//当前子表对应字段被忽略，当前字段就相当于是专属字段
				glField.set(true);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Static cache shared by all instances; in this file only the ciphertexts of "" and " " are
	 * stored.
	 */
	private static Map<String,String> cachedEncryptData = Collections.synchronizedMap(new HashMap<>(2));
	private String getEncryptedData(String text) {
		if(cachedEncryptData.containsKey(text)) {
			return cachedEncryptData.get(text);
		}else {
			String encrypted = EncrypterFactory.getEncrypter().encode(text);
			cachedEncryptData.put(text, encrypted);
			return encrypted;
		}
	}
	
	/**
	 * Default 22, overridable by the system property orm.field.alias.maxlength.
	 */
	private final static int maxLength = Integer.getInteger("orm.field.alias.maxlength", 22);
	/**
	 * Example with maxLength 22: alias "qty" gives " \"qty\""; a 30-character alias with
	 * expression "t1.fqty" gives " \"t1.fqty\""; otherwise " \"_F_<n>\"" with n the non-negative
	 * hash. Integer.MIN_VALUE maps to 0 because negating it overflows and stays negative.
	 */
	private String genShortAlias(String selectField) {
		if(alias.length() <= maxLength) {
			return " \""+alias+'\"';
		}else {
			if(selectField.length() < maxLength) {
				return " \""+selectField+'\"';
			}
			
			int h = selectField.hashCode();
			if(h == Integer.MIN_VALUE) {
				h = 0;
			}else if(h<0) {
				h =-h;
			}
			
			return " \"_F_" +h+ '\"';
		}
		
	}

	public boolean isMultiLangProperty() {
		return multiLangProperty;
	}

	public void setMultiLangProperty(boolean multiLangProperty) {
		this.multiLangProperty = multiLangProperty;
	}

	public EntityItemProperty getPropertyItem() {
		return propertyItem;
	}

	public void setPropertyItem(EntityItemProperty propertyItem) {
		this.propertyItem = propertyItem;
	}

	public boolean isInnerField() {
		// Aliases that start with "INNER_" (case-sensitive) are reported as inner fields.
		return alias !=null && alias.startsWith("INNER_");
	}
	
	public boolean isExpress() {
		return propertySegExpress != null && propertySegExpress.isExpress();
	}

	public PropertySegExpress getPropertySegExpress() {
		return propertySegExpress;
	}

	public void setPropertySegExpress(PropertySegExpress propertySegExpress) {
		this.propertySegExpress = propertySegExpress;
	}
	
	/**
	 * Rebuilds the property text without its alias, so toString can add the quoted alias.
	 */
	public String getOriginalPropertyString() {
		StringBuilder s = new StringBuilder(128);
		if(isExpress()) {
			s.append(propertySegExpress);
		}else {
			if(fullObjectName != null && fullObjectName.length()>0) {
				s.append(fullObjectName).append('.');
			}
			s.append(name);
		}
		return s.toString();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getOriginalPropertyString());
		if(alias != null) {
			s.append(' ').append('\"').append(alias).append('\"');
		}
		return s.toString();
	}
}
