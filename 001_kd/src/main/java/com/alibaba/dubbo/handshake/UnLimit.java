/*
 * Singleton Limit without a cap: ability always returns Integer.MAX_VALUE, the strongest capacity
 * possible.
 */
package com.alibaba.dubbo.handshake;

public class UnLimit implements Limit {

    private static final long serialVersionUID = 1L;
    private static final Limit instance = new UnLimit();

    @Override
    public int ability() {
        return Integer.MAX_VALUE;
    }

    public static Limit get() {
        return instance;
    }

}
