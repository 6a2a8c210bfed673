/*
 * Finds the largest formula argument through KDNumber.max under the function name max.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.KDNumber;
import kd.bos.formula.excel.UDFunction;

public class Max implements UDFunction {
    @Override
    public String getName() {
        return "max";
    }

    @Override
    public Object call(Object[] params) {
        // When the first argument is an array, only that array is searched and any later arguments
        // are ignored.
        if (params[0] instanceof Object[]) {
            return KDNumber.max((Object[]) params[0]);
        }
        return KDNumber.max(params);
    }
}
