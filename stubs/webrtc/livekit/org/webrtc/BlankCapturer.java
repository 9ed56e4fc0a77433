// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import android.content.Context;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Delivers blank frames of the asked size and rate to its observer, on its helper's thread. */
abstract class BlankCapturer implements VideoCapturer {
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> ticking;
    private boolean disposed;

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) throw new IllegalStateException("capturer is disposed");
        if (helper == null || observer == null) throw new IllegalStateException("capturer is not initialized");
        stopTicking();
        opening();
        final CapturerObserver to = observer;
        final VideoFrame.Buffer blank = new VideoFrame.Blank(width, height);
        // The start is always reported as a success, at once on the calling thread; WebRTC's
        // camera capturers report it from the helper's thread after the camera opens, and report
        // false when it fails.
        to.onCapturerStarted(true);
        long period = 1_000_000L / Math.max(1, framerate);
        ticking = helper.thread.scheduleAtFixedRate(new Runnable() {
            boolean first = true;

            @Override
            public void run() {
                to.onFrameCaptured(new VideoFrame(blank, 0, System.nanoTime()));
                if (first) {
                    first = false;
                    firstFrame();
                }
            }
        }, 0, period, TimeUnit.MICROSECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (stopTicking()) {
            observer.onCapturerStopped();
            closed();
        }
    }

    private boolean stopTicking() {
        if (ticking == null) return false;
        ticking.cancel(false);
        ticking = null;
        return true;
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
        disposed = true;
    }

    void opening() {}

    void firstFrame() {}

    void closed() {}
}
