/*
 * Describes a child table joined to its parent config by joinField = parentField; chains of these
 * end at a MainTableConfig. The constructor does all the wiring. It sets the level one deeper than
 * the parent and registers the table as a group table of the root main config. It also flags a
 * child-config parent as having children, builds a ChildrenStrategy and enters itself in the
 * parent's children map. Index-PK state is read and written through the parent chain, and
 * table-kind markers are stored as boolean attributes.
 */
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;

public class ChildrenTableConfig extends BaseShardingConfig implements ShardingConfig {
	private final String name;
	private boolean enabled = true;
	private String table;
	private String joinField;
	private String parentField;
	private String pkField;
	private boolean hasChildren;

	private ShardingConfig parent;
	private ChildrenStrategy strategy;

	private final String[] shardingFields;

	ChildrenTableConfig(String name, String table, String joinField, String parentField, ShardingConfig parent,
			boolean isMock) {
		this.name = name;
		// A child of a level-1 config gets level 2.
		this.level = parent.getLevel() + 1;
		this.parent = parent;
		this.table = table.toLowerCase();
		this.joinField = joinField.toLowerCase();
		this.parentField = parentField.toLowerCase();
		this.shardingFields = new String[] { this.joinField };
		this.pkField = this.joinField;
		// When the parent is itself a child config, its pkField is set to this table's join field
		// and it is flagged as having children.
		if (parent instanceof ChildrenTableConfig) {
			((ChildrenTableConfig) parent).setPKField(this.joinField);
			((ChildrenTableConfig) parent).setHasChildren(true);
		}
		ShardingConfig sc = parent;
		// Walks up to the root, assuming each ancestor is either a ChildrenTableConfig or the
		// MainTableConfig; the table is then added to that root's group tables.
		while (!(sc instanceof MainTableConfig)) {
			sc = ((ChildrenTableConfig) sc).parent;
		}
		((MainTableConfig) sc).addGroupTable(this.table);
		this.strategy = new ChildrenStrategy();
		// The parent's strategy must be an AbstractShardingStrategy, because the child strategy
		// copies its PK field and takes the parent's index-PK flag.
		this.strategy.setIndexPK(parent.isIndexPK());
		this.strategy.setPKField(((AbstractShardingStrategy) parent.getShardingStrategy()).getPKField());
		// Mock configs skip initConfig. Either way the config is then entered in the parent's
		// children map under name + '#' + table, with the table argument as passed rather than
		// lower-cased.
		if (!isMock)
			this.strategy.initConfig(this);
		((BaseShardingConfig) parent).childrenConfigMap.put(name + '#' + table, this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getTable() {
		return table;
	}

	@Override
	public String[] getShardingFields() {
		return shardingFields;
	}

	public ShardingConfig getParent() {
		return parent;
	}

	@Override
	public ShardingStrategy getShardingStrategy() {
		return strategy;
	}

	public String getJoinField() {
		return joinField;
	}

	public String getParentField() {
		return parentField;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		// Renders the join condition, for example "t_child.fid=t_main.fid".
		return this.table + "." + joinField + "=" + this.parent.getTable() + "." + parentField;
	}

	@Override
	public final boolean isIndexPK() {
		return this.parent.isIndexPK();
	}

	@Override
	public void setIndexPK(boolean indexPK) {
		this.parent.setIndexPK(indexPK);
	}

	public String getPKField() {
		return pkField;
	}

	public void setPKField(String pkField) {
		this.pkField = pkField;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public boolean isLangTableConfig() {
		Boolean b = getAttribute("is_lang_table");
		// An absent attribute counts as false.
		return b != null && b;
	}

	public void setLangTableConfig() {
		setAttribute("is_lang_table", true);
	}

	public boolean isGroupTableConfig() {
		Boolean b = getAttribute("is_group_table");
		return b != null && b;
	}

	public void setGroupTableConfig() {
		setAttribute("is_group_table", true);
	}

	public boolean isTcTableConfig() {
		Boolean b = getAttribute("is_tc_table");
		return b != null && b;
	}

	public void setTcTableConfig() {
		setAttribute("is_tc_table", true);
	}

	public boolean isWbTableConfig() {
		Boolean b = getAttribute("is_wb_table");
		return b != null && b;
	}

	public void setWbTableConfig() {
		setAttribute("is_wb_table", true);
	}

	public boolean isLkTableConfig() {
		Boolean b = getAttribute("is_lk_table");
		return b != null && b;
	}

	public void setLkTableConfig() {
		setAttribute("is_lk_table", true);
	}

	/**
	 * Only the lang and group markers are checked; the tc, wb and lk markers do not affect this
	 * result.
	 */
	public boolean isEntryTableConfig() {
		return !isLangTableConfig() && !isGroupTableConfig();
	}
}
