/*
 * Rewrites equality filters on encrypted properties so they match stored ciphertext. For a
 * non-expression filter it resolves the property's entity from the query context, leaves it
 * unchanged if the entity is unknown or the property is not encrypted, and rejects unsupported
 * comparisons on encrypted date columns. It mutates the given filter in place and returns the same
 * instance.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.QueryMeta;
import kd.bos.exception.BosErrorCode;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

public class QFilterDecryptTransFunction implements Function<QFilter, QFilter>{

	private String rootObjName;
	private QContext ctx;
	
	public QFilterDecryptTransFunction(String rootObjName,QContext ctx) {
		this.ctx = ctx;
		this.rootObjName = rootObjName;
	}
	
	@Override
	public QFilter apply(QFilter filter) {
		if(!filter.isExpressValue()) {//是否表达式
			String p = filter.getProperty();
			// Example: root "bill" and property "entry.phone" give entity "bill.entry" and
			// property "phone"; a bare "phone" is looked up on "bill".
			int dot = p.lastIndexOf('.');
			String obj;
			if(dot == -1) {
				obj = rootObjName;
			}else {
				obj = rootObjName+'.'+p.substring(0,dot);
				p = p.substring(dot+1);
			}
			
			EntityItem ei = ctx.getEntityItem(obj);
			if(ei == null) {
				return filter;
			}
			
			IDataEntityProperty dp =
					ei.entityType.getProperties().get(p);
			
			// Only =, != and <> are converted; other comparisons on encrypted non-date properties
			// pass through unchanged.
			if(dp instanceof ISimpleProperty
					&& ((ISimpleProperty)dp).isEncrypt()) {
				if(isDateProp((ISimpleProperty) dp)// 加密日期类型字段仅支持 等于/不等于 匹配
						&& !"=".equals(filter.getCP()) && !"!=".equals(filter.getCP()) && !"<>".equals(filter.getCP())) {
					throw new ORMArgInvalidException(BosErrorCode.filterSqlBuilder.getMessage(),
							BosRes.get("bos-ormengine", "QFilterDecryptTransFunction_0",
							"加密日期类型字段仅支持 等于/不等于 匹配"));
				}
				if (filter.getCP().equals("=") || "<>".equals(filter.getCP()) || "!=".equals(filter.getCP())) {//只针对“=”，“!=”，“<>”进行加密转换
					// The column is cast with to_char and the value is encoded with the property's
					// FieldEncrypt converter, so ciphertext is compared with ciphertext.
					filter.__setProperty("to_char(" + filter.getProperty() + ")");
					@SuppressWarnings("unchecked")
					QueryMeta.Converter cc = FieldEncrypt.get((ISimpleProperty) dp);
					Object value = cc.convert(filter.getValue());
					filter.__setValue(value);
				}
			}
		}
		return filter;
	}
	
	private boolean isDateProp(ISimpleProperty dp) {
		// Checks two database type codes, and only these count as dates for the check above.
		return dp.getDbType() == 91 || dp.getDbType() == 93;
	}
}
