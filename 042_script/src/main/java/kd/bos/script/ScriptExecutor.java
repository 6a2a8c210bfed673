/*
 * Defines the executor lifecycle of init, begin, running scripts, named scripts or functions, then
 * end and exit. It also has two shortcuts. create always builds a new JavaScript executor.
 * getOrCreate reuses the executor bound to the current thread, through a wrapper.
 */
package kd.bos.script;

public interface ScriptExecutor {

    void init(Initializer initializer);

    void begin();

    <T> T exec(String... scripts);

    <T> T exec(ScriptInfo... infos);

    <T> T execName(String... names);

    <T> T call(String function, Object... args);

    ScriptValidateResult validate(String script);

    ScriptContext getContext();

    void end();

    void exit();

    static ScriptExecutor create() {
        ScriptExecutor se = ScriptExecutorFactory.create(false);
        // The sequence is bumped on every call, even when tracing is off, because the argument is
        // built before track checks the switch.
        ScriptTracker.track("No.+" + ScriptTracker.scriptExecutorSeq()
                + "**********************************create ScriptExecutor=#" + se);
        return se;
    }

    /**
     * 获取当前线程的ScriptExecutor，若当前线程没有，则创建一个新的
     */
    static ScriptExecutor getOrCreate() {
        ScriptExecutor se = ScriptExecutorFactory.getOrCreate();
        ScriptTracker.track("No.+" + ScriptTracker.scriptExecutorSeq()
                + "**********************************getOrCreate ScriptExecutor=#" + se);
        return se;
    }
}
