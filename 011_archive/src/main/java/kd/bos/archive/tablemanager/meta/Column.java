/*
 * A mutable holder for one column's catalog data. Imeta.queryColumns returns these, and
 * TableManagerImpl passes them to createTableSql to copy a table's structure to another table or
 * route.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * A column of a table as the database's catalog describes it.
 */
public class Column {
    private int columnId;
    private String columnName;
    private String dataType;
    /**
     * A long, unlike the int precision and scale.
     */
    private long dataLength;
    /**
     * Precision and scale stay 0 until set, as does any unset numeric field.
     */
    private int dataPrecision;
    private int dataScale;
    /**
     * false until set, so a Column built by hand is NOT NULL unless setNullable(true) is called.
     */
    private boolean nullable;
    /**
     * An Object, so the default keeps whatever type the reading code stored; null until set.
     */
    private Object dataDefault;

    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(Object dataDefault) {
        this.dataDefault = dataDefault;
    }
}
