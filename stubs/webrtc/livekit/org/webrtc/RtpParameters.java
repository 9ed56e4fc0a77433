// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library's class, which also carries a transaction id, RTCP settings and header
 * extensions, these parameters hold only degradation preference, encodings and codecs.
 */
public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;
        public String scalabilityMode;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }

        Encoding copy() {
            Encoding copy = new Encoding(rid, active, scaleResolutionDownBy);
            copy.maxBitrateBps = maxBitrateBps;
            copy.maxFramerate = maxFramerate;
            copy.scalabilityMode = scalabilityMode;
            return copy;
        }
    }

    public static class Codec {
        public int payloadType;
        public String name;
        public MediaStreamTrack.MediaType kind;
        public Integer clockRate;
        public Integer numChannels;
        public Map<String, String> parameters;
    }

    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings;
    public final List<Codec> codecs;

    RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings, List<Codec> codecs) {
        this.degradationPreference = degradationPreference;
        this.encodings = new ArrayList<>();
        for (Encoding encoding : encodings) this.encodings.add(encoding.copy());
        this.codecs = codecs;
    }
}
