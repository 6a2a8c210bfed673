/*
 * Tests of mapping a run-time entity type to table metadata. Columns take the property alias, or
 * the property name when there is none, skip properties set to be ignored, and get database types
 * from the property class unless one is given. An entry property, whose items are another type,
 * becomes a child table that gains the parent key column as its link and sort column. Design
 * errors, such as an entry with no key or a column whose type can't be chosen, throw
 * ORMDesignException.
 */
package kd.bos.dataentity.metadata.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An entity type, with an entry, mapped to its tables.
 */
class DataEntityTypeMapTest {
    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start(); // texts come through the cache factory, whose start logs: log.config
    }

    /**
     * A null alias leaves the column named after the property, as billno shows.
     */
    static DynamicSimpleProperty column(DynamicObjectType t, String name, Class<?> type, String alias) {
        DynamicSimpleProperty p = t.registerProperty(new DynamicSimpleProperty(name, type, null));
        p.setAlias(alias);
        return p;
    }

    /** An entry of the test: rows of another type. */
    static class Entry extends DynamicProperty implements ICollectionProperty {
        private final IDataEntityType itemType;

        Entry(String name, IDataEntityType itemType) {
            super(name, null, null);
            this.itemType = itemType;
        }

        @Override
        public IDataEntityType getItemType() {
            return itemType;
        }
    }

    @Test
    void typeAndEntryMapToTablesLinkedByTheKey() {
        DynamicObjectType head = new DynamicObjectType("order");
        head.setAlias("t_order");
        column(head, "id", Long.class, "fid").setPrimaryKey(true);
        column(head, "billno", String.class, null);
        column(head, "amount", BigDecimal.class, "famount").setDbType(Types.DECIMAL);
        // The encrypted Integer is stored as text, so VARCHAR is expected.
        column(head, "secret", Integer.class, "fsecret").setEncrypt(true);
        column(head, "memo", String.class, "fmemo").setDbIgnore(true);
        DynamicObjectType entry = new DynamicObjectType("t_order_entry");
        column(entry, "entryid", Long.class, "fentryid").setPrimaryKey(true);
        column(entry, "qty", Integer.class, "fqty");
        head.registerProperty(new Entry("entry", entry));

        // Build fills this with the database holding every table built: the head first, then the
        // entry.
        RefObject<DbMetadataDatabase> db = new RefObject<>();
        DataEntityTypeMap map = DataEntityTypeMap.Build(head, db);
        DbMetadataTable table = map.getDbTable();
        assertEquals("t_order", table.getName());
        // Columns follow registration order; memo is missing since it is ignored.
        assertEquals(List.of("fid", "billno", "famount", "fsecret"), table.getColumns().stream().map(DbMetadataColumn::getName).toList());
        // Column lookup ignores case, so "FID" finds fid.
        assertSame(table.getColumns().get("FID"), table.getPrimaryKey());
        assertEquals(Types.BIGINT, table.getPrimaryKey().getDbType());
        assertEquals(Types.DECIMAL, table.getColumns().get("famount").getDbType());
        assertEquals(Types.VARCHAR, table.getColumns().get("fsecret").getDbType());
        assertEquals("fid", map.getPrimaryKey().getDbColumn().getName());

        DbMetadataTable child = db.argvalue.getTables().get(1);
        assertEquals(2, db.argvalue.getTables().size());
        assertEquals("t_order_entry", child.getName());
        // The child gets the parent's key fid after its own columns, and uses it both as its sort
        // column and as the link to the head table.
        assertEquals(List.of("fentryid", "fqty", "fid"), child.getColumns().stream().map(DbMetadataColumn::getName).toList());
        assertEquals(List.of("fid"), child.getSortColumns());
        assertSame(table, child.getParentRelation().getParentTable());
        assertSame(child.getColumns().get("fid"), child.getParentRelation().getChildColumn());
        assertTrue(table.getChildTables().contains(child));
        // Ordinals follow registration: id 0 to memo 4, entry 5. The ignored memo has no map, and
        // 6 is past the end.
        assertSame(map.getCollectionProperties().get(0), map.GetPropertyMapByOrdinal(5));
        assertNull(map.GetPropertyMapByOrdinal(4));
        assertThrows(ORMDesignException.class, () -> map.GetPropertyMapByOrdinal(6));
    }

    @Test
    void designErrorsStopTheMap() {
        DynamicObjectType noKeyEntry = new DynamicObjectType("t_entry");
        column(noKeyEntry, "qty", Integer.class, null);
        DynamicObjectType head = new DynamicObjectType("t_head");
        column(head, "id", Long.class, null).setPrimaryKey(true);
        head.registerProperty(new Entry("entry", noKeyEntry));
        // An entry type with no primary key stops the build, and the message names its table.
        assertTrue(assertThrows(ORMDesignException.class, () -> DataEntityTypeMap.Build(head, new RefObject<>()))
                .getMessage().contains("t_entry"));

        DynamicObjectType untyped = new DynamicObjectType("t_untyped");
        column(untyped, "amount", BigDecimal.class, null);
        // A BigDecimal property with no type given can't be mapped; famount above works only
        // because it is set to DECIMAL.
        assertThrows(ORMDesignException.class, () -> DataEntityTypeMap.Build(untyped, new RefObject<>()));
    }
}
