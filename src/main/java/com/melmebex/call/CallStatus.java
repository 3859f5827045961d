/*
 * Holds one snapshot of call media statistics that native code builds through the constructor,
 * split into fields prefixed rx and tx: frame rates, bitrates, volume, codec width and height,
 * lost rates, and delays for rx. Every field is a public boxed Integer, so any value passed as
 * null stays null and readers must check before unboxing.
 */
package com.melmebex.call;

public class CallStatus {
    public Integer rxVideoFps;
    public Integer rxAudioBitrate;
    public Integer rxVideoVitrate;
    public Integer rxVolume;
    public Integer rxVideoDecWidth;
    public Integer rxVideoDecHeight;
    public Integer rxAudioLostrate;
    public Integer rxVideoLostrate;
    public Integer rxAudioDelayMs;
    public Integer rxVideoDelayMs;

    public Integer txVideoFps;
    public Integer txAudioBitrate;
    public Integer txVideoBitrate;
    public Integer txVolume;
    public Integer txVideoEncWidth;
    public Integer txVideoEncHeight;
    public Integer txAudioLostrate;
    public Integer txVideoLostrate;

    public Integer rtt;

    /**
     * Native code calls this constructor with 18 positional Integer arguments, and JNI finds it by
     * its exact signature. Adding, removing or reordering a parameter here also requires changing
     * the native side, or the lookup fails. Swapping two parameters of the same type would not
     * fail the lookup but would put values into the wrong fields.
     */
    @CalledByNative
    public CallStatus(Integer cs_rxVideoFps
        ,Integer cs_rxAudioBitrate
        ,Integer cs_rxVideoVitrate
        ,Integer cs_rxVolume
        ,Integer cs_rxVideoDecWidth
        ,Integer cs_rxVideoDecHeight
        ,Integer cs_rxAudioLostrate
        ,Integer cs_rxVideoLostrate
        ,Integer cs_rxAudioDelayMs
        ,Integer cs_rxVideoDelayMs
        ,Integer cs_txVideoFps
        ,Integer cs_txAudioBitrate
        ,Integer cs_txVideoBitrate
        ,Integer cs_txVolume
        ,Integer cs_txVideoEncWidth
        ,Integer cs_txVideoEncHeight
        ,Integer cs_txAudioLostrate
        ,Integer cs_txVideoLostrate
    ) {

        rxVideoFps = cs_rxVideoFps;
        rxAudioBitrate = cs_rxAudioBitrate;
        rxVideoVitrate = cs_rxVideoVitrate;
        rxVolume = cs_rxVolume;
        rxVideoDecWidth = cs_rxVideoDecWidth;
        rxVideoDecHeight = cs_rxVideoDecHeight;
        rxAudioLostrate = cs_rxAudioLostrate;
        rxVideoLostrate = cs_rxVideoLostrate;
        rxAudioDelayMs = cs_rxAudioDelayMs;
        rxVideoDelayMs = cs_rxVideoDelayMs;

        txVideoFps = cs_txVideoFps;
        txAudioBitrate = cs_txAudioBitrate;
        txVideoBitrate = cs_txVideoBitrate;
        txVolume = cs_txVolume;
        txVideoEncWidth = cs_txVideoEncWidth;
        txVideoEncHeight = cs_txVideoEncHeight;
        txAudioLostrate = cs_txAudioLostrate;
        txVideoLostrate = cs_txVideoLostrate;
    }

    @CalledByNative
    @Override
    public String toString() {
        return "Call status, omit...";
    }
}
