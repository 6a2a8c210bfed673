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
    private List<Iterable<Row>> sources;
    
    /**
     * The sources are kept here, and each iterator() call takes fresh iterators from them,
     * so every call merges the same underlying streams from the start.
     */
    public MergeIterable(List<Iterable<Row>> list, Comparator<Row> comparator) {
        this.comparator = comparator;
        this.sources = new ArrayList<>(list);
    }
    
    @Override
    public Iterator<Row> iterator() {
        children = new ArrayList<>();
        for (Iterable<Row> source : sources) {
            children.add(source.iterator());
        }
        try {
            return new MergeIterator(children, comparator);
        } catch (IOException e) {
            throw new AlgoException(e);
        }
    }
}
