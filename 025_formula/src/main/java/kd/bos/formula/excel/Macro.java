/*
 * Represents a bare-name constant in a formula and resolves it at execution time through a static,
 * case-insensitive table of executors. The static block registers TRUE, FALSE and NULL, and
 * registerExecutor upper-cases each key. isMacro lets a caller test a name before building a
 * Macro, and execute later looks the name up again and runs the matching executor.
 */
package kd.bos.formula.excel;

import java.util.HashMap;

public class Macro extends ExprBase {
    
    private String name;
    
    public Macro(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public Object execute(ExecuteContext context) {
        // Keys are stored upper-case. This lookup upper-cases the name, as isMacro
        // does.
        Executor executor = getExecutor(name.toUpperCase());
        // An unregistered name yields a null executor here, so a Macro should only be built for a
        // name that isMacro accepts.
        return executor.execute(context);
    }

    public void accept(Visitor vistor) {
        vistor.visit(this);
    }
    
    private interface Executor {
        public Object execute(ExecuteContext ctx);
    }
    
    private static HashMap<String, Executor> executorMap = new HashMap<String, Executor>();
    
    static {
        registerExecutor("TRUE", new Executor() {
            public Object execute(ExecuteContext context) {
                return Boolean.TRUE;
            }
        });
        registerExecutor("FALSE", new Executor() {
            public Object execute(ExecuteContext context) {
                return Boolean.FALSE;
            }
        });
        registerExecutor("NULL", new Executor() {
            public Object execute(ExecuteContext context) {
                return null;
            }
        });
    }
    
    private static void registerExecutor(String name, Executor executor) {
        executorMap.put(name.toUpperCase(), executor);
    }
    
    private static Executor getExecutor(String name) {
        return executorMap.get(name);
    }
    
    /**
     * Returns false for null instead of throwing, and "true", "True" and "TRUE" all match.
     */
    public static boolean isMacro(String name) {
        return name != null && executorMap.containsKey(name.toUpperCase());
    }
}
