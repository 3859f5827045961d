/*
 * Runs a whole call flow on one engine under Robolectric, with shadow cameras set up first. It
 * registers two accounts, starts a camera preview, waits until the engine's log reports capturing,
 * and switches camera. It then rings, accepts and hangs up before stopping the preview and
 * destroying the engine. Every callback is printed and the engine's log file is printed at the
 * end, so the run is read from its output rather than asserted.
 */
package com.melmebex.call;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.webrtc.EglBase;

import java.io.File;
import java.nio.file.Files;

/**
 * An app's part: two accounts on one engine, a camera preview, a call that is accepted and hung
 * up. Robolectric is the host, its shadow cameras the device. Run: mvn test -Dtest=CallExample
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    /** A front and a back camera; the LEGACY level sends RTCEngine down the Camera1 path. */
    static void addCameras(Context context) {
        // The camera2 manager gets a single camera "0", while ids 0 and 1 below get Camera1 info.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        ((ShadowCameraManager) Shadow.extract(context.getSystemService(CameraManager.class)))
                .addCamera("0", characteristics);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 faces front and id 1 back, so switchCamera has a second camera to move to.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addCameras(context);
        File log = File.createTempFile("rtcsdk", ".log");
        // The flag is static, so it is set before the context is built and holds for any later
        // engine in this process.
        RTCEngineContext.videoCallEnabled = true;
        // All engine logging goes to the temp file at level 2, and the wait loop below reads that
        // file.
        RTCEngineContext engineContext = new RTCEngineContext(context, EglBase.create(), "alice", log.getPath(), 2, null);

        RTCEngine engine = RTCEngineFactory.createEngine(engineContext, new RTCEngineEventHandler() {
            @Override public void onCalling() { System.out.println("onCalling"); }
            @Override public void onIncomingCall(String peer) { System.out.println("onIncomingCall " + peer); }
            @Override public void onAccepted() { System.out.println("onAccepted"); }
            @Override public void onUserJoin(String peer) { System.out.println("onUserJoin " + peer); }
            @Override public void onUserLeave(String peer) { System.out.println("onUserLeave " + peer); }
            @Override public void onRegistered(String id, Boolean success) { System.out.println("onRegistered " + id + " " + success); }
            @Override public void onAcctError(String peer, Integer err) { System.out.println("onAcctError " + peer + " " + err); }
            @Override public void onCallStatus(CallStatus s) {
                System.out.println("onCallStatus rxVideoFps=" + s.rxVideoFps + " txAudioBitrate=" + s.txAudioBitrate + " rtt=" + s.rtt);
            }
            @Override public void onHangup() { System.out.println("onHangup"); }
            @Override public void onRuntimeError(String action, Integer errCode, String errMsg) {
                System.out.println("onRuntimeError " + action + " " + errCode + " " + errMsg);
            }
            @Override public void onMissingCall(String peer) { System.out.println("onMissingCall " + peer); }
            @Override public void onKeepAlive(Integer keepId) { System.out.println("onKeepAlive " + keepId); }
        });

        engine.registerAccount("alice");
        engine.registerAccount("bob");
        // Reports onUserJoin for each registered account, then onKeepAlive.
        engine.listPeers();
        engine.startPreview(640, 480, 30, new RTCViewRenderer(context));
        // the camera opens on its own thread: switch once it captures, as a user's tap would
        for (int i = 0; i < 500 && !new String(Files.readAllBytes(log.toPath())).contains("camera capturing"); i++) {
            Thread.sleep(10);
        }
        engine.switchCamera();
        // Rings the second account from the engine's own account, so the handler also prints
        // onIncomingCall naming the caller.
        engine.callPeer("bob", new RTCViewRenderer(context));
        engine.accept(new RTCViewRenderer(context));
        // After accept, hangup prints onUserLeave before onHangup.
        engine.hangup();
        engine.stopPreview();
        // Frees the single engine, so a later createEngine builds a new one.
        RTCEngineFactory.destoryEngine();

        System.out.println("--- " + log + "\n" + new String(Files.readAllBytes(log.toPath())));
    }
}
