/*
 * Pairs each name with its type by index to make a RowMeta.
 */
package kd.bos.algo;

/**
 * Makes RowMetas from column names and types.
 */
public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            // dataTypes must be at least as long as fieldNames, and a null type becomes
            // UnknownType.
            fields[i] = new Field(fieldNames[i], dataTypes[i] == null ? DataType.UnknownType : dataTypes[i]);
        }
        return new RowMeta(fields);
    }
}
