/*
 * Compares two rows key by key. The first key column whose values differ decides the order, descs
 * flips the sign for that key, and rows that are equal on every key compare as 0.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Comparator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.util.AlgoUtil;

public class RowOrderComparator implements Comparator<Row> {
    private int len;
    private int[] orderIndexes;
    private boolean[] descs;

    /**
     * orderIndexes and descs are parallel arrays, and descs must be at least as long as
     * orderIndexes.
     */
    public RowOrderComparator(int[] orderIndexes, boolean[] descs) {
        this.orderIndexes = orderIndexes;
        this.descs = descs;
        this.len = orderIndexes.length;
    }

    @Override
    public int compare(Row row1, Row row2) {
        for (int i = 0; i < len; i++) {
            Object o1 = row1.get(orderIndexes[i]);
            Object o2 = row2.get(orderIndexes[i]);
            // Nulls sort first for an ascending key and last for a descending one. Two nulls count
            // as equal and fall through to the next key. Example: on an ascending key, null
            // against 5 gives -1.
            if (o1 == null) {
                if (o2 != null) {
                    return descs[i] ? 1 : -1;
                }
            } else {
                if (o2 == null) {
                    return descs[i] ? -1 : 1;
                }
                // Two Numbers are compared by value through AlgoUtil, so different numeric classes
                // can meet. A Number paired with a non-Number is rejected with AlgoException.
                if (o1 instanceof Number && o2 instanceof Number) {
                    int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
                    if(r != 0) {
                        return descs[i] ? -1 * r: r; 
                    }
                } else if (o1 instanceof Number && !(o2 instanceof Number)) {
                    throw new AlgoException(
                        "Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
                } else if (!(o1 instanceof Number) && o2 instanceof Number) {
                    throw new AlgoException(
                        "Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
                } else {
                    if (!(o1 instanceof Comparable)) {
                        throw new AlgoException("Value not be comparable:" + o1);
                    }
                    // Non-numeric values use the first value's own compareTo, which can throw
                    // ClassCastException if o2 is of an unrelated type.
                    int r = ((Comparable) o1).compareTo(o2);
                    if (r != 0) {
                        return descs[i] ? -1 * r : r;
                    }
                }
            }
        }
        return 0;
    }
}
