// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The library's transceiver also offers stop and getCurrentDirection; this stub has neither, so
 * its direction moves only through setDirection.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }

        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.emptyList(), Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    private final PeerConnection pc;
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private RtpTransceiverDirection direction;
    private List<RtpCapabilities.CodecCapability> preferences;
    String mid;
    String proposedMid;
    /** The codecs of the last answer for this section, first one in use. */
    List<Sdp.Codec> negotiated = Collections.emptyList();
    boolean localSending;
    boolean remoteSending;
    boolean trackFired;
    /** Sent counters, one per encoding. */
    final List<Flow> out = new ArrayList<>();
    final Flow in = new Flow();

    RtpTransceiver(PeerConnection pc, MediaStreamTrack.MediaType mediaType, RtpTransceiverInit init) {
        this.pc = pc;
        this.mediaType = mediaType;
        this.direction = init.direction;
        this.sender = new RtpSender(this, init.streamIds, init.sendEncodings);
        this.receiver = new RtpReceiver(this);
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public synchronized String getMid() { return mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public synchronized RtpTransceiverDirection getDirection() { return direction; }

    /**
     * Unlike the library, which rejects STOPPED as a new direction, this stub accepts it, and
     * every later call then returns false.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        synchronized (this) {
            if (this.direction == RtpTransceiverDirection.STOPPED) return false;
            if (this.direction == direction) return true;
            this.direction = direction;
        }
        pc.negotiationNeeded();
        return true;
    }

    /** Orders this section's codecs; every one must be among the engine's capabilities for this kind. */
    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if (codec.kind != mediaType || Sdp.known(codec.mimeType) == null) {
                throw new IllegalStateException("Invalid codec preferences: " + codec.mimeType);
            }
        }
        synchronized (this) {
            preferences = codecs.isEmpty() ? null : new ArrayList<>(codecs);
        }
    }

    synchronized List<RtpCapabilities.CodecCapability> preferences() { return preferences; }

    synchronized List<RtpParameters.Codec> negotiatedParameters() {
        List<RtpParameters.Codec> list = new ArrayList<>();
        for (Sdp.Codec c : negotiated) {
            RtpParameters.Codec codec = new RtpParameters.Codec();
            codec.payloadType = c.pt;
            codec.name = c.name;
            codec.kind = mediaType;
            codec.clockRate = c.clock;
            codec.numChannels = c.channels > 0 ? c.channels : null;
            codec.parameters = new HashMap<>(Sdp.params(c.fmtp));
            list.add(codec);
        }
        return list;
    }

    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
    }

    /** The mime type of the codec in use, like "video/VP8". */
    synchronized String codecMime() {
        return negotiated.isEmpty() ? null : kind() + "/" + negotiated.get(0).name;
    }
}
