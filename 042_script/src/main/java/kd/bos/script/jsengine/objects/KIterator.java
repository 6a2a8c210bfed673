/*
 * Delegates hasNext, next and remove to the wrapped iterator and gives it back through unwrap.
 */
package kd.bos.script.jsengine.objects;

import java.util.Iterator;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Wraps an Iterator for scripts. The no-arg constructor leaves iter null.
 */
@KSObject(name = "Iterator", namespace = "", publishing = false)
public class KIterator<E, W extends Iterator<E>> implements ScriptWrapper<W>, Iterator<E> {
    private W iter;

    public KIterator() {
    }

    public KIterator(W iter) {
        this.iter = iter;
    }

    /**
     * While iter is null, as after the no-arg constructor, each of these delegating calls throws
     * NullPointerException.
     */
    @KSMethod
    public boolean hasNext() {
        return iter.hasNext();
    }

    @KSMethod
    public E next() {
        return iter.next();
    }

    @KSMethod
    public void remove() {
        iter.remove();
    }

    @Override
    public W unwrap() {
        return iter;
    }
}
