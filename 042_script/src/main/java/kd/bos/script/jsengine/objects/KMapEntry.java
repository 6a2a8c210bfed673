/*
 * Presents one Map.Entry to scripts, forwarding key and value access to it.
 */
package kd.bos.script.jsengine.objects;

import java.util.Map;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "MapEntry", namespace = "", publishing = false)
public class KMapEntry<K, V> implements ScriptWrapper<Map.Entry<K, V>>, Map.Entry<K, V> {

    private Map.Entry<K, V> entry;

    public KMapEntry() {
    }

    public KMapEntry(Map.Entry<K, V> entry) {
        this.entry = entry;
    }

    @KSMethod
    public K getKey() {
        return entry.getKey();
    }

    @KSMethod
    public V getValue() {
        return entry.getValue();
    }

    @KSMethod
    public V setValue(V value) {
        // Goes to the wrapped entry and returns the old value. When that entry came from a map's
        // entrySet, the map sees the new value.
        return entry.setValue(value);
    }

    @Override
    public Map.Entry<K, V> unwrap() {
        return entry;
    }
}
