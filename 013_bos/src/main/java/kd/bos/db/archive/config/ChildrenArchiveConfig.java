/*
 * Configures a child table that is archived through its parent, joined by the rule table.joinField
 * = parent.parentField. Table, logic table and both join fields are stored lowercase. Boolean
 * attributes kept by the base class mark special kinds of table, and a table counts as an entry
 * table unless it is flagged as a language or group table.
 */
package kd.bos.db.archive.config;

public class ChildrenArchiveConfig extends BaseArchiveConfig implements ArchiveConfig
{
    private String joinField;
    private String parentField;
    private String pkField;
    private ArchiveConfig parent;

    /**
     * Package-private; callers go through ArchiveConfig.childrenTable. Table, logicTable,
     * joinField and parentField must be non-null because they are lowercased. pkField starts as
     * the join field. When the parent is itself a child, its pkField is replaced by this join
     * field, so the last child built under it decides. Example: joinField "FPARENTID" sets the
     * parent child's pkField to "fparentid".
     */
    ChildrenArchiveConfig(String name, String table, String logicTable, String joinField, String parentField, ArchiveConfig parent, String primaryKey)
    {
        this.name = name;
        this.parent = parent;
        this.table = table.toLowerCase();
        this.logicTable = logicTable.toLowerCase(); this.joinField = joinField
            .toLowerCase();
        this.parentField = parentField.toLowerCase(); this.pkField = this.joinField;
        if ((parent instanceof ChildrenArchiveConfig)) {
            ((ChildrenArchiveConfig)parent).setPKField(this.joinField); }
        this.primaryKey = primaryKey;
    }

    public String getName()
    {
        return this.name;
    }

    public String getTable() {
        return this.table; } 
    public String getLogicTable() { return this.logicTable; }



    public ArchiveConfig getParent() {
        return this.parent;
    }

    public String getJoinField() {
        return this.joinField;
    }

    public String getParentField() {
        return this.parentField;
    }




    /**
     * Renders the join rule, for example "t_child.fid=t_main.fid". This needs a non-null parent.
     */
    public String toString()
    {
        return this.table + "." + this.joinField + "=" + this.parent.getTable() + "." + this.parentField;
    }

    public String getPKField()
    {
        return this.pkField;
    }

    public void setPKField(String pkField)
    {
        this.pkField = pkField;
    }

    /**
     * Each flag reads its attribute and treats a missing value as false; only the matching setter
     * stores true.
     */
    public boolean isLangTableConfig() {
        Boolean b = getAttribute("is_lang_table");
        return (b != null) && (b.booleanValue());
    }

    public void setLangTableConfig() {
        setAttribute("is_lang_table", Boolean.valueOf(true));
    }

    public boolean isGroupTableConfig() {
        Boolean b = getAttribute("is_group_table");
        return (b != null) && (b.booleanValue());
    }

    public void setGroupTableConfig() {
        setAttribute("is_group_table", Boolean.valueOf(true));
    }

    public boolean isTcTableConfig() {
        Boolean b = getAttribute("is_tc_table");
        return (b != null) && (b.booleanValue());
    }

    public void setTcTableConfig()
    {
        setAttribute("is_tc_table", Boolean.valueOf(true));
    }

    public boolean isWbTableConfig()
    {
        Boolean b = getAttribute("is_wb_table");
        return (b != null) && (b.booleanValue());
    }

    public void setWbTableConfig()
    {
        setAttribute("is_wb_table", Boolean.valueOf(true));
    }

    public boolean isLkTableConfig() {
        Boolean b = getAttribute("is_lk_table");
        return (b != null) && (b.booleanValue());
    }

    public void setLkTableConfig()
    {
        setAttribute("is_lk_table", Boolean.valueOf(true));
    }

    /**
     * Only the language and group flags count here, so a table flagged tc, wb or lk still counts
     * as an entry table.
     */
    public boolean isEntryTableConfig()
    {
        return (!isLangTableConfig()) && (!isGroupTableConfig());
    }
}
