package com.melmebex.call;

/**
 * Every method is called from native code. Arguments are boxed types, so they may be null.
 */
public interface RTCEngineEventHandler {
    @CalledByNative void onCalling();

    /**
     * Notifies when there is an incoming call.
     */
    @CalledByNative void onIncomingCall(String peer);

    /**
     * Notifies when the call is accepted.
     */
    @CalledByNative void onAccepted();

    /**
     * Notifies when a peer joins.
     * @param peer id of the peer
     */
    @CalledByNative void onUserJoin(String peer);

    /**
     * Notifies when a peer leaves.
     * @param peer id of the peer
     */
    @CalledByNative void onUserLeave(String peer);

    /**
     * Notifies when user's account registered in server.
     * @param id id of the user
     * @param success success flag
     */
    @CalledByNative void onRegistered(String id, Boolean success);

    /**
     * Notifies an account error.
     * @param peer id of the peer.
     * @param err error code defined inside RTCEngine.
     */
    @CalledByNative void onAcctError(String peer, Integer err);

    /**
     * The status's rtt field may be null, because the CallStatus constructor never sets it.
     */
    @CalledByNative void onCallStatus(CallStatus status);

    /**
     * Notifies hang up
     */
    @CalledByNative void onHangup();

    @CalledByNative void onRuntimeError(String action, Integer errCode, String errMsg);

    @CalledByNative void onMissingCall(String peer);

    /**
     * Notifies a keep alive message.
     * @param keepId
     */
    @CalledByNative void onKeepAlive(Integer keepId);
}
