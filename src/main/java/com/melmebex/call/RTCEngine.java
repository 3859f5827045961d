/*
 * Wraps a native engine handle in Java methods for registering an account, calling, answering,
 * rejecting and hanging up, and it owns the local camera path. Each of these call methods checks
 * the handle, then forwards it and its arguments to a static native method and returns that
 * method's int result. startPreview builds a camera capturer lazily and binds it to a capture
 * thread that shares the engine's EGL context and to a capturer observer obtained from native
 * code. stopPreview tears these down again. The factory zeroes the handle when it frees the
 * engine, and after that every checked method throws IllegalStateException.
 */
package com.melmebex.call;

import android.content.Context;
import android.support.annotation.Nullable;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public class RTCEngine {
    private static final String TAG = "RTCEngine";

    /**
     * Negative account error codes; the handler interface documents that onAcctError reports codes
     * defined in this class.
     */
    public static final int ERROR_ACCT_ALREADY_TAKEN = -1;
    public static final int ERROR_ACCT_DOES_NOT_EXIST = -2;
    public static final int ERROR_ACCT_USER_BUSY = -3;
    public static final int ERROR_UNKNOWN = -999;

    /**
     * Package-visible so RTCEngineFactory.destoryEngine can set it to 0, which makes
     * checkRTCEngineExists throw from then on.
     */
    long nativeRTCEngine;
    private Context appContext;
    private EglBase eglBase;
    @Nullable
    private SurfaceTextureHelper videoCapturerSurfaceTextureHelper;
    private VideoSink previewSink;      // 预览目标

    
    private VideoCapturer videoCapturer;

    private RTCEngineEventHandler engineHandler;

    /**
     * Starts true because createCameraCapturer tries front-facing devices first; switchCamera's
     * callback keeps it current, and startPreview reads it to decide on mirroring.
     */
    boolean useFrontCamera = true;

    public RTCEngine(long engine, Context appContext, EglBase eglBase) {
        this.nativeRTCEngine = engine;
        this.appContext = appContext;
        this.eglBase = eglBase;
    }

    public int registerAccount(String account) {
        checkRTCEngineExists();
        return nativeRegisterAccount(nativeRTCEngine, account);
    }

    public int callPeer(String peerAccount, VideoSink remoteSink) {
        checkRTCEngineExists();
        return nativeCallPeer(nativeRTCEngine, peerAccount, remoteSink);
    }

    public int listPeers() {
        checkRTCEngineExists();
        return nativeListPeers(nativeRTCEngine);
    }

    public int hangup() {
        checkRTCEngineExists();
        return nativeHangup(nativeRTCEngine);
    }

    public int accept(VideoSink remoteSink) {
        checkRTCEngineExists();
        return nativeAccept(nativeRTCEngine, remoteSink);
    }

    public int reject() {
        checkRTCEngineExists();
        return nativeReject(nativeRTCEngine);
    }

    /**
     * Throws if the engine is freed or videoSink is null, and returns -1 when no camera capturer
     * can be created. Otherwise it returns the native result. With the front camera in use, the
     * sink is cast to RTCViewRenderer, so any other VideoSink type throws ClassCastException.
     */
    public int startPreview(int w, int h, int frameRate, VideoSink videoSink) {

        checkRTCEngineExists();

        // Assigned before the null check, so a call with null also clears any earlier sink.
        previewSink = videoSink;
        if (previewSink == null) {
            throw new IllegalArgumentException("startPreview need a render target.");
        }

        if (useFrontCamera) {
            ((RTCViewRenderer) previewSink).setMirror(true);
        }

        // Created lazily, with its helper, and reused across previews until stopPreview disposes
        // them; -1 when no camera can be opened.
        if (videoCapturer == null) {
            videoCapturer = createVideoCapturer(appContext);
            if (videoCapturer == null) {
                return -1;
            }
            // The helper's capture thread shares the engine's EGL context.
            videoCapturerSurfaceTextureHelper = SurfaceTextureHelper.create("VideoCapturerThread", eglBase.getEglBaseContext());
            // Frames the capturer produces are delivered to this observer, which comes from native
            // code.
            videoCapturer.initialize(videoCapturerSurfaceTextureHelper, appContext, nativeGetJavaVideoCapturerObserver(nativeRTCEngine));
        }
        // Runs on each call, whether the capturer was just created or reused from an earlier
        // preview.
        videoCapturer.startCapture(w, h, frameRate);
        return nativeStartPreview(nativeRTCEngine, videoSink);
    }

    /**
     * Does nothing when no capturer exists. Capture is stopped and the capturer disposed before
     * the native preview stops, and the helper the capturer was initialized with is disposed last.
     */
    public void stopPreview() {
        if (videoCapturer == null) {  // 未在预览，直接返回
            return;
        }

        try {
            videoCapturer.stopCapture();
            videoCapturer.dispose();
            videoCapturer = null;
            previewSink = null;
            checkRTCEngineExists();
            nativeStopPreview(nativeRTCEngine);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        videoCapturerSurfaceTextureHelper.dispose();
        videoCapturerSurfaceTextureHelper = null;
    }

    /**
     * Does nothing unless a camera capturer exists. The switch finishes asynchronously: the done
     * callback records the new facing and sets mirroring on the preview renderer, and the error
     * callback does nothing.
     */
    public void switchCamera() {
        if (videoCapturer == null || !(videoCapturer instanceof CameraVideoCapturer)) {
            return;
        }

        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
        cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchError(String s) {
            }

            @Override
            public void onCameraSwitchDone(boolean isFront) {
                useFrontCamera = isFront;
                // If preview was stopped in the meantime, only the facing flag is updated.
                if (previewSink == null) {
                    return;
                }
                RTCViewRenderer vr = (RTCViewRenderer) previewSink;
                if (!isFront) {
                    vr.setMirror(false);
                } else {
                    vr.setMirror(true);
                }
            }
        });
    }


    /**
     * A handle of 0 means the factory has freed the engine.
     */
    private void checkRTCEngineExists() {
        if (nativeRTCEngine == 0) {
            throw new IllegalStateException("RTCEngine has been disposed.");
        }
    }

    /**
     * Uses Camera2 when the device supports it and Camera1 otherwise. The true argument asks
     * Camera1 to capture to a texture. The result is null when no device yields a capturer.
     */
    private CameraVideoCapturer createVideoCapturer(Context context) {
        CameraVideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(appContext)) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(context));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        return videoCapturer;
    }

    /**
     * Makes two passes: the first returns the first front-facing device whose capturer can be
     * created, and the second tries the remaining devices. It returns null when none succeed,
     * including when the device list is empty. The null event handler means no camera events are
     * reported.
     */
    private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
		CameraVideoCapturer videoCapturer;
        
        String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Every native entry point receives the engine handle explicitly as its first argument.
     */
    private static native int nativeRegisterAccount(long engine, String account);
    private static native int nativeCallPeer(long engine, String account, VideoSink remoteSink);
    private static native int nativeListPeers(long engine);
    private static native int nativeHangup(long engine);
    private static native int nativeAccept(long engine, VideoSink remoteSink);
    private static native int nativeReject(long engine);

    private static native int nativeStartPreview(long engine, VideoSink localSink);
    private static native void nativeStopPreview(long engine);
    /**
     * Supplies the observer that startPreview hands to the capturer's initialize call.
     */
    private static native CapturerObserver nativeGetJavaVideoCapturerObserver(long engine);
}
