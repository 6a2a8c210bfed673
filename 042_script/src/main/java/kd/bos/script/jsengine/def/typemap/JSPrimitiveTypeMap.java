/*
 * Maps a Rhino script object's class name to a converter that turns Array, ArrayBuffer, Boolean,
 * Date, Number and String objects into Java values. Each converter also carries a ScriptClassInfo
 * describing that built-in type. The static map is filled once when the class loads.
 * try2JavaObject looks up an object by its getClassName() and returns the object unchanged when no
 * converter matches. KJsType uses the map both for conversion and for listing defined classes.
 */
package kd.bos.script.jsengine.def.typemap;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.jsengine.KContext;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeNumber;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

class JSPrimitiveTypeMap {

    /**
     * Pairs a conversion from a script object with the type metadata; each implementation below
     * builds its info field once, when the map is filled.
     */
    interface Js2Java {
        Object toJavaObj(Scriptable jsObj);

        ScriptClassInfo getScriptClass();
    }

    /**
     * Keyed by JSEngineInnerType constant names; an entry is used only when its key equals the
     * object's getClassName().
     */
    protected static Map<String, Js2Java> js2JavaMap = new HashMap<>();

    static {
        js2JavaMap.put(JSEngineInnerType.Array.name(), new Js2Java() {
            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(JSEngineInnerType.Array.name(),
                            Resources.getString("数组", "JSPrimitiveTypeMap_0", "bos-serverscript"),
                            NativeArray.class.getName(), true);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                // Delegates to Context.original_jsToJava with Object[] as the target type, so the
                // caller gets an array of the elements.
                return Context.original_jsToJava(jsObj, Object[].class);
            }

            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
        js2JavaMap.put(JSEngineInnerType.ArrayBuffer.name(), new Js2Java() {
            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(JSEngineInnerType.ArrayBuffer.name(),
                            Resources.getString("字节数组", "JSPrimitiveTypeMap_1", "bos-serverscript"),
                            NativeArrayBuffer.class.getName(), false);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                byte[] buf = ((NativeArrayBuffer) jsObj).getBuffer();
                // Arrays.copyOf gives the caller its own copy, so writing to it does not change
                // the script's buffer; an empty array has nothing to share and is returned as is.
                return buf.length == 0 ? buf : Arrays.copyOf(buf, buf.length);
            }

            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
        js2JavaMap.put(JSEngineInnerType.Boolean.name(), new Js2Java() {
            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(
                            JSEngineInnerType.Boolean.name(),
                            Resources.getString("布尔", "JSPrimitiveTypeMap_2", "bos-serverscript"),
                            "org.mozilla.javascript.NativeBoolean", true);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                // A Boolean hint makes getDefaultValue unwrap a Boolean wrapper object to its
                // primitive value.
                return jsObj.getDefaultValue(ScriptRuntime.BooleanClass);
            }

            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
        js2JavaMap.put(JSEngineInnerType.Date.name(), new Js2Java() {
            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(JSEngineInnerType.Date.name(),
                            Resources.getString("日期", "JSPrimitiveTypeMap_3", "bos-serverscript"),
                            "org.mozilla.javascript.NativeDate", true);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                // Looks up the object's own getTime function and calls it with the date as both
                // scope and this.
                Function ctor = (Function) ScriptableObject.getProperty(jsObj, "getTime");
                // longValue drops any fraction of the millisecond count; a NaN result becomes 0,
                // so an invalid date maps to the epoch.
                Long time = ((Number) ctor.call(KContext.get(), jsObj, jsObj, new Object[] {})).longValue();
                return new Date(time);
            }


            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
        js2JavaMap.put(JSEngineInnerType.Number.name(), new Js2Java() {

            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(JSEngineInnerType.Number.name(),
                            Resources.getString("数值", "JSPrimitiveTypeMap_4", "bos-serverscript"),
                            NativeNumber.class.getName(), true);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                // A Number hint unwraps a Number wrapper object to its numeric value.
                return jsObj.getDefaultValue(ScriptRuntime.NumberClass);
            }


            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
        js2JavaMap.put(JSEngineInnerType.String.name(), new Js2Java() {
            private ScriptClassInfo info =
                    createPrimitiveScriptClassInfo(JSEngineInnerType.String.name(),
                            Resources.getString("字符", "JSPrimitiveTypeMap_5", "bos-serverscript"),
                            "org.mozilla.javascript.NativeString", true);

            @Override
            public Object toJavaObj(Scriptable jsObj) {
                // A String hint unwraps a String wrapper object to its text.
                return jsObj.getDefaultValue(ScriptRuntime.StringClass);
            }


            @Override
            public ScriptClassInfo getScriptClass() {
                return info;
            }
        });
    }

    /**
     * Every info built here has an empty namespace and is marked primitive; publish decides
     * whether getDefinedClasses lists it when unpublished types are excluded, and only ArrayBuffer
     * passes false.
     */
    private static ScriptClassInfo createPrimitiveScriptClassInfo(String name, String description,
            String javaClassName, boolean publish) {
        ScriptClassInfo si = new ScriptClassInfo();
        si.setName(name);
        si.setDescription(description);
        si.setJavaClassName(javaClassName);
        si.setNamespace("");
        si.setPublishing(publish);
        si.setPrimitive(true);
        return si;
    }

    /**
     * Returns the converted value when a converter exists for the class name, otherwise the same
     * Scriptable.
     */
    static Object try2JavaObject(Scriptable jsObj) {
        Js2Java jj = js2JavaMap.get(jsObj.getClassName());
        if (jj != null)
            return jj.toJavaObj(jsObj);
        return jsObj;
    }
}
