/*
 * End-to-end ORM tests on MariaDB (route basedata) and PostgreSQL (route pg), built on the nested
 * Tables fixture. Tables creates a bill, an entry and a customer table under one per-instance name
 * stem, registers matching DynamicObjectTypes and registers the bill and customer types with the
 * ORM. It can put the customer table on a different route from the bill. Each test opens Tables in
 * try-with-resources so close drops the three tables even when an assertion fails. saveBill saves
 * a customer and then a bill that references it, and entries and qtys read a bill's entry rows for
 * the asserts.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.orm.query.QFilter;

/**
 * The ORM jobs on MariaDB (route basedata) and PostgreSQL (route pg): a bill with entry rows and a
 * customer reference saved, read back, updated and queried (filters and order over the entry and
 * the reference, count, sum), a join query, a filter serialized and read back, an OR across two
 * databases.
 */
class ORMJobsTest {

    /**
     * The database environment is started once for the class and left in tearDown after the last
     * test.
     */
    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    /** The bill, entry and customer types and tables of one test. */
    static final class Tables implements AutoCloseable {
        /**
         * The bill, entry and customer table names, which are also the entity names, because each
         * type is named after its table.
         */
        final String bill;
        final String entry;
        final String cust;
        final DBRoute route;
        final DBRoute custRoute;

        Tables(String route, String custRoute) {
            // nanoTime modulo one billion in base 36 gives at most six characters (36^6 is about
            // 2.18 billion), which keeps the table names short.
            String s = "t_orm" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
            this.bill = s + "_bill";
            this.entry = s + "_entry";
            this.cust = s + "_cust";
            this.route = DBRoute.of(route);
            this.custRoute = DBRoute.of(custRoute);
            // The bill and entry tables are on route; the customer table is on custRoute, which
            // orAcrossTwoDatabases sets to another database.
            DB.execute(this.route, "create table " + bill + " (fid bigint not null primary key, fnumber varchar(30), fcustomerid bigint)");
            DB.execute(this.route, "create table " + entry + " (fentryid bigint not null primary key, fid bigint, fqty int)");
            DB.execute(this.custRoute, "create table " + cust + " (fid bigint not null primary key, fname varchar(30))");
            // The customer type is built first because the bill's "customer" reference below needs
            // it.
            DynamicObjectType ct = type(cust, custRoute);
            ct.registerProperty(prop("id", "fid", Long.class, true));
            ct.registerProperty(prop("name", "fname", String.class, false));
            DynamicObjectType bt = type(bill, route);
            bt.registerProperty(prop("id", "fid", Long.class, true));
            bt.registerProperty(prop("number", "fnumber", String.class, false));
            bt.registerProperty(prop("customer_id", "fcustomerid", Long.class, false));
            // The "customer" reference is read through customer_id; filters such as
            // "customer.name" go through it.
            bt.registerProperty(new DynamicComplexProperty("customer", ct, "customer_id"));
            DynamicObjectType et = type(entry, route);
            // Makes the entry type a child of the bill, so entry rows are saved and read with
            // their bill through the "entry" collection.
            et.setParent(bt);
            et.registerProperty(prop("id", "fentryid", Long.class, true));
            et.registerProperty(prop("qty", "fqty", Integer.class, false));
            bt.registerProperty(new DynamicCollectionProperty("entry", et));
            // Only the bill and customer types are registered with the ORM; entry rows are reached
            // through the bill.
            ORM orm = ORM.create();
            orm.setDataEntityType(bill, bt);
            orm.setDataEntityType(cust, ct);
        }

        static DynamicObjectType type(String table, String route) {
            DynamicObjectType t = new DynamicObjectType(table);
            // The alias maps the type to its table and, in prop, a property to its column.
            t.setAlias(table);
            // The route key decides which database holds the type's rows.
            t.setDBRouteKey(route);
            return t;
        }

        static DynamicSimpleProperty prop(String name, String column, Class<?> cls, boolean pk) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(name, cls, null);
            p.setAlias(column);
            p.setPrimaryKey(pk);
            return p;
        }

        /** A customer C1 and a bill B1 of it with entry rows of the quantities. */
        Object saveBill(ORM orm, Integer... qtys) {
            // Each call saves a new customer, so two calls would leave two customers named C1.
            DynamicObject c = orm.newDynamicObject(cust);
            c.set("name", "C1");
            orm.save(c);
            DynamicObject b = orm.newDynamicObject(bill);
            b.set("number", "B1");
            // The customer's pk exists only after orm.save(c) above, so the customer must be saved
            // first.
            b.set("customer_id", c.getPkValue());
            DynamicCollectionProperty entryProp = (DynamicCollectionProperty) b.getDynamicObjectType().getProperty("entry");
            // The collection holds entry-type rows and is owned by the bill b.
            DynamicObjectCollection rows = new DynamicObjectCollection(entryProp.getItemType(), b);
            for (Integer q : qtys) {
                rows.addNew().set("qty", q);
            }
            b.set("entry", rows);
            // Callers use the return value of save as the bill's pk.
            return orm.save(b);
        }

        @Override
        public void close() {
            DB.execute(route, "drop table " + bill);
            DB.execute(route, "drop table " + entry);
            DB.execute(custRoute, "drop table " + cust);
        }
    }

    static DynamicObjectCollection entries(DynamicObject bill) {
        return (DynamicObjectCollection) bill.get("entry");
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void saveWithEntryAndReadBack(String route) {
        try (Tables t = new Tables(route, route)) {
            ORM orm = ORM.create();
            // Entry rows with qty 2 and 5.
            Object id = t.saveBill(orm, 2, 5);
            DynamicObject back = orm.getById(t.bill, id);
            assertEquals("B1", back.get("number"));
            // qtys sorts the values, so the check does not depend on the order the rows come back
            // in.
            assertEquals(Arrays.asList(2, 5), qtys(back));

            back.set("number", "B2");
            // One row changed, one removed and one added, so the save must update, delete and
            // insert entry rows: [2, 5] becomes [3, 7].
            entries(back).get(0).set("qty", 3);
            entries(back).remove(1);
            entries(back).addNew().set("qty", 7);
            orm.save(back);
            back = orm.getById(t.bill, id);
            assertEquals("B2", back.get("number"));
            assertEquals(Arrays.asList(3, 7), qtys(back));

            assertTrue(orm.delete(t.bill, id));
            assertFalse(orm.exists(t.bill, id));
            // After the delete, exists is false and getById returns null rather than throwing.
            assertNull(orm.getById(t.bill, id));
        }
    }

    static List<Object> qtys(DynamicObject bill) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject row : entries(bill)) {
            list.add(row.get("qty"));
        }
        // sort(null) orders by natural order; every value here is an Integer.
        list.sort(null);
        return list;
    }

    @ParameterizedTest
    @ValueSource(strings = { "basedata", "pg" })
    void filteredAndJoinedQuery(String route) {
        try (Tables t = new Tables(route, route)) {
            ORM orm = ORM.create();
            // Entry rows 2, 5 and 9 under one bill of customer C1.
            t.saveBill(orm, 2, 5, 9);
            // qty > 3 keeps the rows 5 and 9, and the customer filter keeps them because the
            // bill's customer is C1.
            QFilter f = new QFilter("entry.qty", ">", 3).and(new QFilter("customer.name", "=", "C1"));
            List<Object> qtys = new ArrayList<>();
            // One result row per matching entry row, ordered by entry.qty descending, so 9 comes
            // before 5; "cname" is the alias of customer.name.
            try (DataSet ds = orm.queryDataSet("orm", t.bill, "number, entry.qty, customer.name cname", new QFilter[] { f }, "entry.qty desc")) {
                for (Row row : ds) {
                    assertEquals("B1", row.getString("number"));
                    assertEquals("C1", row.getString("cname"));
                    qtys.add(row.getInteger("entry.qty"));
                }
            }
            assertEquals(Arrays.asList(9, 5), qtys);
            // count counts bills, not entry rows: one bill has an entry with qty >= 5.
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { QFilter.of("entry.qty >= ?", 5) }));
            // like "B_" finds no bill while like "B" below finds B1, so the underscore here is not
            // a single-character wildcard.
            assertEquals(0, orm.count("orm", t.bill, new QFilter[] { QFilter.like("number", "B_") }));
            // sum(entry.qty) is 2 + 5 + 9 = 16; aggregate returns one value per expression, in a
            // Number type that depends on the database.
            assertEquals(16, ((Number) orm.aggregate("orm", t.bill, new String[] { "sum(entry.qty)" }, null)[0]).intValue());

            // Joins the bill's customer_id to the customer table's id and keeps bills whose
            // customer is named C1.
            QFilter join = QFilter.join("customer_id", t.cust + ".id", QFilter.of(t.cust + ".name = ?", "C1"));
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { join }));

            JoinQueryParameter jqp = new JoinQueryParameter(t.bill);
            // The join pairs t.bill.customer_id with t.cust.id; select then names the bill's
            // number and the customer's name.
            jqp.addJoinQuery(new JoinQueryParameter.JoinQuery(t.cust).property(t.bill + ".customer_id").joinProperty(t.cust + ".id"));
            jqp.select("number," + t.cust + ".name").filter(new QFilter[] { QFilter.like("number", "B") });
            try (DataSet ds = orm.queryJoinDataSet("orm", jqp)) {
                // Exactly one joined row is expected, with its columns in select order: number B1,
                // then customer name C1.
                Row row = ds.next();
                assertEquals("B1", row.get(0));
                assertEquals("C1", row.get(1));
                assertFalse(ds.hasNext());
            }
        }
    }

    @Test
    void filterSerializedRoundTrip() {
        try (Tables t = new Tables("basedata", "basedata")) {
            ORM orm = ORM.create();
            t.saveBill(orm, 3, 4);
            // Bill B1 with entries 3 and 4 of customer C1: number = "x" is false, but entry 3 is
            // in (3, 5) and C1 is like "C%", so the bill matches.
            QFilter f = QFilter.of("number = ? or (entry.qty in (?) and customer.name like ?)", "x", Arrays.asList(3, 5), "C%");
            // The filter is turned into a string and parsed back; equal toString output and the
            // same count show that nothing was lost.
            QFilter back = QFilter.fromSerializedString(f.toSerializedString());
            assertEquals(f.toString(), back.toString());
            assertEquals(1, orm.count("orm", t.bill, new QFilter[] { back }));
        }
    }

    @Test
    void orAcrossTwoDatabases() {
        // the bill on MariaDB, its customer on PostgreSQL: the customer's part of the OR is read in
        // its own database and turned into the bill's customer ids
        try (Tables t = new Tables("basedata", "pg")) {
            ORM orm = ORM.create();
            Object id = t.saveBill(orm, 1);
            // Only the customer branch can match, and it can only be evaluated in PostgreSQL.
            QFilter f = new QFilter("number", "=", "none").or(new QFilter("customer.name", "=", "C1"));
            try (DataSet ds = orm.queryDataSet("orm", t.bill, "number", new QFilter[] { f })) {
                assertEquals("B1", ds.next().getString(0));
                assertFalse(ds.hasNext());
            }
            Object custId = orm.getById(t.bill, id).get("customer_id");
            // The bill's only customer has custId, so != matches no bill, and neither does number
            // = "none": the result is empty.
            QFilter ne = new QFilter("number", "=", "none").or(new QFilter("customer.id", "!=", custId));
            try (DataSet ds = orm.queryDataSet("orm", t.bill, "number", new QFilter[] { ne })) {
                assertFalse(ds.hasNext());
            }
        }
    }

    @Test
    void filterRules() {
        // Two placeholders with one argument are refused.
        assertThrows(IllegalArgumentException.class, () -> QFilter.of("a = ? and b = ?", 1));
        QFilter join = QFilter.join("a", "other.id");
        // A join filter cannot be combined with or.
        assertThrows(IllegalArgumentException.class, () -> join.or(new QFilter("b", "=", 1)));
        // Comparing with null turns "=" into "is null".
        assertEquals("is null", new QFilter("c", "=", null).getCP());
        try (Tables t = new Tables("basedata", "basedata")) {
            // An unknown field in the select list is refused when the query is built.
            assertThrows(IllegalArgumentException.class, () -> ORM.create().queryDataSet("orm", t.bill, "nosuch", null));
        }
    }
}
