// Part of the stand-in for the native network library (see GEN_JNI): the long handles it hands
// out for its objects, and its calls back into Java methods marked @CalledByNative, made by
// reflection as native code makes them through JNI.
package org.chromium.base.natives;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class NativeObjects {
    private static final AtomicLong sNextHandle = new AtomicLong(0x1000);
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<>();

    private NativeObjects() {}

    static long put(Object object) {
        long handle = sNextHandle.getAndIncrement();
        sObjects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        Object object = sObjects.get(handle);
        if (object == null) {
            throw new IllegalStateException("No native object for handle " + handle);
        }
        return (T) object;
    }

    @SuppressWarnings("unchecked")
    static <T> T remove(long handle) {
        return (T) sObjects.remove(handle);
    }

    /** Calls target's method of that name and argument count; a static one when target is a Class. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
        throw new IllegalStateException("No method " + name + " on " + type.getName());
    }
}
