/*
 * Holds per-query options (a join-hint callback, query orders, null selection for missing
 * properties, an alone-query flag, the language, cached query objects and field conversion) plus a
 * process-wide set of tables configured for inner joins. joinHint asks the optional JoinHinter
 * about an entity path and falls back to a supplied default, or LEFT. The inner-join set is
 * rebuilt by the observer registered with ConfigurationUtil in the static block.
 */
package kd.bos.orm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.lang.Lang;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.util.ConfigurationUtil;

public final class ORMHint {

    private JoinHinter joinHinter;

    private String queryOrders;

    private boolean selectNullIfNotExistsProperty;

    private boolean queryAlone = false;

    /**
     * Initialised with Lang.get() at construction, so each hint captures the language current when
     * it is created.
     */
    private Lang lang = Lang.get();

    private CacheQueryObjects cacheQueryObjects;

    private boolean isConvertField = true;

    @FunctionalInterface
    public interface JoinHinter {

        JoinHint hint(String entityPath);
    }

    public enum JoinHint {

        /**
         * DEFAULT also renders as LEFT JOIN, but joinHint replaces it with the caller's fallback.
         */
        DEFAULT("LEFT JOIN"), LEFT("LEFT JOIN"), INNER("INNER JOIN");

        private String join;

        JoinHint(String join) {
            this.join = join;
        }

        public String getJoin() {
            return join;
        }
    }

    private static final String INNER_JOIN_TABLES = "orm.inner_join_tables";
    private static Set<String> innerJoinTables = new HashSet<>();

    static {
        // comma separated table names, kept in lower case
        ConfigurationUtil.observeString(INNER_JOIN_TABLES, "", v -> {
            // A new set is filled and then assigned in one step, so readers never see it half
            // built; for example " A, b ,,C" yields a, b and c, with the empty entry dropped.
            Set<String> set = new HashSet<>();
            if (v.length() > 0) {
                String[] tables = v.split(",");
                for (String table : tables) {
                    table = table.trim().toLowerCase();
                    if (table.length() > 0) {
                        set.add(table);
                    }
                }
            }

            innerJoinTables = set;
        });
    }

    public static boolean isInnerJoinConfigured(String tableName) {

        // Lower-cases the argument to match the stored names; a null name gives false.
        return tableName == null ? false : innerJoinTables.contains(tableName.toLowerCase());
    }

    public JoinHinter getJoinHinter() {
        return joinHinter;
    }

    public void setJoinHinter(JoinHinter joinHinter) {
        this.joinHinter = joinHinter;
    }

    public JoinHint joinHint(String entityPath) {
        return joinHint(entityPath, JoinHint.LEFT);
    }

    /**
     *
     * @param entityPath
     *            path of the joined entity
     * @param replaceDefaultHint
     *            used when no hint or DEFAULT is hinted; if null, join defaults to left
     */
    public JoinHint joinHint(String entityPath, JoinHint replaceDefaultHint) {
        JoinHint hint = null;
        if (joinHinter != null) {
            hint = joinHinter.hint(entityPath);
        }

        // A null or DEFAULT answer, or no hinter at all, yields replaceDefaultHint, or LEFT if
        // that is null too; the one-argument form passes LEFT.
        if (hint == null || hint == JoinHint.DEFAULT) {
            return replaceDefaultHint == null ? JoinHint.LEFT : replaceDefaultHint;
        }

        return hint;
    }

    public String getQueryOrders() {
        return queryOrders;
    }

    public void setQueryOrders(String queryOrders) {
        this.queryOrders = queryOrders;
    }

    public boolean isSelectNullIfNotExistsProperty() {
        return selectNullIfNotExistsProperty;
    }

    public void setSelectNullIfNotExistsProperty(boolean b) {
        this.selectNullIfNotExistsProperty = b;
    }

    public boolean isQueryAlone() {
        return queryAlone;
    }

    public void setQueryAlone(boolean queryAlone) {
        this.queryAlone = queryAlone;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public void setCacheQueryObjects(String cacheQueryObjects) {
        this.cacheQueryObjects = new CacheQueryObjects(cacheQueryObjects);
    }

    public CacheQueryObjects getCacheQueryObjects() {
        // Never returns null: if setCacheQueryObjects was not called, it gives
        // CacheQueryObjects.EMPTY.
        return this.cacheQueryObjects == null ? CacheQueryObjects.EMPTY : this.cacheQueryObjects;
    }

    public boolean isConvertField() {
        return isConvertField;
    }

    public void $setConvertField(boolean isConvertField) {
        this.isConvertField = isConvertField;
    }
}
