/*
 * Holds a join query's settings, which are read back through the getters. Each setter returns this
 * so calls chain, as in new JoinQueryParameter("a").addJoinQuery(new
 * JoinQuery("b").property("x").joinProperty("y")).select("id").limit(10). Joined entities keep the
 * order they were added in.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A join query: the main entity, the entities joined to it (each on a property of the main or an
 * earlier joined entity), the select, filters, order and the row range.
 */
public class JoinQueryParameter {

    private final String mainEntity;
    private final List<JoinQuery> joinQueryList = new ArrayList<>();
    private String select;
    private QFilter[] filter = new QFilter[0];
    private String orderBy;
    /**
     * -1 is the value until start or limit is called.
     */
    private int start = -1;
    private int limit = -1;

    public JoinQueryParameter(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public JoinQueryParameter addJoinQuery(JoinQuery joinQuery) {
        joinQueryList.add(joinQuery);
        return this;
    }

    public JoinQueryParameter select(String select) {
        this.select = select;
        return this;
    }

    public JoinQueryParameter filter(QFilter[] filter) {
        // A null array becomes an empty one, and the field starts empty, so getFilter never
        // returns null.
        this.filter = filter == null ? new QFilter[0] : filter;
        return this;
    }

    public JoinQueryParameter orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public JoinQueryParameter start(int start) {
        this.start = start;
        return this;
    }

    public JoinQueryParameter limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    /**
     * Returns the live list, so adding to it adds joins just as addJoinQuery does.
     */
    public List<JoinQuery> getJoinQueryList() {
        return joinQueryList;
    }

    public String getSelect() {
        return select;
    }

    public QFilter[] getFilter() {
        return filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * One joined entity: its name and alias, its property equal to the join property, an extra
     * condition on it, and inner or left join.
     */
    public static class JoinQuery {
        private final String joinEntity;
        private final String joinEntityAlias;
        private String property;
        private String joinProperty;
        private String andExp;
        private Object[] andExpParams;
        /**
         * Each join is inner unless joinHint sets another hint, and joinHint(null) is stored as
         * null.
         */
        private ORMHint.JoinHint joinHint = ORMHint.JoinHint.INNER;

        public JoinQuery(String joinEntity) {
            // With no alias given, the entity name serves as its alias, so new JoinQuery("b") has
            // alias "b".
            this(joinEntity, joinEntity);
        }

        public JoinQuery(String joinEntity, String joinEntityAlias) {
            this.joinEntity = joinEntity;
            this.joinEntityAlias = joinEntityAlias;
        }

        public JoinQuery property(String property) {
            this.property = property;
            return this;
        }

        public JoinQuery joinProperty(String joinProperty) {
            this.joinProperty = joinProperty;
            return this;
        }

        /**
         * The parameters are kept as passed. With none given, varargs makes an empty array rather
         * than null, though getAndExpParams stays null until andExp is called.
         */
        public JoinQuery andExp(String andExp, Object... andExpParams) {
            this.andExp = andExp;
            this.andExpParams = andExpParams;
            return this;
        }

        public JoinQuery joinHint(ORMHint.JoinHint joinHint) {
            this.joinHint = joinHint;
            return this;
        }

        public String getJoinEntity() {
            return joinEntity;
        }

        public String getJoinEntityAlias() {
            return joinEntityAlias;
        }

        public String getProperty() {
            return property;
        }

        public String getJoinProperty() {
            return joinProperty;
        }

        public String getAndExp() {
            return andExp;
        }

        public Object[] getAndExpParams() {
            return andExpParams;
        }

        public ORMHint.JoinHint getJoinHint() {
            return joinHint;
        }
    }
}
