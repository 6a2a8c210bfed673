// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): entity types by number, here the ones registered with the ORM.
package kd.bos.entity;

import kd.bos.orm.ORM;

/**
 * The entity types by number (those registered with ORM.setDataEntityType) and their link sets
 * (none here: no entity has tracker or snapshot tables).
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return (MainEntityType) ORM.create().getDataEntityType(number);
    }

    public static LinkSetElement getLinkSet(String number) {
        return null;
    }
}
