/*
 * Wraps any Map for scripts, a HashMap by default, and forwards each Map method to it. Changes
 * made through this object and through unwrap therefore affect the same map. forEach adds a script
 * callback over the entries.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "HashMap", namespace = "")
public class KMap<K, V, W extends Map<K, V>> implements ScriptWrapper<W>, Map<K, V> {

    private W map;

    public KMap() {
        // Subclasses with a different W pass their own map through the other constructor instead.
        this((W) new HashMap<K, V>());
    }

    public KMap(W map) {
        this.map = map;
    }

    @KSMethod
    public int size() {
        return map.size();
    }

    @KSMethod
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @KSMethod
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @KSMethod
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @KSMethod
    public V get(Object key) {
        return map.get(key);
    }

    @KSMethod
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @KSMethod
    public V remove(Object key) {
        return map.remove(key);
    }

    @KSMethod
    public void putAll(Map<? extends K, ? extends V> m) {
        map.putAll(m);
    }

    @KSMethod
    public void clear() {
        map.clear();
    }

    @KSMethod
    public Set<K> keySet() {
        // keySet, values and entrySet return the map's own views, so removals through them change
        // the map.
        return map.keySet();
    }

    @KSMethod
    public Collection<V> values() {
        return map.values();
    }

    @KSMethod
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /**
     * The callback gets key, value and a zero-based visit count: for keys a and b it is called
     * with (a, va, 0), then (b, vb, 1).
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        int i = 0;
        // Iterates a copy of the keys, so the callback may put or remove. Order is the map's own
        // order. A key removed by an earlier callback is still visited, with a null value.
        for (Object key : new ArrayList<K>(map.keySet())) {
            func.call(key, map.get(key), i++);
        }
    }

    @Override
    public W unwrap() {
        return map;
    }
}
