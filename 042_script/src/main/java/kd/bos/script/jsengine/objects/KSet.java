/*
 * Wraps any Set for scripts, a HashSet by default. The same set goes to KCollection and is also
 * kept here so unwrap can return it.
 */
package kd.bos.script.jsengine.objects;

import java.util.HashSet;
import java.util.Set;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "HashSet", namespace = "")
public class KSet<E, W extends Set<E>> extends KCollection<E, W> implements ScriptWrapper<W>, Set<E> {

    private W set;

    public KSet() {
        this((W) new HashSet<E>());
    }

    public KSet(W set) {
        super(set);
        this.set = set;
    }

    @Override
    public W unwrap() {
        return set;
    }
}
