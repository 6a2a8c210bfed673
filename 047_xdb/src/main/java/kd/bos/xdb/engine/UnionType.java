package kd.bos.xdb.engine;

/**
 * How a UNION branch joins the next one.
 */
public enum UnionType {
	UNION, UNION_ALL
}
