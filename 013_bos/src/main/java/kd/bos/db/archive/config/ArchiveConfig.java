/*
 * Describes how one table takes part in archiving: a name, a physical table, a logic table, a
 * primary key and free-form attributes. The two factories create either a main table, with a
 * condition, route and suffix, or a child table joined to a parent config.
 */
package kd.bos.db.archive.config;

public abstract interface ArchiveConfig
{
    abstract String getName();

    abstract String getTable();

    abstract String getLogicTable();

    abstract <T> T getAttribute(String key);

    abstract <T> void setAttribute(String key, T value);

    public static ArchiveConfig table(String name, String table, String logicTable, String condition, String archiveRoute, int suffix, String primaryKey)
    {
        return new MainArchiveConfig(name, table, logicTable, condition, archiveRoute, suffix, primaryKey);
    }

    /**
     * Building a child under another child config also rewrites that parent's PK field to the new
     * child's join field.
     */
    public static ArchiveConfig childrenTable(String name, String table, String logicTable, String joinField, String parentField, ArchiveConfig parent, String primaryKey) {
        return new ChildrenArchiveConfig(name, table, logicTable, joinField, parentField, parent, primaryKey);
    }

    public abstract String getPrimaryKey();
}
