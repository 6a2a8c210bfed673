/*
 * Adapts a ListIterator for scripts, forwarding backward moves, index queries, remove, set and add
 * to the wrapped iterator.
 */
package kd.bos.script.jsengine.objects;

import java.util.ListIterator;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "ListIterator", namespace = "", publishing = false)
public class KListIterator<E> extends KIterator<E, ListIterator<E>> implements ListIterator<E> {
    /**
     * Kept alongside the copy given to KIterator. The no-arg constructor leaves it null, so the
     * forwarding methods then throw NullPointerException.
     */
    private ListIterator<E> listIter;

    public KListIterator() {
    }

    public KListIterator(ListIterator<E> listIter) {
        super(listIter);
        this.listIter = listIter;
    }

    @KSMethod
    public boolean hasPrevious() {
        return listIter.hasPrevious();
    }

    @KSMethod
    public E previous() {
        return listIter.previous();
    }

    @KSMethod
    public int nextIndex() {
        return listIter.nextIndex();
    }

    @KSMethod
    public int previousIndex() {
        return listIter.previousIndex();
    }

    @KSMethod
    public void remove() {
        // Follows the ListIterator contract: it removes the element last returned by next or
        // previous, and throws IllegalStateException if there is none.
        listIter.remove();
    }

    @KSMethod
    public void set(E e) {
        listIter.set(e);
    }

    @KSMethod
    public void add(E e) {
        listIter.add(e);
    }

    @Override
    public ListIterator<E> unwrap() {
        return listIter;
    }
}
