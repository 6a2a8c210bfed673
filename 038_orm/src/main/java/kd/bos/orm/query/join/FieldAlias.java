package kd.bos.orm.query.join;

/**
 * A property of a join query's entity (qName) and the column alias it is selected under.
 */
class FieldAlias {
    String qName;
    String alias;
}
