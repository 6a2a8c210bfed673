/*
 * Stand-in for org.mozilla.javascript.Context as the platform patched it in its Rhino 1.7.7.2
 * (outside code that cannot be had; see README, "stubs/"). Own code, written from its callers: the
 * members the Rhino jar's other classes use of Context (they load this class in place of the
 * jar's) and those the script engine (042_script) calls, among them the platform's additions:
 * createCompilerEnvirons() (the compiler settings of every compile; KContext overrides it to check
 * scripts in IDE mode), isDebugModel() (a debugger is attached), original_jsToJava (the stock
 * conversion), newObject finding a constructor in the scope given (the engine's namespace objects)
 * before the top-level one, and enterCount readable in the package (KVMBridge). The work is done
 * by the jar's classes: ContextFactory, Parser/IRFactory, Interpreter/Codegen, ScriptRuntime,
 * NativeJavaObject, WrapFactory.
 */
package org.mozilla.javascript;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;
import org.mozilla.javascript.optimizer.Codegen;
import org.mozilla.javascript.regexp.RegExpImpl;
import org.mozilla.javascript.xml.XMLLib;

/**
 * A script runtime context: bound to one thread between {@link #enter()} and {@link #exit()}, it
 * holds the settings scripts are compiled and run with (language version, optimization level,
 * error reporter, wrap factory, debugger, security) and the interpreter's per-thread state.
 */
public class Context {

    public static final int VERSION_UNKNOWN = -1;
    public static final int VERSION_DEFAULT = 0;
    public static final int VERSION_1_0 = 100;
    public static final int VERSION_1_1 = 110;
    public static final int VERSION_1_2 = 120;
    public static final int VERSION_1_3 = 130;
    public static final int VERSION_1_4 = 140;
    public static final int VERSION_1_5 = 150;
    public static final int VERSION_1_6 = 160;
    public static final int VERSION_1_7 = 170;
    public static final int VERSION_1_8 = 180;
    public static final int VERSION_ES6 = 200;

    public static final int FEATURE_NON_ECMA_GET_YEAR = 1;
    public static final int FEATURE_MEMBER_EXPR_AS_FUNCTION_NAME = 2;
    public static final int FEATURE_RESERVED_KEYWORD_AS_IDENTIFIER = 3;
    public static final int FEATURE_TO_STRING_AS_SOURCE = 4;
    public static final int FEATURE_PARENT_PROTO_PROPERTIES = 5;
    public static final int FEATURE_E4X = 6;
    public static final int FEATURE_DYNAMIC_SCOPE = 7;
    public static final int FEATURE_STRICT_VARS = 8;
    public static final int FEATURE_STRICT_EVAL = 9;
    public static final int FEATURE_LOCATION_INFORMATION_IN_ERROR = 10;
    public static final int FEATURE_STRICT_MODE = 11;
    public static final int FEATURE_WARNING_AS_ERROR = 12;
    public static final int FEATURE_ENHANCED_JAVA_ACCESS = 13;
    public static final int FEATURE_V8_EXTENSIONS = 14;
    public static final int FEATURE_OLD_UNDEF_NULL_THIS = 15;
    public static final int FEATURE_ENUMERATE_IDS_FIRST = 16;

    public static final Object[] emptyArgs = ScriptRuntime.emptyArgs;

    /** Package of the classes Codegen generates for compiled scripts. */
    private static final String GENERATED_PACKAGE = "org.mozilla.javascript.gen.";

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<Context>();

    private final ContextFactory factory;
    private boolean sealed;
    private Object sealKey;

    private int version = VERSION_DEFAULT;
    private int optimizationLevel = 0;
    private int maximumInterpreterStackDepth = Integer.MAX_VALUE;
    private boolean generatingDebug;
    private boolean generatingDebugChanged;
    private boolean generatingSource = true;
    private ErrorReporter errorReporter;
    private Locale locale;
    private WrapFactory wrapFactory;
    private SecurityController securityController;
    private ClassShutter classShutter;
    private boolean classShutterClaimed;
    private Map<Object, Object> threadLocalMap;
    private Object debuggerData;

    /** How many times the bound thread entered this context without exiting (KVMBridge reads it). */
    int enterCount;

    // State the jar's interpreter and runtime keep here (read and written by them).
    Debugger debugger;
    RegExpProxy regExpProxy;
    Scriptable topCallScope;
    boolean isContinuationsTopCall;
    NativeCall currentActivationCall;
    XMLLib cachedXMLLib;
    BaseFunction typeErrorThrower;
    ObjToIntMap iterating;
    Object interpreterSecurityDomain;
    Set<String> activationNames;
    Object lastInterpreterFrame;
    ObjArray previousInterpreterInvocations;
    int instructionCount;
    int instructionThreshold;
    int scratchIndex;
    long scratchUint32;
    Scriptable scratchScriptable;
    public boolean generateObserverCount;
    boolean isTopLevelStrict;
    boolean useDynamicScope;

    /**
     * Sets and reads the class shutter of a context once ({@link #getClassShutterSetter()}).
     */
    public interface ClassShutterSetter {
        void setClassShutter(ClassShutter shutter);

        ClassShutter getClassShutter();
    }

    protected Context(ContextFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory == null");
        }
        this.factory = factory;
    }

    // ---- the thread's context

    /** The context bound to the current thread, or null. */
    public static Context getCurrentContext() {
        return CURRENT.get();
    }

    /** The current thread's context; a RuntimeException when it has none. */
    static Context getContext() {
        Context cx = CURRENT.get();
        if (cx == null) {
            throw new RuntimeException("No Context associated with current Thread");
        }
        return cx;
    }

    /** Enters a context of the global factory for the current thread. */
    public static Context enter() {
        return enter(null, ContextFactory.getGlobal());
    }

    /**
     * Binds a context to the current thread, or enters the one bound already once more: cx when
     * given (it must not be in use by another thread), else a new one made by factory.
     */
    static final Context enter(Context cx, ContextFactory factory) {
        Context current = CURRENT.get();
        if (current != null) {
            cx = current;
        } else {
            boolean made = cx == null;
            if (made) {
                cx = factory.makeContext();
            } else if (cx.enterCount != 0) {
                throw new IllegalStateException("Context is already entered in another thread");
            }
            if (made) {
                factory.onContextCreated(cx);
            }
            CURRENT.set(cx);
        }
        cx.enterCount++;
        return cx;
    }

    /** Leaves the current thread's context once; the last exit unbinds and releases it. */
    public static void exit() {
        Context cx = CURRENT.get();
        if (cx == null) {
            throw new IllegalStateException("Context.exit without a previous Context.enter");
        }
        if (--cx.enterCount == 0) {
            CURRENT.remove();
            cx.factory.onContextReleased(cx);
        }
    }

    /** Runs action in a context of factory entered for the call. */
    static Object call(ContextFactory factory, ContextAction action) {
        Context cx = enter(null, factory);
        try {
            return action.run(cx);
        } finally {
            exit();
        }
    }

    /** Calls callable in a context of factory entered for the call. */
    public static Object call(ContextFactory factory, final Callable callable, final Scriptable scope,
            final Scriptable thisObj, final Object[] args) {
        if (factory == null) {
            factory = ContextFactory.getGlobal();
        }
        return call(factory, new ContextAction() {
            @Override
            public Object run(Context cx) {
                return callable.call(cx, scope, thisObj, args);
            }
        });
    }

    public final ContextFactory getFactory() {
        return factory;
    }

    // ---- sealing: a sealed context refuses changes of its settings

    public final boolean isSealed() {
        return sealed;
    }

    public final void seal(Object key) {
        checkNotSealed();
        sealed = true;
        sealKey = key;
    }

    public final void unseal(Object key) {
        if (!sealed) {
            throw new IllegalStateException("Context is not sealed");
        }
        if (key == null || key != sealKey) {
            throw new IllegalArgumentException("wrong seal key");
        }
        sealed = false;
        sealKey = null;
    }

    static void onSealedMutation() {
        throw new IllegalStateException("Context is sealed");
    }

    private void checkNotSealed() {
        if (sealed) {
            onSealedMutation();
        }
    }

    // ---- language version, locale, features

    public final int getLanguageVersion() {
        return version;
    }

    public void setLanguageVersion(int version) {
        checkNotSealed();
        checkLanguageVersion(version);
        this.version = version;
    }

    public static boolean isValidLanguageVersion(int version) {
        switch (version) {
        case VERSION_DEFAULT:
        case VERSION_1_0:
        case VERSION_1_1:
        case VERSION_1_2:
        case VERSION_1_3:
        case VERSION_1_4:
        case VERSION_1_5:
        case VERSION_1_6:
        case VERSION_1_7:
        case VERSION_1_8:
        case VERSION_ES6:
            return true;
        default:
            return false;
        }
    }

    public static void checkLanguageVersion(int version) {
        if (!isValidLanguageVersion(version)) {
            throw new IllegalArgumentException("Bad language version: " + version);
        }
    }

    /** ECMA edition 1 semantics: the default version or 1.3 and later. */
    final boolean isVersionECMA1() {
        return version == VERSION_DEFAULT || version >= VERSION_1_3;
    }

    public final String getImplementationVersion() {
        return "Rhino 1.7.7.2";
    }

    public final Locale getLocale() {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /** Whether the feature is on: the factory decides. */
    public boolean hasFeature(int featureIndex) {
        return factory.hasFeature(this, featureIndex);
    }

    public XMLLib.Factory getE4xImplementationFactory() {
        return factory.getE4xImplementationFactory();
    }

    /** Strict mode: the top-level script or the running function declared "use strict". */
    public final boolean isStrictMode() {
        return isTopLevelStrict || (currentActivationCall != null && currentActivationCall.isStrict);
    }

    // ---- errors

    /** The reporter of compile and runtime errors; Rhino's default one if none was set. */
    public final ErrorReporter getErrorReporter() {
        return errorReporter == null ? DefaultErrorReporter.instance : errorReporter;
    }

    /** Sets the error reporter, answering the one set before. */
    public final ErrorReporter setErrorReporter(ErrorReporter reporter) {
        checkNotSealed();
        if (reporter == null) {
            throw new IllegalArgumentException("reporter == null");
        }
        ErrorReporter old = errorReporter;
        errorReporter = reporter;
        return old;
    }

    /** Reports a warning at the running script's position (an error with FEATURE_WARNING_AS_ERROR). */
    public static void reportWarning(String message) {
        int[] line = {0};
        String sourceName = getSourcePositionFromStack(line);
        Context cx = getContext();
        if (cx.hasFeature(FEATURE_WARNING_AS_ERROR)) {
            cx.getErrorReporter().error(message, sourceName, line[0], null, 0);
        } else {
            cx.getErrorReporter().warning(message, sourceName, line[0], null, 0);
        }
    }

    /** Reports an error at the running script's position; thrown when no context is entered. */
    public static void reportError(String message) {
        int[] line = {0};
        String sourceName = getSourcePositionFromStack(line);
        Context cx = getCurrentContext();
        if (cx == null) {
            throw new EvaluatorException(message, sourceName, line[0], null, 0);
        }
        cx.getErrorReporter().error(message, sourceName, line[0], null, 0);
    }

    /** The exception for a runtime error, made by the context's error reporter. */
    public static EvaluatorException reportRuntimeError(String message, String sourceName, int lineno,
            String lineSource, int lineOffset) {
        Context cx = getCurrentContext();
        if (cx == null) {
            return new EvaluatorException(message, sourceName, lineno, lineSource, lineOffset);
        }
        return cx.getErrorReporter().runtimeError(message, sourceName, lineno, lineSource, lineOffset);
    }

    /** A runtime error at the running script's position. */
    public static EvaluatorException reportRuntimeError(String message) {
        int[] line = {0};
        String sourceName = getSourcePositionFromStack(line);
        return reportRuntimeError(message, sourceName, line[0], null, 0);
    }

    static EvaluatorException reportRuntimeError0(String messageId) {
        return reportRuntimeError(ScriptRuntime.getMessage0(messageId));
    }

    static EvaluatorException reportRuntimeError1(String messageId, Object arg1) {
        return reportRuntimeError(ScriptRuntime.getMessage1(messageId, arg1));
    }

    static EvaluatorException reportRuntimeError2(String messageId, Object arg1, Object arg2) {
        return reportRuntimeError(ScriptRuntime.getMessage2(messageId, arg1, arg2));
    }

    static EvaluatorException reportRuntimeError3(String messageId, Object arg1, Object arg2, Object arg3) {
        return reportRuntimeError(ScriptRuntime.getMessage3(messageId, arg1, arg2, arg3));
    }

    static EvaluatorException reportRuntimeError4(String messageId, Object arg1, Object arg2, Object arg3,
            Object arg4) {
        return reportRuntimeError(ScriptRuntime.getMessage4(messageId, arg1, arg2, arg3, arg4));
    }

    /**
     * Source name and (in line[0]) line of the script code running on this thread: the
     * interpreter's current frame, else the nearest frame of a compiled script class; null if none.
     */
    static String getSourcePositionFromStack(int[] line) {
        Context cx = getCurrentContext();
        if (cx == null) {
            return null;
        }
        if (cx.lastInterpreterFrame != null) {
            return createInterpreter().getSourcePositionFromStack(cx, line);
        }
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (e.getClassName().startsWith(GENERATED_PACKAGE) && e.getLineNumber() >= 0) {
                line[0] = e.getLineNumber();
                return e.getFileName();
            }
        }
        return null;
    }

    /**
     * Throws e as a script runtime exception: Rhino's own exceptions and Java errors as they are,
     * the target of an InvocationTargetException unwrapped, anything else as a WrappedException.
     */
    public static RuntimeException throwAsScriptRuntimeEx(Throwable e) {
        while (e instanceof InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RhinoException) {
            throw (RhinoException) e;
        }
        throw new WrappedException(e);
    }

    // ---- standard objects, objects and arrays

    public final Scriptable initStandardObjects(ScriptableObject scope) {
        return initStandardObjects(scope, false);
    }

    public ScriptableObject initStandardObjects(ScriptableObject scope, boolean sealed) {
        return ScriptRuntime.initStandardObjects(this, scope, sealed);
    }

    /** The standard objects without Java access (no Packages, java, getClass). */
    public final Scriptable initSafeStandardObjects(ScriptableObject scope) {
        return ScriptRuntime.initSafeStandardObjects(this, scope, false);
    }

    public static Object getUndefinedValue() {
        return Undefined.instance;
    }

    public Scriptable newObject(Scriptable scope) {
        return newObject(scope, "Object", emptyArgs);
    }

    public Scriptable newObject(Scriptable scope, String constructorName) {
        return newObject(scope, constructorName, emptyArgs);
    }

    /**
     * Constructs an object with the named constructor: one held by scope itself when scope is not
     * the top level (a namespace object), else the top-level one.
     */
    public Scriptable newObject(Scriptable scope, String constructorName, Object[] args) {
        if (args == null) {
            args = emptyArgs;
        }
        Scriptable top = ScriptableObject.getTopLevelScope(scope);
        if (scope != top) {
            Object ctor = scope.get(constructorName, scope);
            if (ctor instanceof Function) {
                return ((Function) ctor).construct(this, top, args);
            }
        }
        return ScriptRuntime.newObject(this, scope, constructorName, args);
    }

    public Scriptable newArray(Scriptable scope, int length) {
        NativeArray array = new NativeArray(length);
        ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array);
        return array;
    }

    /** An array of the elements, which must be an Object[] exactly. */
    public Scriptable newArray(Scriptable scope, Object[] elements) {
        if (elements.getClass().getComponentType() != Object.class) {
            throw new IllegalArgumentException("elements must be an Object[]");
        }
        NativeArray array = new NativeArray(elements);
        ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array);
        return array;
    }

    public final Object[] getElements(Scriptable object) {
        return ScriptRuntime.getArrayElements(object);
    }

    // ---- conversions

    public static double toNumber(Object value) {
        return ScriptRuntime.toNumber(value);
    }

    public static String toString(Object value) {
        return ScriptRuntime.toString(value);
    }

    public static Scriptable toObject(Object value, Scriptable scope) {
        return ScriptRuntime.toObject(scope, value);
    }

    /**
     * A Java value as scripts see it: strings, numbers, booleans and script objects as they are, a
     * character as a string, anything else wrapped by the current context's wrap factory.
     */
    public static Object javaToJS(Object value, Scriptable scope) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Scriptable) {
            return value;
        }
        if (value instanceof Character) {
            return String.valueOf(((Character) value).charValue());
        }
        Context cx = getContext();
        return cx.getWrapFactory().wrap(cx, scope, value, null);
    }

    /** A script value converted to the Java type (LiveConnect rules); EvaluatorException if it cannot. */
    public static Object jsToJava(Object value, Class<?> desiredType) throws EvaluatorException {
        return NativeJavaObject.coerceTypeImpl(desiredType, value);
    }

    /** The stock {@link #jsToJava} conversion (the script engine's type maps call it by this name). */
    public static Object original_jsToJava(Object value, Class<?> desiredType) throws EvaluatorException {
        return NativeJavaObject.coerceTypeImpl(desiredType, value);
    }

    // ---- compiling and evaluating

    public final Object evaluateString(Scriptable scope, String source, String sourceName, int lineno,
            Object securityDomain) {
        Script script = compileString(source, sourceName, lineno, securityDomain);
        return script == null ? null : script.exec(this, scope);
    }

    public final Script compileReader(Reader in, String sourceName, int lineno, Object securityDomain)
            throws IOException {
        return compileString(Kit.readReader(in), sourceName, lineno, securityDomain);
    }

    public final Script compileString(String source, String sourceName, int lineno, Object securityDomain) {
        return compileString(source, null, null, sourceName, lineno, securityDomain);
    }

    final Script compileString(String source, Evaluator compiler, ErrorReporter reporter, String sourceName,
            int lineno, Object securityDomain) {
        return (Script) compile(null, source, compiler, reporter, sourceName, lineno, securityDomain, false);
    }

    public final Function compileFunction(Scriptable scope, String source, String sourceName, int lineno,
            Object securityDomain) {
        return compileFunction(scope, source, null, null, sourceName, lineno, securityDomain);
    }

    final Function compileFunction(Scriptable scope, String source, Evaluator compiler, ErrorReporter reporter,
            String sourceName, int lineno, Object securityDomain) {
        return (Function) compile(scope, source, compiler, reporter, sourceName, lineno, securityDomain, true);
    }

    /**
     * The compiler settings of a compile: the context's own (version, features, debug and source
     * generation, optimization level, observer counting). The script engine overrides it.
     */
    protected CompilerEnvirons createCompilerEnvirons() {
        CompilerEnvirons env = new CompilerEnvirons();
        env.initFromContext(this);
        return env;
    }

    /**
     * Parses source, turns its tree into the intermediate form and compiles that with compiler
     * (by default the interpreter at optimization level -1, else Codegen): a script, or with
     * asFunction the single function the source must be. Errors go to reporter, by default the
     * context's error reporter; an attached debugger learns of the script and its functions.
     */
    private Object compile(Scriptable scope, String source, Evaluator compiler, ErrorReporter reporter,
            String sourceName, int lineno, Object securityDomain, boolean asFunction) {
        if (sourceName == null) {
            sourceName = "unnamed script";
        }
        CompilerEnvirons env = createCompilerEnvirons();
        if (reporter == null) {
            reporter = getErrorReporter();
        }
        Parser parser = new Parser(env, reporter);
        parser.calledByCompileFunction = asFunction;
        if (isStrictMode()) {
            parser.setDefaultUseStrictDirective(true);
        }
        AstRoot ast = parser.parse(source, sourceName, lineno);
        if (asFunction && !(ast.getFirstChild() instanceof FunctionNode && ast.getFirstChild() == ast.getLastChild())) {
            throw new IllegalArgumentException("compileFunction only accepts source with a single function: " + source);
        }
        ScriptNode tree = new IRFactory(env, reporter).transformTree(ast);
        if (compiler == null) {
            compiler = optimizationLevel < 0 ? createInterpreter() : new Codegen();
        }
        Object code = compiler.compile(env, tree, tree.getEncodedSource(), asFunction);
        if (debugger != null && code instanceof DebuggableScript) {
            notifyDebugger((DebuggableScript) code, source);
        }
        return asFunction ? compiler.createFunctionObject(this, scope, code, securityDomain)
                : compiler.createScriptObject(code, securityDomain);
    }

    private void notifyDebugger(DebuggableScript script, String source) {
        debugger.handleCompilationDone(this, script, source);
        for (int i = 0; i < script.getFunctionCount(); i++) {
            notifyDebugger(script.getFunction(i), source);
        }
    }

    static Evaluator createInterpreter() {
        return new Interpreter();
    }

    /**
     * Whether source is ready to compile: false only when it fails as if cut short (the parser
     * stopped at its end), as an interactive shell reading more lines needs to know.
     */
    public final boolean stringIsCompilableUnit(String source) {
        CompilerEnvirons env = createCompilerEnvirons();
        env.setGeneratingSource(false);
        Parser parser = new Parser(env, new ErrorReporter() {
            @Override
            public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            }

            @Override
            public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
                throw runtimeError(message, sourceName, line, lineSource, lineOffset);
            }

            @Override
            public EvaluatorException runtimeError(String message, String sourceName, int line,
                    String lineSource, int lineOffset) {
                return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
            }
        });
        try {
            parser.parse(source, null, 1);
            return true;
        } catch (EvaluatorException e) {
            return !parser.eof();
        }
    }

    /** The source of a compiled script (indented by indent). */
    public final String decompileScript(Script script, int indent) {
        if (script instanceof NativeFunction) {
            return ((NativeFunction) script).decompile(indent, 0);
        }
        return String.valueOf(script);
    }

    // ---- code generation settings

    public final boolean isGeneratingDebug() {
        return generatingDebug;
    }

    /** Debug information on forces optimization level 0 at most. */
    public final void setGeneratingDebug(boolean generatingDebug) {
        checkNotSealed();
        generatingDebugChanged = true;
        if (generatingDebug && optimizationLevel > 0) {
            optimizationLevel = 0;
        }
        this.generatingDebug = generatingDebug;
    }

    public final boolean isGeneratingDebugChanged() {
        return generatingDebugChanged;
    }

    public final boolean isGeneratingSource() {
        return generatingSource;
    }

    public final int getOptimizationLevel() {
        return optimizationLevel;
    }

    /** -1: interpreted; 0 to 9: compiled to Java classes. */
    public final void setOptimizationLevel(int optimizationLevel) {
        checkNotSealed();
        checkOptimizationLevel(optimizationLevel);
        this.optimizationLevel = optimizationLevel;
    }

    public static boolean isValidOptimizationLevel(int optimizationLevel) {
        return optimizationLevel >= -1 && optimizationLevel <= 9;
    }

    public static void checkOptimizationLevel(int optimizationLevel) {
        if (!isValidOptimizationLevel(optimizationLevel)) {
            throw new IllegalArgumentException("Optimization level outside [-1..9]: " + optimizationLevel);
        }
    }

    public final int getMaximumInterpreterStackDepth() {
        return maximumInterpreterStackDepth;
    }

    // ---- instruction observer

    /**
     * After this many instructions (0: never) the interpreter and compiled code call
     * {@link #observeInstructionCount}.
     */
    public final void setInstructionObserverThreshold(int threshold) {
        checkNotSealed();
        if (threshold < 0) {
            throw new IllegalArgumentException("threshold < 0");
        }
        instructionThreshold = threshold;
        generateObserverCount = threshold > 0;
    }

    /** Hands the instructions counted to the factory, which may stop the script by throwing. */
    protected void observeInstructionCount(int instructionCount) {
        factory.observeInstructionCount(this, instructionCount);
    }

    // ---- Java access: wrap factory, class loaders, security, class shutter

    public final void setWrapFactory(WrapFactory wrapFactory) {
        checkNotSealed();
        if (wrapFactory == null) {
            throw new IllegalArgumentException("wrapFactory == null");
        }
        this.wrapFactory = wrapFactory;
    }

    public final WrapFactory getWrapFactory() {
        if (wrapFactory == null) {
            wrapFactory = new WrapFactory();
        }
        return wrapFactory;
    }

    public GeneratedClassLoader createClassLoader(ClassLoader parent) {
        return factory.createClassLoader(parent);
    }

    /**
     * The loader of the Java classes scripts use: the factory's, else the thread's context loader
     * when it sees Rhino's classes, else Rhino's own.
     */
    public final ClassLoader getApplicationClassLoader() {
        ClassLoader loader = factory.getApplicationClassLoader();
        if (loader != null) {
            return loader;
        }
        loader = Thread.currentThread().getContextClassLoader();
        if (loader != null && Kit.testIfCanLoadRhinoClasses(loader)) {
            return loader;
        }
        return ScriptRuntime.class.getClassLoader();
    }

    /** Set once; not beside a global security controller. */
    public final void setSecurityController(SecurityController controller) {
        checkNotSealed();
        if (controller == null) {
            throw new IllegalArgumentException("controller == null");
        }
        if (securityController != null || SecurityController.hasGlobal()) {
            throw new SecurityException("A SecurityController is set already");
        }
        securityController = controller;
    }

    /** The global security controller, else the context's (null if none). */
    SecurityController getSecurityController() {
        SecurityController global = SecurityController.global();
        return global != null ? global : securityController;
    }

    /** Set once; not after a class shutter setter was handed out. */
    public final synchronized void setClassShutter(ClassShutter shutter) {
        checkNotSealed();
        if (shutter == null) {
            throw new IllegalArgumentException("shutter == null");
        }
        if (classShutterClaimed) {
            throw new SecurityException("A ClassShutter is set already");
        }
        classShutter = shutter;
        classShutterClaimed = true;
    }

    /** The class shutter deciding which Java classes scripts see; null: all. */
    public synchronized ClassShutter getClassShutter() {
        return classShutter;
    }

    /** A setter of the class shutter, handed out once; null when the shutter is set or claimed. */
    public final synchronized ClassShutterSetter getClassShutterSetter() {
        if (classShutterClaimed) {
            return null;
        }
        classShutterClaimed = true;
        return new ClassShutterSetter() {
            @Override
            public void setClassShutter(ClassShutter shutter) {
                synchronized (Context.this) {
                    classShutter = shutter;
                }
            }

            @Override
            public ClassShutter getClassShutter() {
                synchronized (Context.this) {
                    return classShutter;
                }
            }
        };
    }

    // ---- regular expressions

    /** The regular expression support, Rhino's own unless one was set. */
    RegExpProxy getRegExpProxy() {
        if (regExpProxy == null) {
            regExpProxy = new RegExpImpl();
        }
        return regExpProxy;
    }

    // ---- thread-local values of this context

    public final Object getThreadLocal(Object key) {
        return threadLocalMap == null ? null : threadLocalMap.get(key);
    }

    public final synchronized void putThreadLocal(Object key, Object value) {
        checkNotSealed();
        if (threadLocalMap == null) {
            threadLocalMap = new HashMap<Object, Object>();
        }
        threadLocalMap.put(key, value);
    }

    public final void removeThreadLocal(Object key) {
        checkNotSealed();
        if (threadLocalMap != null) {
            threadLocalMap.remove(key);
        }
    }

    // ---- debugger

    public final Debugger getDebugger() {
        return debugger;
    }

    public final Object getDebuggerContextData() {
        return debuggerData;
    }

    /** Attaches a debugger (null: none) with its data for this context. */
    public final void setDebugger(Debugger debugger, Object contextData) {
        checkNotSealed();
        this.debugger = debugger;
        this.debuggerData = contextData;
    }

    /** Whether a debugger is attached. */
    public boolean isDebugModel() {
        return debugger != null;
    }
}
