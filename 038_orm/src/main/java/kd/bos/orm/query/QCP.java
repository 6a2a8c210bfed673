package kd.bos.orm.query;

/**
 * The compare operators of a filter. The serialized form of a filter writes an operator as its
 * position here, so new ones are only added at the end.
 */
public interface QCP {
    String equals = "=";
    String large_than = ">";
    String less_than = "<";
    String large_equals = ">=";
    String less_equals = "<=";
    String not_equals = "!=";
    String not_equals2 = "<>";
    String like = "like";
    String not_like = "not like";
    String in = "in";
    String not_in = "not in";
    String is_null = "is null";
    String is_notnull = "is not null";
    String ftlike = "ftlike";
    String match = "match";
    String exists = "exists";
    String not_exists = "not exists";

    /**
     * True for one of the operators above, in any case.
     */
    default boolean isCP(String cp) {
        switch (cp.toLowerCase()) {
            case equals: case large_than: case less_than: case large_equals: case less_equals:
            case not_equals: case not_equals2: case like: case not_like: case in: case not_in:
            case is_null: case is_notnull: case ftlike: case match: case exists: case not_exists:
                return true;
            default:
                return false;
        }
    }
}
