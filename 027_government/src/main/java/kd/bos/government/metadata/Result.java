package kd.bos.government.metadata;

import java.util.Date;

/**
 * One result of a metadata query (for the database a Row).
 */
public interface Result {

    /**
     * The column's value as text (null stays null).
     */
    String getString(String name);

    /**
     * The column's value as a date (a timestamp or a date column), or null.
     */
    Date getDate(String name);
}
