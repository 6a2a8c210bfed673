package kd.bos.xdb.sharding.config;

/**
 * The value type of a sharding or index field.
 */
public enum FieldType {
	INTEGER, LONG, STRING, DATE, DECIMAL
}
