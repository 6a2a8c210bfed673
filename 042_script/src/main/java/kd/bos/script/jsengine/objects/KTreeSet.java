/*
 * Script TreeSet: a KSet backed by a TreeSet, which keeps its elements sorted.
 */
package kd.bos.script.jsengine.objects;

import java.util.TreeSet;

import kd.bos.script.annotations.KSObject;

@KSObject(name = "TreeSet", namespace = "")
public class KTreeSet<E> extends KSet<E, TreeSet<E>> {

    public KTreeSet() {
        this(new TreeSet<E>());
    }

    public KTreeSet(TreeSet<E> set) {
        super(set);
    }
}
