package kd.bos.dataentity;

import java.util.List;

/**
 * How OrmUtils.sync brings a target list in line with a source list: which items match, how a
 * matched target takes the source's data, and how targets are made, added and removed.
 */
public interface IListSyncFunction<S, T> {
    boolean equals(S source, T target);

    void update(S source, T target);

    /**
     * A new target for a source that matched none; null makes none.
     */
    T create(S source);

    void add(List<T> targets, T item);

    void remove(List<T> targets, T item, int index);
}
