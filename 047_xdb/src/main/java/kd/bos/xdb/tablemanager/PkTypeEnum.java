package kd.bos.xdb.tablemanager;

/**
 * The type of a sharded table's primary key, as its PK table stores it.
 */
public enum PkTypeEnum {
	pk_long, pk_string
}
