// Stand-in for the native library's JNI test hook interface.
package org.chromium.base;

public interface JniStaticTestMocker<T> {
    void setInstanceForTesting(T instance);
}
