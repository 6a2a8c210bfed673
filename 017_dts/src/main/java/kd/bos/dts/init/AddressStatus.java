/*
 * Immutable value compared on all three fields, so instances can be deduplicated in sets or used
 * as map keys.
 */
package kd.bos.dts.init;

import java.util.Objects;

/**
 * A destination (type and region) of the sync configs and the configs' status there.
 */
public class AddressStatus {
    private final String destinationtype;
    private final String region;
    private final String status;

    public AddressStatus(String destinationtype, String region, String status) {
        this.destinationtype = destinationtype;
        this.region = region;
        this.status = status;
    }

    public String getDestinationtype() {
        return destinationtype;
    }

    public String getRegion() {
        return region;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and an instance of a subclass with equal fields compares
        // equal.
        if (!(o instanceof AddressStatus)) {
            return false;
        }
        AddressStatus a = (AddressStatus) o;
        return Objects.equals(destinationtype, a.destinationtype) && Objects.equals(region, a.region)
                && Objects.equals(status, a.status);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, each of which may be null, so equal objects
        // always get equal hashes.
        return Objects.hash(destinationtype, region, status);
    }
}
