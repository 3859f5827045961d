/*
 * Builds a single process-wide RTCEngine, caches it, and frees it again. createEngine holds a
 * static lock and builds the engine only on the first call or on the first call after
 * destoryEngine; later calls return the cached instance and ignore their arguments. Building it
 * means optionally creating a Java audio device module, initializing the context utilities and the
 * JNI library, and choosing hardware or software codec factories. It then creates the native
 * engine and wraps its handle. The handle is stored both here and in the wrapper, so destoryEngine
 * can zero both.
 */
package com.melmebex.call;

import android.content.Context;
import android.util.Log;

import org.webrtc.ContextUtils;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.NativeLibraryLoader;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class RTCEngineFactory {
    private static final String TAG = "RTCEngineFactory";

    private static final Object nativeLock = new Object();
    private static long nativeRTCEngine;
    private static RTCEngine rtcEngine;

    /**
     * Choose the codec factories in createEngine: true picks the default factories, false the
     * software-only ones.
     */
    private static boolean videoCodecHwAcceleration = true;
    private static boolean enableH264HighProfile = false;

    public static RTCEngine createEngine(RTCEngineContext context,
                                           RTCEngineEventHandler handler) {
        synchronized (nativeLock) {
            // Only an empty cache leads to a build, so the context and handler of later calls have
            // no effect.
            if (rtcEngine == null) {
                AudioDeviceModule adm = null;
                // With the legacy flag set, adm stays null and 0L is passed to native code as the
                // module pointer.
                if (!RTCEngineContext.useLegacyAudioDevice) {
                    // 创建一个全局的audio device module
                    adm = createJavaAudioDevice(context.getContext());
                }

                ContextUtils.initialize(context.getContext());

                NativeLibraryLoader nativeLibraryLoader = new RTCNativeLoader.DefaultLoader();
                // The JNI library must be loaded before nativeCreateRTCEngine is called below.
                RTCNativeLoader.initialize(nativeLibraryLoader, "rtcsdkapi_jni");

                VideoEncoderFactory encoderFactory;
                VideoDecoderFactory decoderFactory;
                if (videoCodecHwAcceleration) {
                    // No shared EGL context is given to either codec factory, and H.264 high
                    // profile follows the static flag.
                    encoderFactory = new DefaultVideoEncoderFactory(null, true, enableH264HighProfile);
                    decoderFactory = new DefaultVideoDecoderFactory(null);
                } else {
                    encoderFactory = new SoftwareVideoEncoderFactory();
                    decoderFactory = new SoftwareVideoDecoderFactory();
                }

                // Native code reads the context's getters and invokes the handler's callbacks.
                nativeRTCEngine = nativeCreateRTCEngine(context,
                        adm != null ? adm.getNativeAudioDeviceModulePointer() : 0L,
                        encoderFactory,
                        decoderFactory,
                        handler);

                rtcEngine = new RTCEngine(nativeRTCEngine,
                        context.getContext(),
                        context.getEglBase());

                // 引用计数减少，可以使得在接收完引擎实例，adm也被撤销
                if (adm != null) {
                    adm.release();
                }
            }
            return rtcEngine;
        }
    }

    /**
     * Frees the native engine, zeroes the handle of the engine handed out and clears the cached
     * instance, so the next createEngine builds a new one. Calling it again when nothing exists
     * does nothing.
     */
    public static void destoryEngine() {
        if (nativeRTCEngine != 0) {
            nativeFreeRTCEngine(nativeRTCEngine);
            nativeRTCEngine = 0;
            rtcEngine.nativeRTCEngine = 0;
            rtcEngine = null;
        }
    }

    /**
     * Builds the audio device module whose native pointer is handed to the engine. The hardware
     * echo canceler and noise suppressor follow the inverse of the context's disable flags: for
     * example, disableBuiltInAEC false gives setUseHardwareAcousticEchoCanceler(true). Record and
     * playback errors are only logged.
     */
    private static AudioDeviceModule createJavaAudioDevice(Context appContext) {
        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
            }
        };

        return JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(!RTCEngineContext.disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!RTCEngineContext.disableBuiltInNS)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
    }

    /**
     * Returns the native handle; destoryEngine treats 0 as meaning no engine exists.
     */
    private static native long nativeCreateRTCEngine(RTCEngineContext context,
                                                     long audioDeviceModule,
                                                     VideoEncoderFactory encoder,
                                                     VideoDecoderFactory decoder,
                                                     RTCEngineEventHandler handler);

    private static native void nativeFreeRTCEngine(long nativeRTCEngine);
}
