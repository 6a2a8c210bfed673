/*
 * Adds List's index-based calls over KCollection, each delegated to list. The same object goes to
 * KCollection as well, so collection and list calls act on one backing list.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Wraps a List for scripts (script type ArrayList); the no-arg constructor makes an ArrayList.
 */
@KSObject(name = "ArrayList", namespace = "")
public class KList<E, W extends List<E>> extends KCollection<E, W> implements ScriptWrapper<W>, List<E> {

    /**
     * The object KCollection holds as coll, kept here typed as a List so index calls need no cast.
     */
    private W list;

    @SuppressWarnings("unchecked")
    public KList() {
        // As in KCollection, the cast is unchecked and only fits a W that ArrayList satisfies.
        this((W) new ArrayList<E>());
    }

    public KList(W list) {
        super(list);
        this.list = list;
    }

    @KSMethod
    public E get(int index) {
        return list.get(index);
    }

    @KSMethod
    public E set(int index, E element) {
        return list.set(index, element);
    }

    @KSMethod
    public void add(int index, E element) {
        list.add(index, element);
    }

    /**
     * Removes by position; KCollection's remove(Object) removes by value, and Java picks between
     * them by the argument's static type.
     */
    @KSMethod
    public E remove(int index) {
        return list.remove(index);
    }

    @KSMethod
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @KSMethod
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @KSMethod
    public boolean addAll(int index, java.util.Collection<? extends E> c) {
        return list.addAll(index, c);
    }

    @KSMethod
    public ListIterator<E> listIterator() {
        return list.listIterator();
    }

    @KSMethod
    public ListIterator<E> listIterator(int index) {
        return list.listIterator(index);
    }

    @KSMethod
    public List<E> subList(int fromIndex, int toIndex) {
        // The result is a view, so changes through it reach the backing list.
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public W unwrap() {
        return list;
    }
}
