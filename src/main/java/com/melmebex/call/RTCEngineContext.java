/*
 * Carries engine setup values: native code reads the package-private getters while the engine is
 * created, and the factory passes the context and EGL base on to RTCEngine. The static flags are
 * process-wide. The factory reads useLegacyAudioDevice, disableBuiltInAEC and disableBuiltInNS
 * only inside createEngine, so they must be set before it runs.
 */
package com.melmebex.call;

import android.content.Context;

import org.webrtc.EglBase;

public class RTCEngineContext {
    private Context appContext;
    private EglBase eglBase;
    private String userId; 

    private String logFilePath;
    private Integer logLevel;
    private Integer reserved;

    public static boolean videoCallEnabled = false;

    public static boolean useOpenSLES = false;
    public static boolean disableBuiltInAEC = false;
    public static boolean disableBuiltInAGC = false;
    public static boolean disableBuiltInNS = false;
    public static boolean useLegacyAudioDevice = false;

    public RTCEngineContext(Context appContext, EglBase eglBase, String userId, String logFilePath, Integer logLevel, Integer reserved) {
        this.appContext = appContext;
        this.eglBase = eglBase;

        this.userId = userId;
        this.logFilePath = logFilePath;
        this.logLevel = logLevel;
        this.reserved = reserved;
    }

    public Context getContext() {
        return appContext;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    @CalledByNative
    String getLogFilePath() { return logFilePath; }

    @CalledByNative
    Integer getLogLevel() { return logLevel; }

    @CalledByNative
    Integer getReserved() { return reserved; }

    @CalledByNative
    String getUserId() { return userId; }

    /**
     * Returns the static flag, so every context instance reports the same value.
     */
    @CalledByNative
    Boolean getVideoCallEnabled() { return videoCallEnabled; }
}
