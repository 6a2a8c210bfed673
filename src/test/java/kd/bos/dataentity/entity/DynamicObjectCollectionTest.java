/*
 * Tests of entities built on run-time types. An entry's collection tracks each row: rows added new
 * are inserts, rows set from the database become updates once changed, and removed database rows
 * are kept as deletes, with the removal flagged on the parent. The multilingual collection holds
 * one row per language, and a view made from it reads and writes those rows. The request context
 * set for the language is cleared after each test.
 */
package kd.bos.dataentity.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.lang.Lang;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Entities of run-time types, an entry's rows and the language rows of multilingual fields.
 */
class DynamicObjectCollectionTest {
    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start(); // texts come through the cache factory, whose start logs: log.config
    }

    /**
     * The key property defaults to null and is marked primary.
     */
    static DynamicObjectType type(String name, String pk, Class<?> pkType) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.registerProperty(new DynamicSimpleProperty(pk, pkType, null)).setPrimaryKey(true);
        return t;
    }

    @AfterEach
    void clearContext() {
        RequestContext.set(null);
    }

    @Test
    void entryRowsTellInsertsUpdatesAndDeletes() {
        DynamicObjectType head = type("order", "id", Long.class);
        head.registerProperty(new DynamicSimpleProperty("billno", String.class, ""));
        DynamicObjectType entryType = type("entry", "entryid", Long.class);
        entryType.registerProperty(new DynamicSimpleProperty("qty", Integer.class, 0));
        DynamicObject order = (DynamicObject) head.createInstance();
        order.set("billno", "SO-1");
        assertEquals("SO-1", order.get("billno"));

        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, order);
        DynamicObject added = rows.addNew();
        // A new row takes the property's default of 0, and its parent is the collection's owner.
        assertEquals(0, added.get("qty"));
        assertSame(order, added.getParent());
        DynamicObject loaded = (DynamicObject) entryType.createInstance();
        // Marking the row as read from the database keeps it out of the inserts.
        entryType.setFromDatabase(loaded);
        rows.add(loaded);
        // The count is set apart from the rows: 25 here, minus the 2 removed below, gives 23.
        rows.setRowCount(25);
        // The loaded row is not an update until a value on it changes.
        assertEquals(List.of(added), rows.getInsertRows());
        assertTrue(rows.getUpdateRows().isEmpty());
        loaded.set("qty", 5);
        assertEquals(List.of(loaded), rows.getUpdateRows());

        // only a row loaded from the database is kept for deletion, and the root learns of it
        rows.remove(added);
        rows.remove(loaded);
        assertEquals(List.of(loaded), rows.getDeleteRows());
        assertTrue(order.getDataEntityState().getRemovedItems());
        assertEquals(23, rows.getRowCount());
        // A row of another type is rejected, and so is an unknown property name.
        assertThrows(ORMArgInvalidException.class, () -> rows.add((DynamicObject) head.createInstance()));
        assertThrows(ORMArgInvalidException.class, () -> order.get("nosuch"));
    }

    @Test
    void languageRowsFollowTheLocaleValues() {
        DynamicObjectType head = type("order", "id", Long.class);
        DynamicObjectType langType = type("order_l", "pkid", String.class);
        langType.registerProperty(new DynamicSimpleProperty("localeid", String.class, null));
        DynamicSimpleProperty name = langType.registerProperty(new DynamicSimpleProperty("name", String.class, null));
        LocaleDynamicObjectCollection langs = new LocaleDynamicObjectCollection(langType, head.createInstance());

        LocaleString text = new LocaleString();
        text.setLocaleValue_zh_CN("订单");
        text.setLocaleValue_en("Order");
        text.setItem(ILocaleString.GLang, "general");
        // Three items are set, but two rows result.
        langs.setValue(name, text);
        assertEquals(2, langs.size());
        // The view reads from the rows and writes through to them, as the later assertions check.
        ILocaleString view = (ILocaleString) LocaleDynamicObjectCollection.createLocaleValue(langs, name);
        assertEquals("Order", view.getLocaleValue_en());
        // With the context language set to en_US, the current value is the English one.
        RequestContext.create().setLang(Lang.en_US);
        assertEquals("Order", langs.getCurrentLocaleValue(name));
        // The view's write goes to the en_US row, the row setLocaleValue_en filled.
        view.setLocaleValue("Purchase order");
        assertEquals("Purchase order", langs.getValue(name, "en_US"));

        // a language left out is cleared, and its row, empty now, dropped
        LocaleString zhOnly = new LocaleString();
        zhOnly.setLocaleValue_zh_CN("订单2");
        langs.setValue(name, zhOnly);
        assertEquals(1, langs.size());
        // English was not given this time, so its value is gone and its row dropped.
        assertNull(langs.getValue(name, "en_US"));
        assertEquals("订单2", view.getLocaleValue_zh_CN());
    }
}
