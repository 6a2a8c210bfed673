/*
 * Configures a top-level archived table: the filter condition, archive route and suffix used to
 * archive it, plus an optional table-plugin flag kept as a base-class attribute.
 */
package kd.bos.db.archive.config;

public class MainArchiveConfig extends BaseArchiveConfig implements ArchiveConfig
{
    private String condition;
    private String archiveRoute;
    private int suffix;

    /**
     * Package-private; built through ArchiveConfig.table. Only table and logicTable are
     * lowercased, so both must be non-null. Condition, archiveRoute, primaryKey and suffix are
     * stored unchecked.
     */
    MainArchiveConfig(String name, String table, String logicTable, String condition, String archiveRoute, int suffix, String primaryKey)
    {
        this.name = name;
        this.table = table.toLowerCase();
        this.logicTable = logicTable.toLowerCase();
        this.condition = condition;
        this.archiveRoute = archiveRoute;
        this.suffix = suffix;
        this.primaryKey = primaryKey;
    }

    /**
     * False unless setTablePluginConfig has stored true under "is_table_plugin".
     */
    public boolean isTablePluginConfig() {
        Boolean b = getAttribute("is_table_plugin");
        return (b != null) && (b.booleanValue());
    }

    public void setTablePluginConfig() {
        setAttribute("is_table_plugin", Boolean.valueOf(true));
    }

    public String getName() {
        return this.name;
    }

    public String getTable() {
        return this.table;
    }

    public String getLogicTable() {
        return this.logicTable;
    }



    public String getCondition() {
        return this.condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getArchiveRoute() {
        return this.archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public int getSuffix() {
        return this.suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }
}
