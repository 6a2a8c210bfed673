package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rows of an entry, owned by a parent entity. Every add goes through add(int, item), which
 * subclasses check; an added DynamicObject takes the collection's parent as its own.
 */
public class DataEntityCollection<T> extends ArrayList<T> {
    private static final long serialVersionUID = -8013530404186462937L;

    protected Object parent;

    public DataEntityCollection() {
    }

    public DataEntityCollection(Object parent) {
        this.parent = parent;
    }

    /**
     * Holds the rows of list as they are.
     */
    public DataEntityCollection(Object parent, List<T> list) {
        super(list);
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public void add(int index, T item) {
        if (parent != null && item instanceof DynamicObject) {
            ((DynamicObject) item).setParent(parent);
        }
        super.add(index, item);
    }

    @Override
    public boolean add(T item) {
        add(size(), item);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        for (T item : items) {
            add(item);
        }
        return !items.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> items) {
        for (T item : items) {
            add(index++, item);
        }
        return !items.isEmpty();
    }
}
