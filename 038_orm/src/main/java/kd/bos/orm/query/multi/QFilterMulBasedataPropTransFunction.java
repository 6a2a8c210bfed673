/*
 * Identity filter transform: the constructor ignores its arguments and apply returns the filter
 * unchanged.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;

@Deprecated
public class QFilterMulBasedataPropTransFunction implements Function<QFilter, QFilter>{


	public QFilterMulBasedataPropTransFunction(String rootObjName,QContext ctx) {
	}

	@Override
	public QFilter apply(QFilter filter) {
		return filter;
	}
}
