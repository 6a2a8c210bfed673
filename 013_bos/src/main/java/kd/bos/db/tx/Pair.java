package kd.bos.db.tx;

/**
 * The outcome of ending a transaction context: the context that becomes current (key) and the
 * error the end met, if any (value).
 */
class Pair<K, V> extends kd.bos.xdb.util.Pair<K, V> {

    Pair() {
    }

    Pair(K key, V value) {
        super(key, value);
    }
}
