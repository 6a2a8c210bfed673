/*
 * Delegates every Collection call to the wrapped collection coll, so what a script changes is seen
 * by whoever holds that collection, and unwrap gives the same object back. KList passes its list
 * up through KCollection(W), so a list wrapper and its collection side share one backing object.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Wraps a Collection for scripts; the no-arg constructor makes an ArrayList.
 */
@KSObject(name = "Collection", namespace = "")
public class KCollection<E, W extends Collection<E>> implements ScriptWrapper<W>, Collection<E> {

    /**
     * The backing collection, set only by a constructor; unwrap returns it as given, not a copy.
     */
    private W coll;

    @SuppressWarnings("unchecked")
    public KCollection() {
        // Erasure makes this cast unchecked: the new ArrayList is only a real W when W is a type
        // ArrayList satisfies, such as Collection or List.
        this((W) new ArrayList<E>());
    }

    public KCollection(W coll) {
        this.coll = coll;
    }

    @KSMethod
    public int size() {
        return coll.size();
    }

    @KSMethod
    public boolean isEmpty() {
        return coll.isEmpty();
    }

    @KSMethod
    public boolean contains(Object o) {
        return coll.contains(o);
    }

    @KSMethod
    public Iterator<E> iterator() {
        return coll.iterator();
    }

    @KSMethod
    public Object[] toArray() {
        return coll.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return coll.toArray(a);
    }

    @KSMethod
    public boolean add(E e) {
        return coll.add(e);
    }

    @KSMethod
    public boolean remove(Object o) {
        return coll.remove(o);
    }

    @KSMethod
    public boolean containsAll(Collection<?> c) {
        return coll.containsAll(c);
    }

    @KSMethod
    public boolean addAll(Collection<? extends E> c) {
        return coll.addAll(c);
    }

    @KSMethod
    public boolean removeAll(Collection<?> c) {
        return coll.removeAll(c);
    }

    @KSMethod
    public boolean retainAll(Collection<?> c) {
        return coll.retainAll(c);
    }

    @KSMethod
    public void clear() {
        coll.clear();
    }

    /**
     * Calls func(element, index) for each element of a copy, so the callback may change the
     * collection.
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        // i counts from 0 over the copy, so for [a, b] the calls are func(a, 0) then func(b, 1),
        // even if func adds or removes elements meanwhile.
        int i = 0;
        for (E e : new ArrayList<E>(coll)) {
            func.call(e, i++);
        }
    }

    @Override
    public W unwrap() {
        return coll;
    }
}
