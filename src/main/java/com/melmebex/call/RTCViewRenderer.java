/*
 * A SurfaceViewRenderer subtype that RTCEngine needs as the preview sink, because it casts the
 * sink to set mirroring; both constructors only delegate.
 */
package com.melmebex.call;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class RTCViewRenderer extends SurfaceViewRenderer {
    public RTCViewRenderer(Context context) {
        super(context);
    }

    public RTCViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
