/*
 * Finds the smallest formula argument through KDNumber.min under the function name min.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.KDNumber;
import kd.bos.formula.excel.UDFunction;

public class Min implements UDFunction {
    @Override
    public String getName() {
        return "min";
    }

    @Override
    public Object call(Object[] params) {
        // When the first argument is an array, only that array is searched and any later arguments
        // are ignored.
        if (params[0] instanceof Object[]) {
            return KDNumber.min((Object[])params[0]);
        }
        return KDNumber.min(params);
    }
}
