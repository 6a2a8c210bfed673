/*
 * A Rhino Context that carries the state of one script run: its KScope, class loader, safe-mode
 * flag, time and instruction limits, and weak references to the ScriptObjects it creates.
 * KContextFactory builds it. begin enters it, runs KContextEnv.onBegin, calls init to install the
 * wrap factory, security controller and class shutter (on the outermost entry only), standard
 * objects, predefined classes and constants, then runs an optional Initializer. Scripts are then
 * driven through get/set/require/createObject, and end hands back to KContextEnv. KContextFactory
 * reads the limits and start time while the script runs.
 */
package kd.bos.script.jsengine;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.script.Initializer;
import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptTracker;
import kd.bos.script.Todo;
import kd.bos.script.VarProvider;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugPropertyNames;
import kd.bos.script.jsengine.debug.DebugIdThread;
import kd.bos.script.jsengine.def.KNamespace;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.jsengine.mate.KClassShutter;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.jsengine.mate.KSecurityController;
import kd.bos.script.jsengine.mate.KSecurityDomain;
import kd.bos.script.jsengine.mate.KWrapFactory;
import kd.bos.script.log.KScriptLogable;
import kd.bos.script.util.LRUCacheMap;
import kd.bos.script.util.ScriptLookup;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.Debugger;

public final class KContext extends Context implements ScriptContext, KScriptLogable {

	/**
	 * Weak references let created objects be collected; __releaseAllScriptObject releases only
	 * those still reachable.
	 */
	private Set<WeakReference<ScriptObject>> allScriptObjectSet = new HashSet<WeakReference<ScriptObject>>();
	private ClassLoader classLoader;
	private boolean safeModel;
	private ScriptLookup scriptLookup;
	
	/**
	 * Reset by every init; the factory measures elapsed time from it against timeout, or
	 * debugTimeout in debug mode.
	 */
	private long startTime;
	private long timeout, debugTimeout;
	private long maxInstructions;
	/**
	 * Accumulated by KContextFactory.observeInstructionCount and compared with maxInstructions.
	 */
	private long currentInstructions;
	private KScope scope;
	private KSecurityDomain securityDomain;
	private VarProvider vp;

	/**
	 * True only while defineInitClasses runs with inner=true; the finally block resets it even
	 * when a definition fails.
	 */
	private boolean definingInnerClass = false;
	private boolean maskDebugFlag = false;
	/**
	 * These mask_ fields hold the debug settings saved by maskDebug(true) and put back by
	 * maskDebug(false).
	 */
	private Debugger mask_debugger;
	private Object mask_contextData;
	private int mask_optimizationLevel;
	private boolean mask_generatingDebug;
	
	private boolean validateModel;
	
	/**
	 * Bounded to 1000 entries by the LRU map and wrapped as synchronized, so callers of
	 * getMethodMatchCache may share it across threads.
	 */
	private Map<String, Method> methodMatchCacheMap = Collections.synchronizedMap(new LRUCacheMap<String, Method>(1000));
	
	/**
	 * Context.getCurrentContext returns null on a thread with no entered context; a context of
	 * another Context class makes the cast fail.
	 */
	public static KContext get() {
		return (KContext)Context.getCurrentContext();
	}

	public KContext(ContextFactory factory) {
		super(factory);
		// -1 runs scripts in the interpreter, which is also what makes instruction observation
		// possible.
		this.setOptimizationLevel(KConst.scriptOptimizationLevel);
		// 200 is the language version Rhino uses for its ES6 level.
		this.setLanguageVersion(200);
		this.setValidateModel(false);
		this.setLimit(ScriptConfig.getTimeOut(), ScriptConfig.getDebugTimeOut(), ScriptConfig.getMaxInstructions(), KConst.instructionObserverThreshold);
	}
	
	/**
	 * A call with the current value is ignored; otherwise a new KErrorCollector built for the new
	 * mode replaces the error reporter.
	 */
	public void setValidateModel(boolean validateModel) {
		if (this.validateModel == validateModel) {
			return;
		}

		this.validateModel = validateModel;
		this.setErrorReporter(new KErrorCollector(validateModel));
	}
	
	@Override
	protected CompilerEnvirons createCompilerEnvirons() {
		// Validation mode compiles with Rhino's IDE environment instead of the default one.
		if (validateModel) {
			return CompilerEnvirons.ideEnvirons();
		}
		else {
			return super.createCompilerEnvirons();
		}
	}
	
	/**
	 * The early return keeps a second maskDebug(true) from overwriting the saved settings with the
	 * already disabled ones. Masking saves the debugger, its context data, optimization level and
	 * debug generation, then turns them off; unmasking restores them in reverse order.
	 */
	public void maskDebug(boolean maskDebug) {
		if (maskDebugFlag == maskDebug) {
			return;
		}
		if (maskDebug) {
			mask_debugger = getDebugger();
			mask_contextData = getDebuggerContextData();
			mask_optimizationLevel = getOptimizationLevel();
			mask_generatingDebug = isGeneratingDebug();
			setDebugger(null, null);
			setOptimizationLevel(KConst.scriptOptimizationLevel);
			setGeneratingDebug(false);
		}
		else {
			setGeneratingDebug(mask_generatingDebug);
			setOptimizationLevel(mask_optimizationLevel);
			setDebugger(mask_debugger, mask_contextData);
		}
		
		maskDebugFlag = maskDebug;
	}

	@Override
	public boolean isDebugModel() {
		// While masked the context reports non-debug, so the factory applies the normal timeout
		// rather than debugTimeout.
		if (maskDebugFlag) {
			return false;
		}
		return super.isDebugModel();
	}

	public boolean isDefiningInnerClass() {
		return this.definingInnerClass;
	}
	
	/**
	 * Runs on every begin: the scope is created only if none exists yet, while the factories and
	 * class shutter are installed only when firstEnter is true. The shutter's safe flag is set
	 * each time because the shutter is one shared instance.
	 */
	void init(ClassLoader appLoader,  boolean safeModel, boolean firstEnter) {
		this.classLoader = appLoader;
		this.safeModel = safeModel;

		if (this.getScope() == null) {
			this.setScope(new KScope());
		}

		this.startTime = System.currentTimeMillis();
        if (firstEnter) {

        	setWrapFactory(KWrapFactory.INSTANCE);
			this.setSecurityController(new KSecurityController());
        	Context.ClassShutterSetter classShutterSetter = this.getClassShutterSetter();
        	if (classShutterSetter != null) {
        		classShutterSetter.setClassShutter(KClassShutter.INSTANCE);
        	}
        }
        this.getClassShutter().setSafeModel(safeModel);

		// Safe mode gets Rhino's restricted standard objects and a ".*" allow pattern on the
		// shutter.
		if (safeModel) {
			this.initSafeStandardObjects(scope);
			this.getClassShutter().setAllow(".*");
		}
		else {
			this.initStandardObjects(scope);
		}

		// Inner definitions come first so the constant objects defined next can be built from
		// those classes.
		this.defineInitClasses(KUtil.loadDefineFile(KConst.sdk_script_class_file), true);
		this.defineInitObjects(KUtil.loadDefineFile(KConst.sdk_script_const_file));
		
		//将scope类导出的函数定义到scope上，使脚本可以直接调用
		Class<?> scopeCls = scope.getClass();
		scope.defineFunctionProperties(KUtil.getExportNames(scopeCls), scopeCls, ScriptableObject.DONTENUM);
	}
	
    /**
     * Each config entry goes through require, which loads a nested config for paths containing '/'
     * or defines a class otherwise; returns the number of top-level entries, e.g. 3 for a config
     * of three lines, whatever they pull in.
     */
    protected int defineInitClasses(String defs, boolean inner) {
		try {
			if (inner) {
				this.definingInnerClass = true;
			}
			List<String> list = KUtil.toDefineClassConfig(defs);
			for (String cls : list) {
				this.require(cls);
			}
			
			return list.size();
		}
		catch(Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
		finally {
			if (inner) {
				this.definingInnerClass = false;
			}
		}
    }
    
	/**
	 * Each pair holds the variable name at index 0 and a ScriptObject class name at index 1; the
	 * class is instantiated through createObject and bound as a read-only constant.
	 */
	protected void defineInitObjects(String defs) {
		try {
			List<String[]> list = KUtil.toDefineVarConfig(defs);
			for(String[] pair : list) {
				String var = pair[0];
				@SuppressWarnings("unchecked")
				Class<? extends ScriptObject> scritableCls = (Class<? extends ScriptObject>) Class.forName(pair[1]);
				this.defineConst(var, scritableCls);
			}
		}
		catch(Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * Enter count 1 marks the outermost entry on this thread, the only one that installs the wrap
	 * factory, security controller and class shutter.
	 */
	static KContext begin(ClassLoader classLoader, boolean safeModel, Initializer si) {
		KContext context = (KContext)enter();
		KContextEnv.onBegin(context);
		
		context.init(classLoader, safeModel, KVMBridge.getEnterCount() == 1);
		if (si != null) {
			si.init(context);
		}
		
		// When the thread carries a debug id, the context is stored in that debug cache so the
		// debugger can find it.
		String debugId = DebugIdThread.getDebugId();
		if (debugId != null) {
			DebugCache debugCache = DebugManager.getDebugCache(debugId);
			debugCache.set(DebugPropertyNames.instance.context, context);
		}
		return context;
	}

	public void end() {
		KContextEnv.onEnd(this);
	}

	/**
	 * Each live object is released and its reference cleared before the set is emptied; the
	 * tracked size is the count before clearing.
	 */
	public void __releaseAllScriptObject() {
		allScriptObjectSet.forEach(obj -> {
			if (obj.get() != null) {
				obj.get().__release();
				obj.clear();
			}
		});
		ScriptTracker.track("KContext.end: clear allScriptObjectSet=" + allScriptObjectSet.size());
		allScriptObjectSet.clear();
	}
	
	void setScope(KScope scope) {
		this.scope = scope;
	}

	public KScope getScope() {
		return this.scope;
	}
	
	/**
	 * Returns the process-wide singleton, so safe-mode and allow settings made here affect every
	 * context.
	 */
	public synchronized KClassShutter getClassShutter() {
		return KClassShutter.INSTANCE;
	}
	
	protected void onStart() {
		Todo.todo(Resources.getString("计时等脚本监控","KContext_0", "bos-serverscript"));
	}
	
	/**
	 * Logs the failure and hands back the same throwable.
	 */
	protected Object onError(Throwable e) {
		log.warn(e.getMessage(), e);
		return e;
	}

	protected void onStop() {
	}

	
	@Override
	public <T> T get(String var) {
		return (T)KJsType.js2java(this.scope.get(var));
	}

	@Override
	public void set(String var, Object value) {
		this.scope.put(var, scope, KJsType.java2js(value, scope));
	}

	@Override
	public void setConst(String var, Object value) {
		// Unlike set, the value is bound as a constant on the scope.
		this.scope.putConst(var, scope, KJsType.java2js(value, scope));
	}

	/**
	 * Each class is bound under the namespace KJsType derives for it, so its constructor is
	 * reachable from script.
	 */
	final void importClass(Class<?> ...classes) {
		for (Class<?> cls : classes) {
			KNamespace.defineNamespace(this.scope, KJsType.getJSNameSpace(cls), cls);
		}
	}

	int importModule(URL moduleConfURL) {
		return this.defineInitClasses(KUtil.loadDefineFile(moduleConfURL), false);
	}

	@Override
	public void require(String ...modulesOrClasses) {
		if (modulesOrClasses == null) {
			return;
		}
		
		for (String res: modulesOrClasses) {
			res = res.trim();
			if (res.indexOf('/') != -1) {
				this.defineInitClasses(KUtil.loadDefineFile(res), false);
			}
			else {
				//import某个类时，自动定义其namespace
				try {
					Class<?> cls = null;
					cls = Class.forName(res);
					KNamespace.defineNamespace(this.scope, KJsType.getJSNameSpace(cls), cls);
				}
				catch(Exception e) {
					throw KRuntime.wrapRuntimeException(e);
				}
			}
		}
	}

	private ScriptObject defineConst(String constName, Class<? extends ScriptObject> scritableCls, Object... constructArgs) {
		ScriptObject jsObject = createObject(scritableCls, constructArgs);
		this.setConst(constName, jsObject);
		return jsObject;
	}

	/**
	 * Imports the class first so its constructor exists in scope, then constructs by JavaScript
	 * type name in the class's namespace object, or in the top scope when the namespace is empty;
	 * null arguments become an empty array.
	 */
	public ScriptObject createObject(Class<?> scritableCls, Object... constructArgs) {
		try {
			this.importClass(scritableCls);
			
			String scriptableClsName = KJsType.getJSTypeName(scritableCls);
			
			if (constructArgs == null) {
				constructArgs = ScriptRuntime.emptyArgs;
			}
			
			Scriptable clsScope = this.scope;
			String namespace = KJsType.getJSNameSpace(scritableCls);
			if (namespace.length() > 0) {
				clsScope = KNamespace.defineNamespace(this.scope, namespace);
			}

			Scriptable jsObject = newObject(clsScope, scriptableClsName, constructArgs);
			return (ScriptObject) jsObject;
		}
		catch(Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * A null or blank namespace constructs in the top scope; unlike the Class overload, exceptions
	 * are not wrapped.
	 */
	public Scriptable createObject(String namespace, String jsTypeName, Object... constructArgs) {
		Scriptable clsScope = this.scope;
		if (namespace != null && namespace.trim().length() > 0) {
			clsScope = KNamespace.defineNamespace(this.scope, namespace);
		}
		return newObject(clsScope, jsTypeName, constructArgs);
	}
	
	public final boolean isSafeModel() {
		return this.safeModel;
	}
	
	public final ClassLoader getClassLoader() {
		return this.classLoader;
	}
	
	/**
	 * A timeout or maxInstructions of zero or less disables that check in KContextFactory; the
	 * threshold sets how many instructions pass between checks.
	 */
	public void setLimit(long timeout, long debugTimeout, long maxInstructions, int instructionObserverThreshold) {
		this.timeout = timeout;
		this.debugTimeout = debugTimeout;
		this.maxInstructions = maxInstructions;
		this.setInstructionObserverThreshold(instructionObserverThreshold);
	}
	
	public long getTimeout() {
		return this.timeout;
	}

	public long getDebugTimeout() {
		return this.debugTimeout;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getMaxInstructions() {
		return this.maxInstructions;
	}
	
	public long getCurrentInstructions() {
		return this.currentInstructions;
	}
	
	public void setCurrentInstructions(long currentInstructions) {
		this.currentInstructions = currentInstructions;
	}

	public KSecurityDomain getSecurityDomain() {
		return securityDomain;
	}

	public void setSecurityDomain(KSecurityDomain securityDomain) {
		this.securityDomain = securityDomain;
	}

	public ScriptLookup getScriptLookup() {
		return scriptLookup;
	}

	@Override
	public void setScriptLookup(ScriptLookup scriptLookup) {
		this.scriptLookup = scriptLookup;
	}

	/**
	 * Held weakly, so registering does not keep the object alive.
	 */
	public void addScriptObject(ScriptObject so) {
		allScriptObjectSet.add(new WeakReference<ScriptObject>(so));
	}

	@Override
	public void setVarProvider(VarProvider vp) {
		this.vp = vp;
	}

	public VarProvider getVarProvider() {
		return this.vp;
	}
	
	@Override
	public Set<ScriptClassInfo> getDefinedClasses() {
		return KJsType.getDefinedClasses(false);
	}
	
	@Override
	public Set<ScriptClassInfo> getAllDefinedClasses() {
		return KJsType.getDefinedClasses(true);
	}

	public Map<String, Method> getMethodMatchCache() {
		return methodMatchCacheMap;
	}
}
