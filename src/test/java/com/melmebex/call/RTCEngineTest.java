/*
 * Drives each public engine call through RTCEngineFactory and checks two outputs: the callbacks,
 * which a dynamic proxy turns into strings in events, and the lines the engine writes to a
 * temporary log file. setUp adds the shadow cameras, resets the static context flags and creates
 * one engine. tearDown stops any preview, destroys the engine and releases EglBase. Tests call
 * take() between steps and poll with await wherever the camera works on its own thread.
 */
package com.melmebex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Each public call through RTCEngineFactory's engine, with the stand-in library of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RTCEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private CallStatus status;
    /**
     * Every callback becomes one string: the method name, then each argument through
     * String.valueOf. For example, onAcctError("bob", -1) is recorded as "onAcctError bob -1", and
     * a null argument as "null".
     */
    private final RTCEngineEventHandler handler = (RTCEngineEventHandler) Proxy.newProxyInstance(
            RTCEngineEventHandler.class.getClassLoader(), new Class<?>[] {RTCEngineEventHandler.class},
            (proxy, method, args) -> {
                // A CallStatus is kept as well so fields() can check it, since the recorded string
                // holds only its toString; that is why tests expect "onCallStatus " + status.
                if (args != null && args[0] instanceof CallStatus) {
                    status = (CallStatus) args[0];
                }
                events.add(args == null ? method.getName() : method.getName() + " "
                        + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")));
                return null;
            });
    private EglBase eglBase;
    private File log;
    private RTCEngine engine;

    /** Records what RTCEngine sets, as the view's mirroring has no getter. */
    static class Preview extends RTCViewRenderer {
        /**
         * RTCEngine may set the mirroring from its own thread while await reads it on the test
         * thread, hence volatile; the value stays null until the first setMirror.
         */
        volatile Boolean mirror;

        Preview(Context context) {
            super(context);
        }

        @Override
        public void setMirror(boolean mirror) {
            this.mirror = mirror;
            super.setMirror(mirror);
        }
    }

    @Before
    public void setUp() throws IOException {
        CallExample.addCameras(context);
        eglBase = EglBase.create();
        log = File.createTempFile("rtcsdk", ".log");
        // These flags are static and some tests change them, so each test starts with video on and
        // the non-legacy audio device.
        RTCEngineContext.videoCallEnabled = true;
        RTCEngineContext.useLegacyAudioDevice = false;
        engine = createEngine("alice");
    }

    @After
    public void tearDown() {
        engine.stopPreview();
        RTCEngineFactory.destoryEngine();
        eglBase.release();
        log.delete();
    }

    /**
     * Every engine in a test writes to the same log file, so its lines pile up across a destroy
     * and a new create.
     */
    private RTCEngine createEngine(String userId) {
        return RTCEngineFactory.createEngine(
                new RTCEngineContext(context, eglBase, userId, log.getPath(), 3, null), handler);
    }

    private List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private List<String> logLines() throws IOException {
        return Files.readAllLines(log.toPath());
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then checks once more so that a timeout
     * fails with the given message.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void awaitCapturing() throws InterruptedException {
        await("camera capturing", () -> {
            try {
                return logLines().contains("camera capturing");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Puts the 19 status fields in a fixed order, so a test compares them as one list, with null
     * for each field left unset.
     */
    private static List<Integer> fields(CallStatus s) {
        return Arrays.asList(s.rxVideoFps, s.rxAudioBitrate, s.rxVideoVitrate, s.rxVolume,
                s.rxVideoDecWidth, s.rxVideoDecHeight, s.rxAudioLostrate, s.rxVideoLostrate,
                s.rxAudioDelayMs, s.rxVideoDelayMs, s.txVideoFps, s.txAudioBitrate, s.txVideoBitrate,
                s.txVolume, s.txVideoEncWidth, s.txVideoEncHeight, s.txAudioLostrate, s.txVideoLostrate,
                s.rtt);
    }

    @Test
    public void createEngineKeepsOneEngineUntilDestroyed() throws IOException {
        // A second create while an engine lives returns that same engine, and the log gets no
        // createEngine line for it.
        assertSame(engine, createEngine("bob"));
        RTCEngineFactory.destoryEngine();
        RTCEngineContext.useLegacyAudioDevice = true;
        RTCEngine next = createEngine("bob");
        assertNotSame(engine, next);
        engine = next;

        List<String> lines = logLines();
        // Three lines: the first create with a nonzero audio device handle, the destroy, and the
        // second create, where the legacy flag gives audioDeviceModule=0.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(
                "createEngine userId=alice logLevel=3 audioDeviceModule=[1-9][0-9]* video=1"));
        assertEquals("freeEngine", lines.get(1));
        assertEquals("createEngine userId=bob logLevel=3 audioDeviceModule=0 video=1", lines.get(2));
    }

    @Test
    public void contextSettingsReachTheEngine() throws IOException {
        RTCEngineFactory.destoryEngine();
        RTCEngineContext.videoCallEnabled = false;
        engine = createEngine("carol");
        engine.registerAccount("bob");
        engine.callPeer("bob", null);
        engine.accept(null);

        assertTrue(events.toString(), events.contains("onIncomingCall carol"));
        assertTrue(logLines().contains("event onIncomingCall carol"));
        // With video off, only the audio fields keep values, such as rxAudioBitrate 2 and txVolume
        // 14; every video field and rtt are null.
        assertEquals(Arrays.asList(null, 2, null, 4, null, null, 7, null, 9, null,
                null, 12, null, 14, null, null, 17, null, null), fields(status));
    }

    @Test
    public void registerAccountTakesEachNameOnce() {
        assertEquals(0, engine.registerAccount("bob"));
        // A taken name returns ERROR_ACCT_ALREADY_TAKEN and reports -1 through onAcctError, while
        // the first registration reports success.
        assertEquals(RTCEngine.ERROR_ACCT_ALREADY_TAKEN, engine.registerAccount("bob"));
        assertEquals(Arrays.asList("onRegistered bob true", "onAcctError bob -1"), take());
    }

    @Test
    public void listPeersJoinsEachAccountThenKeepsAlive() {
        engine.registerAccount("alice");
        engine.registerAccount("bob");
        take();
        // Returns the account count; each call repeats onUserJoin in registration order and ends
        // with onKeepAlive, whose id goes 1 then 2.
        assertEquals(2, engine.listPeers());
        engine.listPeers();
        assertEquals(Arrays.asList("onUserJoin alice", "onUserJoin bob", "onKeepAlive 1",
                "onUserJoin alice", "onUserJoin bob", "onKeepAlive 2"), take());
    }

    @Test
    public void callPeerRingsOnlyAFreeKnownAccount() {
        engine.registerAccount("bob");
        take();
        // An unknown name gives -2 and a peer already ringing gives -3; only the valid ring raises
        // onCalling and the callee's onIncomingCall naming the caller.
        assertEquals(RTCEngine.ERROR_ACCT_DOES_NOT_EXIST, engine.callPeer("dave", null));
        assertEquals(0, engine.callPeer("bob", null));
        assertEquals(RTCEngine.ERROR_ACCT_USER_BUSY, engine.callPeer("bob", null));
        assertEquals(Arrays.asList("onAcctError dave -2", "onCalling", "onIncomingCall alice",
                "onAcctError bob -3"), take());
    }

    @Test
    public void acceptJoinsThePeerAndReportsEachStatusField() {
        engine.registerAccount("bob");
        engine.callPeer("bob", null);
        take();
        assertEquals(0, engine.accept(null));
        assertEquals(Arrays.asList("onAccepted", "onUserJoin bob", "onCallStatus " + status), take());
        // After accept, every field but rtt carries its position number, 1 to 18.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, null),
                fields(status));
    }

    @Test
    public void rejectAndHangupEndWhatIsThere() {
        engine.registerAccount("bob");
        engine.callPeer("bob", null);
        take();
        assertEquals(0, engine.reject());
        assertEquals(Arrays.asList("onHangup"), take());

        engine.callPeer("bob", null);
        take();
        assertEquals(0, engine.hangup());
        // Hanging up an unanswered call reports a missed call from the caller, while hanging up
        // after accept makes the peer leave instead.
        assertEquals(Arrays.asList("onMissingCall alice", "onHangup"), take());

        engine.callPeer("bob", null);
        engine.accept(null);
        take();
        assertEquals(0, engine.hangup());
        assertEquals(Arrays.asList("onUserLeave bob", "onHangup"), take());

        // With no call left, both return -1 and raise onRuntimeError naming the action and the
        // reason.
        assertEquals(-1, engine.hangup());
        assertEquals(-1, engine.reject());
        assertEquals(Arrays.asList("onRuntimeError hangup -1 no call",
                "onRuntimeError reject -1 no incoming call"), take());
    }

    @Test
    public void startPreviewMirrorsTheFrontCameraAndCaptures() throws Exception {
        // A null view is refused with IllegalArgumentException; a preview starts on the front
        // camera, which RTCEngine mirrors.
        assertThrows(IllegalArgumentException.class, () -> engine.startPreview(640, 480, 30, null));
        Preview preview = new Preview(context);
        assertEquals(0, engine.startPreview(640, 480, 30, preview));
        assertEquals(Boolean.TRUE, preview.mirror);
        awaitCapturing();
    }

    @Test
    public void stopPreviewReleasesTheCameraOnce() throws Exception {
        engine.startPreview(640, 480, 30, new Preview(context));
        awaitCapturing();
        engine.stopPreview();
        List<String> lines = logLines();
        // Stopping logs the camera stop before the request line, and a second stop adds no line.
        assertEquals(Arrays.asList("camera stopped", "request stopPreview"),
                lines.subList(lines.size() - 2, lines.size()));
        engine.stopPreview();
        assertEquals(lines, logLines());
    }

    @Test
    public void switchCameraMirrorsOnlyTheFrontCamera() throws Exception {
        engine.switchCamera();
        // A switch before any preview leaves the front camera selected, matching a preview started
        // without any switch.
        assertTrue(engine.useFrontCamera);

        Preview preview = new Preview(context);
        engine.startPreview(640, 480, 30, preview);
        awaitCapturing();
        engine.switchCamera();
        // Once the camera is capturing, the switch completes on the camera thread, so the test
        // waits for the mirroring to change rather than checking it at once.
        await("back camera", () -> Boolean.FALSE.equals(preview.mirror));
        assertFalse(engine.useFrontCamera);
        engine.switchCamera();
        await("front camera", () -> Boolean.TRUE.equals(preview.mirror));
    }

    @Test
    public void aDestroyedEngineRefusesCalls() {
        RTCEngineFactory.destoryEngine();
        assertThrows(IllegalStateException.class, () -> engine.registerAccount("bob"));
    }
}
