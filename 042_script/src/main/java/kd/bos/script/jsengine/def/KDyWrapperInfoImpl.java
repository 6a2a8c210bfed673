/*
 * Builds, at runtime, an instance of the KDyWrapperInfo annotation that records the class a
 * wrapper wraps; annotationType reports KDyWrapperInfo.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

public class KDyWrapperInfoImpl implements KDyWrapperInfo {
    private Class<?> wrappedClass;

    KDyWrapperInfoImpl(Class<?> wrappedCls) {
        this.wrappedClass = wrappedCls;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return KDyWrapperInfo.class;
    }

    @Override
    public Class<?> wrappedCls() {
        return wrappedClass;
    }
}
