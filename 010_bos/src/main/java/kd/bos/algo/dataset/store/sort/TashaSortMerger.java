/*
 * Sorts rows from one or more input iterators and returns them as one ordered stream, using three
 * pool threads linked by queues. The reader fills a fixed set of buffers taken from emptyQueue.
 * The sorter sorts each full buffer, and the spiller either keeps the buffers in memory or, once a
 * SPILL marker arrives, writes each one to a spill file and recycles it. The result is set once
 * and getIterator blocks for it. Callers write all inputs, then writeEof, then read once.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.Iterators;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;

/**
 * 排序写入/获取是两阶段操作，不允许随机写入、随机获取第n行
 */
public class TashaSortMerger {
    /**
     * Bounded by bufferCount, so putInput blocks once that many inputs are waiting for the reader.
     */
    private BlockingQueue<InputElement> inputQueue = null;
    private BlockingQueue<BufferElement> emptyQueue = null;
    private BlockingQueue<BufferElement> sortQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<BufferElement> spillQueue = new LinkedBlockingQueue<>();
    /**
     * Set only by the reading thread when the first buffer fills, so at most one SPILL marker is
     * ever queued.
     */
    private boolean startSpill = false;
    private RowOrderComparator comparator = null;
    private RowMeta rowMeta;

    /**
     * All buffers are created up front and circulate through the queues, so rows held in memory
     * stay bounded. Example: 3 buffers of 1000 rows hold at most 3000 rows.
     */
    public TashaSortMerger(RowMeta rowMeta, int[] orderIndexes, boolean[] descs, int bufferCount, int bufferMaxRowCount) {
        this.rowMeta = rowMeta;
        comparator = new RowOrderComparator(orderIndexes, descs);
        inputQueue = new LinkedBlockingQueue<>(bufferCount);
        emptyQueue = new LinkedBlockingQueue<>(bufferCount);
        for (int i = 0; i < bufferCount; i++) {
            TashaSortBuffer buffer = new TashaSortBuffer(this.comparator, bufferMaxRowCount);
            emptyQueue.add(new TashaSortMerger.BufferElement(buffer));
        }
    }
    
    private boolean threadStarted = false;

    /**
     * The iterator is queued before the threads start. The first call starts one reading, one
     * sorting and one spilling thread, and later calls only queue.
     */
    public void writeInput(Iterator<Row> input) {
        putInput(new InputElement(input));
        if(!threadStarted) {
            initThread(1, 1);
            threadStarted = true;
        }
    }
    
    private boolean readFinished;
    private int rowCount = 0;
    private Object rowCountLock = new Object();
    
    public void writeEof() {
        // Skipped once a result exists, because the reader has stopped taking input by then. After
        // a failure the end marker is only offered, so a reader still waiting for input can end.
        if (result != null) return;
        if (resultException != null) {
            inputQueue.offer(EOF_INPUT);
            return;
        }
        // A blocking put, so the end marker is not dropped when the input queue is full.
        putInput(EOF_INPUT);
    }

    /**
     * put is retried after an interrupt and abandoned only once the merger is closed. The
     * interrupt flag is restored afterwards so the caller still sees it.
     */
    private void putInput(InputElement element) {
        boolean interrupted = false;
        while (true) {
            try {
                inputQueue.put(element);
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
                if (closed) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Polls every 5 ms until the reader marks the input finished or an error is recorded. The
     * count includes a row that overflowed a buffer only once, even though that row is added to
     * the next buffer later.
     */
    public int getRowCount() {
        while (!readFinished && resultException == null) {
            synchronized (rowCountLock) {
                try {
                    rowCountLock.wait(5);
                } catch (InterruptedException ignore) {}
            }
        }
        if (resultException != null) {
            throw new AlgoException("Error obtaining the sorted input: " + resultException.getMessage(), resultException);
        }
        return rowCount;
    }
    
    /**
     * Blocks for the next input and returns null for the end marker, which ends the reading loop.
     * Interrupts are ignored so the reader keeps waiting.
     */
    private Iterator<Row> takeInput() {
        while(true) {
            try {
                InputElement element = inputQueue.take();
                if (element == null) {
                    continue;
                } else if (element == EOF_INPUT) {
                    return null;
                } else {
                    return element.iter;
                }
            } catch (InterruptedException ex) {
                // ignore it and re-wait
            }
        }
    }

    /**
     * Setting closed makes every worker loop stop at its next check. Pending buffers are
     * discarded, and each spill writer registered so far is closed; a writer registered later is
     * closed in registerWriter.
     */
    public void close() {
        this.closed = true;
        emptyQueue.clear();
        sortQueue.clear();
        spillQueue.clear();
        synchronized (writers) {
            for (SpillWriter writer : writers) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
    
    private void initThread(int sortParallel, int spillParallel) {
        // Only the first failure that happens before close is recorded. The handler then closes
        // the merger so the other threads stop too.
        ExceptionHandler<IOException> exceptionHandler = new ExceptionHandler<IOException>() {
            @Override
            public void handleException(IOException exception) {
                if (!closed) {
                    setResultException(exception);
                    close();
                }
            }
        };
        
        Runnable runnable = new ReadingRunnable(exceptionHandler, "Algo-SortMerger-Read");
        SortThreadPools.execute(runnable);
        
        for (int i = 0; i < sortParallel; i++) {
            runnable = new SortRunnable(exceptionHandler, "Algo-SortMerger-Sort");
            SortThreadPools.execute(runnable);
        }
        
        for (int i = 0; i < spillParallel; i++) {
            runnable = new SpillRunnable(exceptionHandler, "Algo-SortMerger-Spill");
            SortThreadPools.execute(runnable);
        }
    }

    /**
     * The markers carry no buffer and are recognised only by identity, so sharing them statically
     * across mergers is harmless.
     */
    private static BufferElement SPILL_ELEMENT = new BufferElement();
    private static BufferElement EOF_ELEMENT = new BufferElement();
    private static InputElement EOF_INPUT = new InputElement(null);

    private static class BufferElement {
        private TashaSortBuffer buffer;
        BufferElement(){}
        BufferElement(TashaSortBuffer buffer){
            this.buffer = buffer;
        }
    }
    
    private static class InputElement {
        private Iterator<Row> iter;
        InputElement(Iterator<Row> iter) {
            this.iter = iter;
        }
    }
    
    private class ReadingRunnable extends RunnableBase {
        protected ReadingRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
            super(exceptionHandler, name);
        }

        /**
         * Each input is poured into the current buffer. When a buffer refuses a row, that row is
         * held in failedRow and placed first into the next empty buffer, so no row is lost across
         * the switch.
         */
        @Override protected void go() throws IOException {
            Iterator<Row> input = null;
            TashaSortMerger.BufferElement element = null;
            TashaSortBuffer buffer = null;
            Row failedRow = null;
            while (!closed) {
                input = takeInput();
                if (input == null) {
                    break;
                }
                while (!closed) {
                    while (!closed && buffer == null) {
                        try {
                            // The 100 ms timeout lets the reader notice close while it waits for
                            // the spiller to return a buffer.
                            element = emptyQueue.poll(100, TimeUnit.MILLISECONDS);
                            if (element == null) {
                                continue;
                            }
                            buffer = element.buffer;
                            if (failedRow != null) {
                                // A buffer from emptyQueue is empty, whether new or reset by the
                                // spiller, so this add succeeds when the buffer size is at least
                                // 1.
                                buffer.addRow(failedRow);
                                failedRow = null;
                            }
                            break;
                        } catch (InterruptedException iex) {
                            // ignore it move on
                        }
                    }
                    boolean fullBuffer = false;
                    while (!closed && input.hasNext()) {
                        Row row = input.next();
                        rowCount++;
                        if (!buffer.addRow(row)) {
                            failedRow = row;
                            fullBuffer = true;
                            break;
                        }
                    }
                    // When an input ends without filling the buffer, the loop moves to the next
                    // input with the same buffer, so rows from several inputs can share one
                    // buffer.
                    if (fullBuffer) {
                        sortQueue.add(element);
                        element = null;
                        buffer = null;
                        // The marker follows the first full buffer and tells the spiller that
                        // memory is not enough. Example: with 1000-row buffers and 1500 rows,
                        // buffer one fills on row 1001 and the marker is sent; row 1001 starts
                        // buffer two, which ends with 500 rows, so two files are written.
                        if (!startSpill) {
                            startSpill = true;
                            sortQueue.add(SPILL_ELEMENT);
                        }
                    } else {
                        break;
                    }
                }
            }
            // The last, partly filled buffer is queued ahead of the end marker, even when it holds
            // no rows.
            if (element != null) {
                sortQueue.add(element);
            }
            sortQueue.add(EOF_ELEMENT);
            // readFinished is set only after the markers are queued, and waiting getRowCount
            // callers are woken so they read the final count.
            readFinished = true;
            synchronized (rowCountLock) {
                rowCountLock.notifyAll();
            }
        }
    }
    
    private class SortRunnable extends RunnableBase {
        protected SortRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
            super(exceptionHandler, name);
        }
        
        /**
         * Buffers are sorted in the order they arrive, and markers pass through unchanged, so the
         * spiller sees the reader's sequence. After the end marker is forwarded the thread
         * returns; if the thread stops because of close, it sends an end marker itself.
         */
        @Override protected void go() throws IOException {
            TashaSortMerger.BufferElement element = null;
            while (!closed) {
                while (!closed) {
                    try {
                        element = sortQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (element == null) {
                            continue;
                        }
                        if (element == SPILL_ELEMENT) {
                            spillQueue.add(element);
                            break;
                        } else if (element == EOF_ELEMENT) {
                            spillQueue.add(element);
                            end();
                            return;
                        }
                        element.buffer.doSort();
                        spillQueue.add(element);
                        element = null;
                        break;
                    } catch (InterruptedException iex) {
                        // Ignore it, move on.
                    }
                }
            }
            spillQueue.add(TashaSortMerger.EOF_ELEMENT);
        }
        
        private void end() {
        
        }
    }
    
    private class SpillRunnable extends RunnableBase {
        protected SpillRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
            super(exceptionHandler, name);
        }
        
        /**
         * The first phase caches sorted buffers until either marker arrives. An end marker means
         * no buffer ever filled, so everything can stay in memory; a SPILL marker switches to
         * writing files.
         */
        @Override protected void go() throws IOException {
            Queue<BufferElement> cache = new ArrayDeque<>();
            boolean cacheOnly = false;
            while (!closed && isRunning()) {
                TashaSortMerger.BufferElement element;
                try {
                    element = spillQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (element == null) {
                        continue;
                    }
                } catch (InterruptedException iex) {
                    throw new IOException("The spilling thread was interrupted.");
                }
                if (element == SPILL_ELEMENT) {
                    break;
                } else if (element == EOF_ELEMENT) {
                    cacheOnly = true;
                    break;
                }
                cache.add(element);
            }
            if(closed || !isRunning()) return;
            if (cacheOnly) {
                // With no buffer the result is an empty iterable. With one buffer the result is
                // that buffer itself, whose iterator hands out its sorted rows. With more buffers
                // they are merged.
                if (cache.isEmpty()) {
                    setResult(Iterators.emptyable);
                } else if (cache.size() == 1) {
                    setResult(cache.poll().buffer);
                } else {
                    ArrayList<Iterable<Row>> iterables = new ArrayList<>();
                    for(BufferElement ele : cache) {
                        iterables.add(ele.buffer);
                    }
                    MergeIterable mergeIterable = new MergeIterable(iterables, comparator);
                    setResult(mergeIterable);
                }
                return;
            }
            
            // The second phase writes cached buffers first and then the ones still arriving. Each
            // sorted buffer goes to a new spill file, is reset, and returns to emptyQueue so a
            // waiting reader can continue.
            while (!closed) {
                TashaSortMerger.BufferElement element;
                try {
                    element = takeNext(cache);
                } catch (InterruptedException iex) {
                    if(isRunning()) continue;
                    return;
                }
                if(closed || !isRunning()) return;
                if (element == EOF_ELEMENT) {
                    break;
                } else {
                    SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
                    registerWriter(writer);
                    // iterator detaches the rows from the buffer, so the writer reads them while
                    // the buffer is already empty.
                    writer.writeRowIter(element.buffer.iterator());
                    element.buffer.reset();
                    emptyQueue.add(element);
                }
            }
            
            // Each spill file is itself sorted, so merging them in write order gives the final
            // order.
            ArrayList<Iterable<Row>> iterables = new ArrayList<>();
            for(SpillWriter writer : writers) {
                iterables.add(writer);
            }
            MergeIterable mergeIterable = new MergeIterable(iterables, comparator);
            setResult(mergeIterable);
        }
        
        private TashaSortMerger.BufferElement takeNext(Queue<BufferElement> cache) throws InterruptedException {
            // Cached buffers are used before taking from the queue, which keeps them in arrival
            // order.
            return cache.isEmpty() ? spillQueue.take() : cache.poll();
        }
    }
    
    private boolean closed;
   
    private ArrayList<SpillWriter> writers = new ArrayList<>();
    
    /**
     * Registration holds the same lock as close, so a writer created after close is closed at
     * once.
     */
    private void registerWriter(SpillWriter writer) {
        synchronized (writers) {
            writers.add(writer);
            if (closed) {
                try {
                    writer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private Object resultLock = new Object();
    private Iterable<Row> result;
    private Exception resultException;
    
    /**
     * A result arriving after an error is ignored; otherwise getIterator waiters are woken.
     */
    private void setResult(Iterable<Row> result) {
        synchronized (resultLock) {
            if (resultException == null) {
                this.result = result;
                resultLock.notifyAll();
            }
        }
    }
    
    /**
     * Only the first error is kept, and getIterator and getRowCount report it.
     */
    private void setResultException(Exception exception) {
        synchronized (resultLock) {
            if (resultException == null) {
                resultException = exception;
                resultLock.notifyAll();
            }
        }
    }
    
    private boolean iterated = false;
    /**
     * Single use: this waits on resultLock until a result or an error is set, rethrows an error as
     * AlgoException, and otherwise returns one iterator over the result.
     */
    public Iterator<Row> getIterator() throws InterruptedException {
        if(iterated) {
            throw new AlgoException("Can't get Iterator twice.");
        }
        synchronized (resultLock) {
            while (result == null && resultException == null) {
                resultLock.wait();
            }
            if (resultException != null) {
                throw new AlgoException("Error obtaining the sorted input: " + resultException.getMessage(), resultException);
            }
            iterated = true;
            return result.iterator();
        }
    }
    
    private interface ExceptionHandler<E extends Throwable> {
        void handleException(E exception);
    }
    
    /**
     * go runs under the thread's given name with this object as the uncaught exception handler.
     * Any throwable is wrapped into an IOException for the shared handler, and the name and
     * handler are restored afterwards because pool threads are reused.
     */
    protected abstract class RunnableBase implements Runnable, Thread.UncaughtExceptionHandler {
        private final ExceptionHandler<IOException> exceptionHandler;
        private volatile boolean alive;
        private String name;

        protected RunnableBase(ExceptionHandler<IOException> exceptionHandler, String name) {
            this.name = name;
            this.exceptionHandler = exceptionHandler;
            this.alive = true;
        }

        public void run() {
            final String oldName = Thread.currentThread().getName();
            try {
                Thread.currentThread().setName(this.name);
                Thread.currentThread().setUncaughtExceptionHandler(this);
                go();
            } catch(Throwable t) {
                internalHandleException(new IOException("Thread '" + this.name + "' terminated due to an exception: " + t.getMessage(), t));
            } finally {
                if(oldName != null) {
                    Thread.currentThread().setName(oldName);
                }
                Thread.currentThread().setUncaughtExceptionHandler(null);
            }
        }

        protected abstract void go() throws IOException;

        public boolean isRunning() {
            return this.alive;
        }

        public void shutdown() {
            this.alive = false;
        }

        /**
         * Nothing is reported after shutdown, and a failure inside the handler itself is
         * swallowed.
         */
        protected final void internalHandleException(IOException ioex) {
            if (!isRunning()) {
                return;
            }
            if (this.exceptionHandler != null) {
                try {
                    this.exceptionHandler.handleException(ioex);
                } catch (Throwable ignored) {}
            }
        }

        public void uncaughtException(Thread t, Throwable e) {
            internalHandleException(new IOException("Thread '" + t.getName() + "' terminated due to an uncaught exception: " + e.getMessage(), e));
        }
    }
}
