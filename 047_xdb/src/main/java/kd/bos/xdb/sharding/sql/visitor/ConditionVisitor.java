/*
 * Walks a parsed SQL tree and records each IN list and each "?" placeholder that has an expression
 * parent as a ConditionInfo, numbered by parameter position in visiting order. Placeholders under
 * any other parent still use up a position but only raise the invalid count.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.ConditionInfo;

public final class ConditionVisitor extends SQLASTVisitorAdapter {

	private List<ConditionInfo> conditionInfos = new ArrayList<>();
	private int posIndex = 0;
	private int invalidIndex = 0;

	@Override
	public boolean visit(SQLVariantRefExpr x) {
		if ("?".equals(x.getName())) {
			SQLObject parent = x.getParent();
			// A placeholder inside an IN list takes no position here, so an IN holding three
			// placeholders uses one position, not three.
			if (parent instanceof SQLInListExpr) {// 由于in in_range的问题,会在这里返回SQLBinaryOpExpr
				// 实例,所以,要忽略掉这里的了.in在SQLInListExpr的处理里面已经加过了
				return true;
			} else if (parent instanceof SQLExpr) {
				conditionInfos.add(new ConditionInfo((SQLExpr) parent, posIndex++));
			} else {
				posIndex++;
				invalidIndex++;
			}
		}
		return true;
	}

	@Override
	public boolean visit(SQLInListExpr x) {// 单独处理in逻辑表达式
		conditionInfos.add(new ConditionInfo(x, posIndex++));
		return true;
	}

	/**
	 * 得到分表条件
	 *
	 * @return
	 */
	public List<ConditionInfo> getConditionInfos() {
		return conditionInfos;
	}

	/**
	 * 得到非有效参数位置index
	 *
	 * @return
	 */
	public int getInvalidIndex() {
		return invalidIndex;
	}

}
