// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    private void checkTrack() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }

    public String id() {
        checkTrack();
        return id;
    }

    public String kind() {
        checkTrack();
        return kind;
    }

    public boolean enabled() {
        checkTrack();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkTrack();
        enabled = enable;
        return true;
    }

    public State state() {
        checkTrack();
        return state;
    }

    public void dispose() {
        checkTrack();
        state = State.ENDED;
        disposed = true;
    }

    /** The id, also once disposed. */
    String trackId() {
        return id;
    }

    /** Live, enabled and not disposed: media would flow. */
    boolean flowing() {
        return !disposed && enabled && state == State.LIVE;
    }

    /**
     * Ends a track without disposing it, as the engine does to remote tracks on close; WebRTC's
     * class offers no such call.
     */
    void end() {
        state = State.ENDED;
    }

    static MediaType typeOf(String kind) {
        return VIDEO_TRACK_KIND.equals(kind) ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
    }
}
