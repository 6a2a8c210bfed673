/*
 * Lists five custom functions and runs a sample formula through FormulaEngine, binding named
 * variables into a context map.
 */
package kd.bos.formula.functions;

import java.util.HashMap;
import java.util.Map;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.UDFunction;

public class UDFunctions {

    public static final UDFunction[] all = new UDFunction[]{new Sum(), new Max(), new Min(),new Avg(),new Count()};

    public static void main(String[] args) {

        // The two runs differ only in b, so they take opposite branches of the if.
        String expr = "if(b=1,max(1,8,2,3),min(1,2,0,3))";

        executeExpression(expr,new String[]{"b"},new Object[]{1});

        executeExpression(expr,new String[]{"b"},new Object[]{2});

    }

    static void executeExpression(String expr,String[] names,Object[] vars){
        // Names and vars are paired by index, so vars must be at least as long as names, and a
        // repeated name keeps its last value.
        Map<String,Object> ctx = new HashMap<>(names.length);

        for (int i = 0; i < names.length; i++) {
            ctx.put(names[i],vars[i]);
        }
        // The formula's result is discarded.
        FormulaEngine.execExcelFormula(expr,ctx,all);
    }
}
