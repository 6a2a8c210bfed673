/*
 * Adds up the formula arguments through KDNumber.sum under the function name sum.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.KDNumber;
import kd.bos.formula.excel.UDFunction;

public class Sum implements UDFunction {
    @Override
    public String getName() {
        return "sum";
    }

    @Override
    public Object call(Object[] params) {
        // When the first argument is an array, only that array is summed and any later arguments
        // are ignored.
        if (params[0] instanceof Object[]) {
            return KDNumber.sum((Object[])params[0]);
        }
        return KDNumber.sum(params);
    }
}
