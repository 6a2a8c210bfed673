/*
 * Collects the merge-relevant features of one select statement; MergeFeatureVisitor fills it and
 * MergeManager reads it to choose the merge stages.
 */
package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.List;

public class SelectFeature {

	private boolean union = false;
	private boolean distinct = false;
	private boolean hasAggregate = false;
	/**
	 * Filled in visit order by MergeFeatureVisitor and shared by reference with GroupByInfo and
	 * OrderByInfo.
	 */
	private List<SQLSelectItem> selectItems = new ArrayList<>();
	private GroupByInfo groupByInfo;
	private OrderByInfo orderByInfo;
	/**
	 * Offset and length keep the values from the original LIMIT, before the visitor rewrites the
	 * statement.
	 */
	private int offset = 0;
	private int length = 0;

	public boolean isDistinct() {
		return distinct;
	}

	public boolean isUnion() {
		return union;
	}

	void setDistinct() {
		distinct = true;
	}

	void setUnion() {
		union = true;
	}

	void setHasAggregate() {
		hasAggregate = true;
	}

	public void addSQLSelectItem(SQLSelectItem item) {
		selectItems.add(item);
	}

	public List<SQLSelectItem> getSelectItems() {
		return selectItems;
	}

	public GroupByInfo getGroupByInfo() {
		return groupByInfo;
	}

	public void setGroupByInfo(GroupByInfo groupByInfo) {
		this.groupByInfo = groupByInfo;
	}

	public OrderByInfo getOrderByInfo() {
		return orderByInfo;
	}

	public void setOrderByInfo(OrderByInfo orderByInfo) {
		this.orderByInfo = orderByInfo;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean hasGroupBy() {
		return groupByInfo != null;
	}

	public boolean hasAggregate() {
		return hasAggregate;
	}

	public boolean hasOrderBy() {
		return orderByInfo != null;
	}

	public boolean hasDistinct() {
		return distinct;
	}

	/**
	 * A length of zero counts as no limit, which is also the default when no LIMIT or TOP was
	 * seen.
	 */
	public boolean hasLimit() {
		return length > 0;
	}
}
