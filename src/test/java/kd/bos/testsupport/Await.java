package kd.bos.testsupport;

import java.util.function.BooleanSupplier;

public final class Await {
    private Await() {
    }

    /**
     * Polls the condition until it holds or the time is up; returns whether it held.
     */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
