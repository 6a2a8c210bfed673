/*
 * Converts between Row and RowX, one row at a time or lazily over iterators and iterables. A RowX
 * becomes a Row by being wrapped in RowXAsRow. A Row becomes a RowX by unwrapping when it is a
 * RowXAsRow. Otherwise its values are taken from AbstractRow, passed through RowFactory.convert
 * with the metadata, and used to build a new RowX. Null converts to null in both directions.
 */
package kd.bos.algo.dataset.store.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.RowXAsRow;
import kd.bos.algox.RowX;

public class RowConvert {

    public static Row toRow(RowMeta rowMeta, RowX rowX) {
        if (rowX == null) {
            return null;
        }
        return new RowXAsRow(rowMeta, rowX);
    }

    public static RowX toRowX(RowMeta rowMeta, Row row) {
        if (row == null) {
            return null;
        }
        // This shortcut makes toRowX(toRow(x)) return the same RowX object x.
        if (row instanceof RowXAsRow) {
            return ((RowXAsRow)row).getRowX();
        }
        // Any other Row must be an AbstractRow, or this cast throws ClassCastException.
        Object[] values = ((AbstractRow)row).values();
        RowFactory.convert(rowMeta, values);
        return new RowX(values);
    }

    /**
     * Each iterator() call opens a new pass over the source iterable, so the result can be
     * iterated more than once if the source allows it.
     */
    public static Iterable<Row> toRowIterable(final RowMeta rowMeta, final Iterable<RowX> iterable) {
        return new Iterable<Row>() {

            @Override
            public Iterator<Row> iterator() {
                return toRowIterator(rowMeta, iterable.iterator());
            }

        };
    }

    /**
     * Converts one element per next call, and null elements come out as null. remove is not
     * overridden, so the Iterator default throws UnsupportedOperationException.
     */
    public static Iterator<Row> toRowIterator(final RowMeta rowMeta, final Iterator<RowX> iter) {
        return new Iterator<Row>() {

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Row next() {
                return toRow(rowMeta, iter.next());
            }

        };
    }

    public static Iterator<RowX> toRowXIterator(final RowMeta rowMeta, final Iterator<Row> iter) {
        return new Iterator<RowX>() {

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public RowX next() {
                return toRowX(rowMeta, iter.next());
            }

        };
    }

}
