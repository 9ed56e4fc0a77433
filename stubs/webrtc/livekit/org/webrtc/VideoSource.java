// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Passes the frames its capturer delivers on to the tracks made from it. */
public class VideoSource extends MediaSource {
    final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    final boolean screencast;
    volatile boolean capturing;
    volatile long frames;
    volatile int width;
    volatile int height;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            frames++;
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public CapturerObserver getCapturerObserver() { return observer; }

    @Override
    public void dispose() {
        capturing = false;
        tracks.clear();
    }
}
