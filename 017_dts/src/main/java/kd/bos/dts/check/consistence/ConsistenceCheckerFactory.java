/*
 * Makes a ConsistenceESChecker bound to the rule's region for FULLTEXT or ELASTICSEARCH rules, and
 * throws a DtsErrorCode.unsupport KDException for any other type.
 */
package kd.bos.dts.check.consistence;

import kd.bos.dts.check.consistence.checker.ConsistenceESChecker;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * The consistency checker of a destination rule: Elasticsearch (full-text) destinations only.
 */
public class ConsistenceCheckerFactory {

    public static ConsistenceChecker getChecker(DestinationTransRule rule) {
        if (rule.getType() == DestinationType.FULLTEXT || rule.getType() == DestinationType.ELASTICSEARCH) {
            ConsistenceChecker checker = new ConsistenceESChecker();
            // The region is set before the checker is returned, so it targets the rule's
            // Elasticsearch.
            checker.setRegion(rule.getRegion());
            return checker;
        }
        throw new KDException(DtsErrorCode.unsupport, new Object[] { "unsupport destination type:" + rule.getType() });
    }
}
