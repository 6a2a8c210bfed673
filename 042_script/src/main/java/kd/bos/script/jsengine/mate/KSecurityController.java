/*
 * Supplies Rhino with a security controller that loads each generated class through its own
 * ScriptClassLoader, stamped with a protection domain from a KSecurityDomain when one is given.
 * Calls run straight through with no domain handling, and the last class linked through any loader
 * it made is kept for getGeneratedClass.
 */
package kd.bos.script.jsengine.mate;

import kd.bos.script.ScriptClassLoader;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.GeneratedClassLoader;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.SecurityController;

/**
 * Rhino安全性检查器
 */
public class KSecurityController extends SecurityController {

    private static class KClassLoader extends ScriptClassLoader {
        private KClassLoader(ClassLoader parent) {
            super(parent, "generated");
        }

        /**
         * A null securityDomain defines the class with a null protection domain.
         */
        private Class<?> def(String name, byte[] b, int off, int len, KSecurityDomain securityDomain) throws ClassFormatError {
            return super.defineClass(name, b, off, len, securityDomain == null ? null
                    : securityDomain.createProtectionDomain(name));
        }
    }

    private Class<?> generatedClass;

    @Override
    public GeneratedClassLoader createClassLoader(final ClassLoader parentLoader, Object securityDomain) {
        return new GeneratedClassLoader() {
            @Override
            public Class<?> defineClass(String name, byte[] data) {
                // A new loader is made for each class. A non-null securityDomain that is not a
                // KSecurityDomain fails the cast here with ClassCastException.
                KClassLoader kclassLoader = new KClassLoader(parentLoader);
                return kclassLoader.def(name, data, 0, data.length, (KSecurityDomain) securityDomain);
            }

            @Override
            public void linkClass(Class<?> cl) {
                // Overwrites one shared field, so after several linkClass calls only the most
                // recent class remains.
                KSecurityController.this.generatedClass = cl;
            }
        };
    }

    @Override
    public Object getDynamicSecurityDomain(Object securityDomain) {
        return securityDomain;
    }

    @Override
    public Object callWithDomain(Object securityDomain, Context cx, Callable callable, Scriptable scope,
                                 Scriptable thisObj, Object[] args) {
        return callable.call(cx, scope, thisObj, args);
    }

    public Class<?> getGeneratedClass() {
        return generatedClass;
    }
}
