package kd.bos.orm.query;

/**
 * Evaluates one filter (without its nests) to true or false.
 */
public interface QFilterEvaluator {

    boolean eval(QFilter filter);
}
