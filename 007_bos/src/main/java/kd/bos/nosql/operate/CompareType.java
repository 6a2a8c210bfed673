package kd.bos.nosql.operate;

/**
 * How a filter compares: AND and OR join two filters, the others compare a field with a value.
 */
public enum CompareType {
	AND, OR, EQ, NEQ, GT, GTE, LT, LTE, IN, NIN, LIKE
}
