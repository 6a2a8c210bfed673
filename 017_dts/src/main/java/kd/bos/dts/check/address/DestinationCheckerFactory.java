/*
 * Gives a checker for a destination type and region. For Elasticsearch types, each isAvailable
 * call makes a new check through ESAccess and records the outcome that getLastCheckInfo reports
 * afterwards.
 */
package kd.bos.dts.check.address;

import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.orm.datasync.DestinationType;

/**
 * The checker of a destination: full-text and Elasticsearch regions are checked by a request to the
 * region's Elasticsearch (ESAccess.check); other destinations are not served, so never available.
 */
public class DestinationCheckerFactory {

    public static DestinationChecker getChecker(String destinationType, String region) {
        DestinationType type = DestinationType.getType(destinationType);
        // Only FULLTEXT and ELASTICSEARCH get a live checker.
        if (type == DestinationType.FULLTEXT || type == DestinationType.ELASTICSEARCH) {
            return new DestinationChecker() {
                // Empty after a check that completed, or the exception message after one that
                // threw; a check that returns false also leaves it empty.
                private String lastCheckInfo = "";

                @Override
                public boolean isAvailable() {
                    try {
                        boolean ok = ESAccess.get(region).check();
                        lastCheckInfo = "";
                        return ok;
                    } catch (Exception e) {
                        // A failure counts as unavailable instead of reaching the caller, and is
                        // logged with the region.
                        lastCheckInfo = e.getMessage();
                        ExceptionLogger.log(DestinationCheckerFactory.class, "dts destination not available: " + region, e);
                        return false;
                    }
                }

                @Override
                public String getAddrString() {
                    // The address is asked of ESAccess on each call, not kept by the checker.
                    return ESAccess.get(region).getAddressStr();
                }

                @Override
                public String getLastCheckInfo() {
                    return lastCheckInfo;
                }
            };
        }
        return new DestinationChecker() {
            @Override
            public boolean isAvailable() {
                return false;
            }

            @Override
            public String getAddrString() {
                return "";
            }

            @Override
            public String getLastCheckInfo() {
                // The unsupported checker reports false, an empty address and this message.
                return "unsupport destination type:" + destinationType;
            }
        };
    }
}
