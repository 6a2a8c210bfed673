/*
 * Averages the formula arguments through KDNumber.avg under the function name avg.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.KDNumber;
import kd.bos.formula.excel.UDFunction;

public class Avg implements UDFunction {
    @Override
    public String getName() {
        return "avg";
    }

    @Override
    public Object call(Object[] params) {
        // When the first argument is an array, only that array is averaged and any later arguments
        // are ignored.
        if (params[0] instanceof Object[]) {
            return KDNumber.avg((Object[])params[0]);
        }
        return KDNumber.avg(params);
    }
}
