/*
 * Loads a native library through a pluggable NativeLibraryLoader, keeping a static flag under a
 * lock so that concurrent or repeated initialize calls reach the loader only until one load
 * succeeds.
 */
package com.melmebex.call;

import android.util.Log;

import org.webrtc.NativeLibraryLoader;

/**
 * Loads the engine's JNI library once per process, before the first native call.
 */
public class RTCNativeLoader {
    private static final String TAG = "RTCNativeLoader";

    private static final Object lock = new Object();
    private static boolean libraryLoaded;

    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            Log.d(TAG, "Loading library: " + name);
            System.loadLibrary(name);
            return true;
        }
    }

    public static void initialize(NativeLibraryLoader loader, String libName) {
        synchronized (lock) {
            if (!libraryLoaded) {
                // A false return or a thrown error, such as System.loadLibrary's
                // UnsatisfiedLinkError, leaves the flag unset, so the next call tries again.
                libraryLoaded = loader.load(libName);
            }
        }
    }
}
