/*
 * Returns how many arguments the count function received.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.UDFunction;

public class Count implements UDFunction {
    @Override
    public String getName() {
        return "count";
    }

    @Override
    public Object call(Object[] params) {
        // An array argument counts as one.
        return params.length;
    }
}
