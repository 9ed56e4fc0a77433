// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
// A plain view that draws nothing; it reports the first frame and each new frame size to its events.
package livekit.org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.lang.reflect.Proxy;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean first = true;
    private int width = -1;
    private int height = -1;
    private int rotation = -1;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Its surface, as a device's holder has one: never valid, as nothing is drawn on it (Robolectric's holder has none). */
    private Surface surface;

    @Override
    public SurfaceHolder getHolder() {
        SurfaceHolder holder = super.getHolder();
        if (surface == null) {
            surface = new Surface(new SurfaceTexture(false));
            surface.release();
        }
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
            (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(holder, args));
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        clearImage();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public synchronized void clearImage() {
        first = true;
        width = -1;
        height = -1;
        rotation = -1;
    }

    public synchronized void release() {
        events = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (events == null) return;
        if (first) {
            first = false;
            events.onFirstFrameRendered();
        }
        int w = frame.getBuffer().getWidth();
        int h = frame.getBuffer().getHeight();
        if (w != width || h != height || frame.getRotation() != rotation) {
            width = w;
            height = h;
            rotation = frame.getRotation();
            events.onFrameResolutionChanged(w, h, rotation);
        }
    }
}
