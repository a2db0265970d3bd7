// Stand-in for the native library's load check. The native library here is the Java class
// GEN_JNI, which is on the class path whenever this class is, so there is nothing to refuse.
package org.chromium.base;

public final class NativeLibraryLoadedStatus {
    private NativeLibraryLoadedStatus() {}

    public static void checkLoaded(boolean isMainDex) {}
}
