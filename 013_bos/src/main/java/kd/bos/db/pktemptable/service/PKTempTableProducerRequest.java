/*
 * One unit of background work. It creates an idle table of one kind under the owning service's
 * request context and offers it to that service. If the service refuses the table, it is dropped
 * asynchronously. Any failure is only logged.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.PKTempTableType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request to make one more idle table of a kind for a database's service, as the service's
 * tenant and account.
 */
public class PKTempTableProducerRequest {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableProducerRequest.class);

    private final PKTempTableCoreService service;
    private final PKTempTableType type;

    private PKTempTableProducerRequest(PKTempTableCoreService service, PKTempTableType type) {
        this.service = service;
        this.type = type;
    }

    static PKTempTableProducerRequest from(PKTempTableCoreService service, PKTempTableType type) {
        return new PKTempTableProducerRequest(service, type);
    }

    void produce() {
        // The context covers both the create and the fallback drop, so both run as the service's
        // tenant and account.
        try (AutoCloseable ignored = service.getRc().setupThreadRequestContext()) {
            InnerPKTempTable table = InnerPKTempTableImpl.create(service, type);
            if (!service.offer(table)) {
                table.asyncDrop();
            }
        } catch (Exception e) {
            log.warn("PKTempTable produce {} on {} failed: {}", type, service.getRoute().getRouteKey(), e.getMessage());
        }
    }
}
