package kd.bos.xdb.sharding.config;

/**
 * A field whose values are indexed in the PK table, so a condition on it finds its sharding indexes.
 */
public class IndexDefine extends FieldDefine {
	public IndexDefine(String table, String field, FieldType type) {
		super(table, field, type);
	}
}
