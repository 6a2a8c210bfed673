/*
 * Sorts the compound identifiers of an expression tree by whether the context knows them. Each
 * visited CompoundId is keyed by its toString and filed once, in first-seen order, into the valid
 * or invalid list according to ctx.contains. Other node kinds are ignored.
 */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 表达式检查器
 */
public class VerifyVisitor implements Visitor {
    private ArrayList<String> validSymbols = new ArrayList<String>();
    private ArrayList<String> invalidSymbols = new ArrayList<String>();
    private ExecuteContext ctx;

    public VerifyVisitor(ExecuteContext ctx) {
        this.ctx = ctx;
    }

    public void visit(Expr expr) {
        if (expr instanceof CompoundId) {
            CompoundId id = (CompoundId) expr;
            String key = id.toString();
            if (!ctx.contains(key)) {
                if (!invalidSymbols.contains(key)) {
                    invalidSymbols.add(key);
                }
            } else {
                if (!validSymbols.contains(key)) {
                    validSymbols.add(key);
                }
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so later visits keep changing it.
     */
    public List<String> getInvalidSymboList() {
        return invalidSymbols;
    }
    
    public List<String> getValidSymboList() {
        return validSymbols;
    }
}
