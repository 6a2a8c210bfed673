package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-alone contexts (TX.__getAloneConnection) a thread opened in its current unit of work,
 * kept with the thread until its thread locals are released.
 */
class MockAloneContexts {
    private final List<TXContext> contexts = new ArrayList<>(2);

    void add(TXContext ctx) {
        contexts.add(ctx);
    }

    @Override
    public String toString() {
        return contexts.toString();
    }
}
