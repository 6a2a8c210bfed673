/*
 * Wraps a Dropwizard Metrics counter and forwards every increment, decrement and read to it, so
 * the value is held by the wrapped counter and not by this class.
 */
package kd.bos.metric;

/**
 * 计数器
 *
 */
public class Counter implements Metric, Counting {

    private com.codahale.metrics.Counter codCounter;

    public Counter(com.codahale.metrics.Counter counter) {
        this.codCounter = counter;
    }

    /**
     * 计数器 +1
     */
    public void inc() {
        codCounter.inc();
    }

    /**
     *
     * 计数器 + n
     *
     * @param n
     */
    public void inc(long n) {
        codCounter.inc(n);
    }

    /**
     * 计数器 -1
     */
    public void dec() {
        codCounter.dec();
    }

    /**
     * 计数器 -n
     *
     * @param n
     */
    public void dec(long n) {
        // A negative n raises the count, since dec(n) subtracts n.
        codCounter.dec(n);
    }

    /**
     *
     * 计数器当前值
     *
     * @return
     */
    @Override
    public long getCount() {
        return codCounter.getCount();
    }
    
}
