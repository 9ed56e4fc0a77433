// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.UUID;

public class RtpReceiver {
    /**
     * Random here, where the library reads the id from the native engine.
     */
    private final String id = UUID.randomUUID().toString();
    private final RtpTransceiver transceiver;
    private final MediaStreamTrack track;

    RtpReceiver(RtpTransceiver transceiver) {
        this.transceiver = transceiver;
        String trackId = UUID.randomUUID().toString();
        track = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(trackId, null) : new AudioTrack(trackId);
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    public RtpParameters getParameters() {
        return new RtpParameters(null, java.util.Collections.emptyList(), transceiver.negotiatedParameters());
    }
}
