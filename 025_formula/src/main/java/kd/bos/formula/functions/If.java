/*
 * Returns one of two argument values, chosen by a boolean condition, under the name if.
 */
package kd.bos.formula.functions;

import kd.bos.formula.excel.UDFunction;

public class If implements UDFunction{

    @Override
    public String getName() {
        return "if";
    }

    @Override
    public Object call(Object[] params) {
        // A non-Boolean condition throws ClassCastException, and a null one throws
        // NullPointerException on unboxing.
        Boolean b = (Boolean) params[0];
        if ( b ) {
            return params[1];
        }
        return params[2];
    }
}
