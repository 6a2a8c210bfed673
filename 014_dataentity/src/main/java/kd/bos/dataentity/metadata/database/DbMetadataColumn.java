package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.entity.AutoSync;

/**
 * A column of a table: its Java type, its java.sql.Types code and its flags.
 */
public class DbMetadataColumn extends DbMetadataBase {
    private static final long serialVersionUID = -1719858599155062806L;

    private Class<?> clrType;
    private boolean isNullable;
    private int dbType;
    private String tableGroup;
    private AutoSync autoSync = AutoSync.Never;
    private boolean encrypt;
    private boolean enableNull;
    private int columnIndex = -1;
    private transient DbMetadataTable table;

    public Class<?> getClrType() {
        return clrType;
    }

    /**
     * The column may hold null unless its type is a primitive.
     */
    public void setClrType(Class<?> clrType) {
        setClrType(clrType, !clrType.isPrimitive());
    }

    public void setClrType(Class<?> clrType, boolean isNullable) {
        this.clrType = clrType;
        this.isNullable = isNullable;
    }

    public boolean getIsNullable() {
        return isNullable;
    }

    public void setIsNullable(boolean isNullable) {
        this.isNullable = isNullable;
    }

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public AutoSync getAutoSync() {
        return autoSync;
    }

    public void setAutoSync(AutoSync autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /**
     * A copy of this column under another name, nullable as asked.
     */
    public DbMetadataColumn clone(String name, boolean enableNull) {
        DbMetadataColumn c = new DbMetadataColumn();
        c.setName(name);
        c.clrType = clrType;
        c.isNullable = enableNull;
        c.dbType = dbType;
        c.tableGroup = tableGroup;
        c.autoSync = autoSync;
        c.encrypt = encrypt;
        c.enableNull = enableNull;
        return c;
    }

    /**
     * The position of the column's value in a saved row's values.
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public DbMetadataTable getTable() {
        return table;
    }

    public void setTable(DbMetadataTable table) {
        this.table = table;
    }

    /**
     * The SQL placeholder of the column's value.
     */
    public String getPlaceholder() {
        return "?";
    }

    /**
     * Adds the column's value in the row (at its column index) as a typed parameter.
     */
    public void addSqlParameter(java.util.List<kd.bos.db.SqlParameter> params, Object[] row) {
        params.add(new kd.bos.db.SqlParameter(getName(), dbType, row[columnIndex]));
    }
}
