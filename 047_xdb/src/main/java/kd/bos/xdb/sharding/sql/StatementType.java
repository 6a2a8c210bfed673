package kd.bos.xdb.sharding.sql;

/**
 * The kind of a parsed statement.
 */
public enum StatementType {
	select, insert, update, delete, other
}
