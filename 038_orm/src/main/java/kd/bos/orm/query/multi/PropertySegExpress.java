/*
 * Holds an expression as an ordered list of literal text and property-name segments. Each property
 * segment is later resolved to a PropertyField through a map keyed by the lower-cased full
 * object-and-property name. toString(root, ctx) puts the root object name in front of each
 * property segment, looks up the field and splices in its select SQL, so putFieldMap must be
 * called for every property first.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.sql.tree.Literal;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QContext;

/**
 * 属性表达式，属性不可以是带子对象的属性名、如：不可以是订单.单据日期。
 *
 */
public class PropertySegExpress {
	
	private static class Seg{
		boolean isProperty;
		String value;
		
		Seg(String value,boolean isProperty) {
			this.value = value;
			this.isProperty  = isProperty;
		}

		public String toString() {
			return value;
		}
	}
	
	private List<Seg> segs;
	/**
	 * Running totals of literal and property text lengths, used only to size builders and maps.
	 */
	private int s_len = 0;
	private int p_len = 0;
	
	private Map<String,PropertyField> fieldMap;//<fullObjectName.propertyName,field>
	
	private Literal literal;

	public PropertySegExpress() {
		segs = new ArrayList<>(50);
		fieldMap = new HashMap<>();
	}
	
	public void setLiteral(Literal l) {
		this.literal = l;
	}
	
	public Literal getLiteral() {
		return this.literal;
	}
	
	public PropertySegExpress appendString(String s) {
		s_len +=s.length();
		segs.add(new Seg(s, false));
		return this;
	}
	
	public PropertySegExpress appendProperty(String fullPropertyName) {
		p_len +=fullPropertyName.length();
		segs.add(new Seg(fullPropertyName, true));
		return this;
	}
	
	/**
	 * Removes duplicates ignoring case; when spellings differ, the last one appended wins.
	 */
	public List<String> getFullPropertyNames(){
		Map<String,String> map = new HashMap<>(p_len);	//避免重复属性名 
		for(Seg s : segs) {
			if(s.isProperty) {
				map.put(s.value.toLowerCase(), s.value);
			}
		}
		return new ArrayList<>(map.values());
	}
	
	public void putFieldMap(String fullObjPropertyName,PropertyField pf) {
		fieldMap.put(fullObjPropertyName.toLowerCase(), pf);
	}
	
	Collection<PropertyField> getPropertyFields(){
		return fieldMap.values();
	}
	
	public PropertyField getFieldMap(String fullObjPropertyName) {
		return fieldMap.get(fullObjPropertyName.toLowerCase());
	}
	
	/**
	 * 表达式仅为单个属性时返回该属性字段
	 */
	public PropertyField getPropertyField() {
		// Returns an arbitrary single entry of fieldMap; callers rely on a pure property
		// expression having mapped just one field.
		if(!isProperty()) {
			throw new IllegalStateException(BosRes.get("bos-ormengine", "PropertySegExpress_0",
					"表达式不可用."));
		}
		return fieldMap.values().iterator().next();
	}
	
	/**
	 * 将原来的表达式改成一个单属性
	 * @param pf
	 */
	public void replaceWhenOneProperty(PropertyField pf) {
		// Keys the field under its full name and rewrites property segments to the name without
		// the root. Example: "bill.entry" plus "qty" is stored as "bill.entry.qty", segments
		// become "entry.qty", and toString with root "bill" finds it again.
		fieldMap.clear();
		String fullObjPropertyName = pf.getFullName();
		String fullPropertyName = pf.getParentFullName();
		putFieldMap(fullObjPropertyName,pf);
		for(Seg seg : segs) {
			if(seg.isProperty) {
				seg.value = fullPropertyName;
			}
		}
	}
	
	public boolean isEmpty() {
		return segs.isEmpty();
	}
	
	public boolean isProperty() {
		return !isExpress();
	}
	
	/**
	 * An empty expression counts as an expression; only one property segment with nothing else is
	 * a plain property.
	 */
	public boolean isExpress() {
		int size = segs.size();
		if(size ==0) {
			return true;
		}else if(size ==1) {
			return !segs.get(0).isProperty;
		}
		return true;
	}
	
	public String toString(String rootObjName,QContext ctx) {
		return toString(rootObjName, ctx, false);
	}
	
	public String toString(String rootObjName,QContext ctx,boolean ignoreGL) {
		StringBuilder s = new StringBuilder(s_len + p_len);
		
		for(Seg seg : segs) {
			if(seg.isProperty) {
				String fullPropertyName = rootObjName + '.'+seg.value;
				
				// An unmapped segment, e.g. one naming another root object, fails with the
				// expression text in the message.
				PropertyField pf = fieldMap.get(fullPropertyName.toLowerCase());
				if(pf == null) {
					throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1",
							"属性表达式不正确，只能选取一个对象的属性:{0}",new Object[] {toString()}));
				}
				s.append(pf.toSelectField(false,ctx,ignoreGL));
			}else {
				s.append(seg.value);
			}
		}
		return s.toString();
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder(s_len + p_len);
		
		for(Seg seg : segs) {
			s.append(seg.value);
		}
		return s.toString();
	}

}
