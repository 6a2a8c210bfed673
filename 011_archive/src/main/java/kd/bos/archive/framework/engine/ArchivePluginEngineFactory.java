/*
 * Reads, for a table or entity archive plugin, the primary keys of the rows it selects as a lazy
 * iterator. parserIterator picks a page loader for the plugin's kind and wraps it in PageIterator.
 * PageIterator calls the loader with the last key it returned, so each page starts just after the
 * previous one. Table plugins are paged with SQL on their own database route; entity plugins are
 * paged through ORM queries on the entity's primary key.
 */
package kd.bos.archive.framework.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.archive.framework.plugin.TableArchivePlugin;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Turns an archive plugin into the keys of the rows it chooses, in ascending key order, read a page
 * (archive.query.pagesize) at a time.
 */
public final class ArchivePluginEngineFactory {

    private static final ArchivePluginEngineFactory INSTANCE = new ArchivePluginEngineFactory();

    public static ArchivePluginEngineFactory get() {
        return INSTANCE;
    }

    private ArchivePluginEngineFactory() {
    }

    /**
     * Any other ArchivePlugin is refused with IllegalArgumentException. No query runs until
     * hasNext is first called on the iterator.
     */
    public Iterator<Object> parserIterator(ArchivePlugin plugin) {
        if (plugin instanceof TableArchivePlugin) {
            return new PageIterator(lastPk -> tablePage((TableArchivePlugin) plugin, lastPk));
        }
        if (plugin instanceof EntityArchivePlugin) {
            return new PageIterator(lastPk -> entityPage((EntityArchivePlugin) plugin, lastPk));
        }
        throw new IllegalArgumentException("Unsupported archive plugin: " + plugin);
    }

    private static List<Object> tablePage(TableArchivePlugin plugin, Object lastPk) {
        String pk = plugin.getPKFieldName();
        SqlBuilder sb = new SqlBuilder();
        // Keyset paging: each query returns at most PAGE_SIZE keys in ascending order, so the next
        // query continues from the last key without an offset.
        sb.append("select top " + ArchiveConstant.PAGE_SIZE + " " + pk + " from " + plugin.getTableName() + " where (");
        // The plugin's condition is wrapped in parentheses so an OR inside it cannot escape the
        // key bound added below.
        sb.appendSqlBuilder(plugin.getCondition());
        sb.append(")");
        if (lastPk != null) {
            // The key bound is a bound parameter. On the first page lastPk is null and no bound is
            // added.
            sb.append(" and " + pk + " > ?", lastPk);
        }
        sb.append(" order by " + pk);
        return DB.query(plugin.fromDBRoute(), sb, rs -> {
            List<Object> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getObject(1));
            }
            return ret;
        });
    }

    private static List<Object> entityPage(EntityArchivePlugin plugin, Object lastPk) {
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(plugin.getEntityNumber());
        String pk = dt.getPrimaryKey().getName();
        List<QFilter> filters = new ArrayList<>(2);
        // Up to two filters apply: the plugin's own filter, skipped when null, and the key bound
        // from the second page on. With neither, the whole entity is paged.
        if (plugin.getQFilter() != null) {
            filters.add(plugin.getQFilter());
        }
        if (lastPk != null) {
            filters.add(new QFilter(pk, ">", lastPk));
        }
        List<Object> ret = new ArrayList<>();
        // The DataSet is closed once the page's keys are copied out, even if reading fails.
        try (DataSet ds = orm.queryDataSet("ArchivePluginEngine", plugin.getEntityNumber(), pk,
                filters.toArray(new QFilter[0]), pk + " asc", ArchiveConstant.PAGE_SIZE)) {
            for (Row row : ds) {
                ret.add(row.get(pk));
            }
        }
        return ret;
    }

    /**
     * Iterates page after page until a page is shorter than the page size.
     */
    private static final class PageIterator implements Iterator<Object> {
        private final Function<Object, List<Object>> pageLoader;
        private List<Object> page;
        private int pos;
        private boolean last;
        /**
         * Last key handed out by next; the following page starts after it.
         */
        private Object lastPk;

        PageIterator(Function<Object, List<Object>> pageLoader) {
            this.pageLoader = pageLoader;
        }

        @Override
        public boolean hasNext() {
            if (page != null && pos < page.size()) {
                return true;
            }
            // A page shorter than PAGE_SIZE was the end, so no further query is made.
            if (last) {
                return false;
            }
            page = pageLoader.apply(lastPk);
            pos = 0;
            // If PAGE_SIZE were 1000 and 2500 rows matched, pages of 1000, 1000 and 500 are read,
            // and the third sets last. With exactly 2000 rows, a third query returns nothing; the
            // empty page also sets last, and iteration ends.
            last = page.size() < ArchiveConstant.PAGE_SIZE;
            return !page.isEmpty();
        }

        @Override
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            lastPk = page.get(pos++);
            return lastPk;
        }
    }
}
