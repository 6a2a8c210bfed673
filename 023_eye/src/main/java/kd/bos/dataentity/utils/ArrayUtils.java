package kd.bos.dataentity.utils;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Whether the array (null is empty) holds an element equal to value.
     */
    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object o : array) {
            if (o == null ? value == null : o.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
