// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    final RtpTransceiver transceiver;
    final List<RtpParameters.Encoding> encodings = new ArrayList<>();
    RtpParameters.DegradationPreference degradation;
    final List<String> streamIds = new ArrayList<>();
    private MediaStreamTrack track;

    RtpSender(RtpTransceiver transceiver, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
        this.transceiver = transceiver;
        if (streamIds != null) this.streamIds.addAll(streamIds);
        if (sendEncodings != null && !sendEncodings.isEmpty()) {
            for (RtpParameters.Encoding encoding : sendEncodings) encodings.add(encoding.copy());
        } else {
            encodings.add(new RtpParameters.Encoding(null, true, null));
        }
    }

    public String id() { return id; }

    public synchronized MediaStreamTrack track() { return track; }

    /**
     * takeOwnership is ignored: the library disposes a track it owns when it is replaced, while
     * this stub never disposes one.
     */
    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && MediaStreamTrack.typeOf(track.kind()) != transceiver.getMediaType()) return false;
        this.track = track;
        return true;
    }

    public synchronized RtpParameters getParameters() {
        return new RtpParameters(degradation, encodings, transceiver.negotiatedParameters());
    }

    /** Takes the encodings' settings; the count of encodings can't change. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters.encodings.size() != encodings.size()) return false;
        for (int i = 0; i < encodings.size(); i++) encodings.set(i, parameters.encodings.get(i).copy());
        degradation = parameters.degradationPreference;
        return true;
    }
}
