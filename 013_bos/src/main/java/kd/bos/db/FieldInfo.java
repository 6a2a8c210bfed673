package kd.bos.db;

/**
 * A column of a table and its database data type.
 */
public class FieldInfo {
    private final String fieldName;
    private final String dataType;

    public FieldInfo(String fieldName, String dataType) {
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return fieldName + ' ' + dataType;
    }
}
