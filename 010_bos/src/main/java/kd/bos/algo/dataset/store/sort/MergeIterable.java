package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

/**
 * Merges several row sources, each already sorted by the same comparator, into one sorted
 * sequence.
 */
public class MergeIterable implements Iterable<Row> {
    private ArrayList<Iterator<Row>> children = new ArrayList<>();
    private Comparator<Row> comparator;
    
    /**
     * The source iterators are taken once, here, so every iterator() call merges the same
     * underlying streams.
     */
    public MergeIterable(List<Iterable<Row>> list, Comparator<Row> comparator) {
        this.comparator = comparator;
        for (Iterable<Row> able : list) {
            children.add(able.iterator());
        }
    }
    
    @Override
    public Iterator<Row> iterator() {
        try {
            return new MergeIterator(children, comparator);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }
}
