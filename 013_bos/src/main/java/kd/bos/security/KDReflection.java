package kd.bos.security;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds who calls a guarded platform method, so that customer code (any class outside the
 * platform's kd. packages and the JDK) can be refused with security.enable on. Depths count the
 * frames above the guarded method's caller of KDReflection, that caller being depth 0.
 */
public final class KDReflection {
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private KDReflection() {
    }

    public static boolean isEnableSecurity() {
        return Boolean.getBoolean("security.enable");
    }

    /**
     * The first caller that is neither the class calling this method nor one of the given classes.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>[] skipClasses) {
        List<StackWalker.StackFrame> frames = frames();
        List<Class<?>> skip = Arrays.asList(skipClasses);
        Class<?> guard = frames.get(0).getDeclaringClass();
        for (int i = 0; i < frames.size(); i++) {
            Class<?> c = frames.get(i).getDeclaringClass();
            if (c != guard && !skip.contains(c)) {
                return new KDCallerInfo(c, i);
            }
        }
        return new KDCallerInfo(guard, 0);
    }

    public static String getCallerMethodName(int callStackDepth) {
        List<StackWalker.StackFrame> frames = frames();
        return callStackDepth < frames.size() ? frames.get(callStackDepth).getMethodName() : "";
    }

    public static boolean isCustomerClass(Class<?> c) {
        String name = c.getName();
        return !(name.startsWith("kd.") || name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("jdk.") || name.startsWith("sun.") || name.startsWith("com.sun."));
    }

    public static SecurityException securityException(String msg) {
        return new SecurityException(msg);
    }

    private static List<StackWalker.StackFrame> frames() {
        return walker.walk(s -> s.filter(f -> f.getDeclaringClass() != KDReflection.class).collect(Collectors.toList()));
    }
}
