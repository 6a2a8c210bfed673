package kd.bos.db.temptable.pk.registry.db;

/**
 * Table-name suffixes: numbers written in base 36 (upper case).
 */
final class IntBase36Coder {

    private IntBase36Coder() {
    }

    static int toInt(String s) {
        return Integer.parseInt(s.trim(), 36);
    }

    static String toString(int i) {
        return Integer.toString(i, 36).toUpperCase();
    }
}
