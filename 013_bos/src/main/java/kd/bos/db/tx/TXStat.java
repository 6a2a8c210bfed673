package kd.bos.db.tx;

/**
 * Counts of the transaction contexts one outermost context saw on its thread: contexts entered,
 * real transactions begun (non-implicit roots), the deepest nesting reached and the present depth.
 */
public class TXStat {
    private int enterCount;
    private int txCount;
    private int depth;
    private int maxDepth;

    void enter(long ctxId, boolean newTransaction) {
        enterCount++;
        if (newTransaction) {
            txCount++;
        }
        depth++;
        if (depth > maxDepth) {
            maxDepth = depth;
        }
    }

    void exit(TXContext ctx) {
        if (depth > 0) {
            depth--;
        }
    }

    public int getEnterCount() {
        return enterCount;
    }

    @Override
    public String toString() {
        return "TXStat{enter=" + enterCount + ", tx=" + txCount + ", depth=" + depth + ", maxDepth=" + maxDepth + '}';
    }
}
