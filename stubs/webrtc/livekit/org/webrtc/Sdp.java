// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Session description text: the engine's codecs, a reader and a writer. */
final class Sdp {
    static final class Codec {
        final int pt;
        final String name;
        final int clock;
        final int channels;
        final String fmtp;
        final List<String> feedback;

        Codec(int pt, String name, int clock, int channels, String fmtp, List<String> feedback) {
            this.pt = pt;
            this.name = name;
            this.clock = clock;
            this.channels = channels;
            this.fmtp = fmtp;
            this.feedback = feedback;
        }

        Codec withPt(int newPt, String newFmtp) {
            return new Codec(newPt, name, clock, channels, newFmtp, feedback);
        }

        boolean isRtx() { return "rtx".equalsIgnoreCase(name); }

        /** For rtx, the payload type it repairs. */
        int apt() {
            String apt = params(fmtp).get("apt");
            try {
                return apt == null ? -1 : Integer.parseInt(apt);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    private static final List<String> VIDEO_FEEDBACK = Arrays.asList("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli");

    /** What the engine sends and receives, with its own payload types; rtx follows its codec at pt + 1. */
    static final List<Codec> AUDIO = Arrays.asList(
            new Codec(111, "opus", 48000, 2, "minptime=10;useinbandfec=1", Arrays.asList("transport-cc")),
            new Codec(63, "red", 48000, 2, "111/111", Arrays.asList()));
    /**
     * The library's engine also offers red, ulpfec and an rtx entry with an apt parameter for each
     * video codec; here the single rtx entry at 97 has no fmtp, so its apt() gives -1.
     */
    static final List<Codec> VIDEO = Arrays.asList(
            new Codec(96, "VP8", 90000, 0, null, VIDEO_FEEDBACK),
            new Codec(98, "VP9", 90000, 0, "profile-id=0", VIDEO_FEEDBACK),
            new Codec(102, "H264", 90000, 0, "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", VIDEO_FEEDBACK),
            new Codec(45, "AV1", 90000, 0, "level-idx=5;profile=0;tier=0", VIDEO_FEEDBACK),
            new Codec(97, "rtx", 90000, 0, null, Arrays.asList()));

    /** The engine's codec for a mime type like "video/VP8", or null. */
    static Codec known(String mime) {
        if (mime == null) return null;
        for (Codec c : AUDIO) if (("audio/" + c.name).equalsIgnoreCase(mime)) return c;
        for (Codec c : VIDEO) if (("video/" + c.name).equalsIgnoreCase(mime)) return c;
        return null;
    }

    static Map<String, String> params(String fmtp) {
        Map<String, String> map = new LinkedHashMap<>();
        if (fmtp == null) return map;
        for (String part : fmtp.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            else if (!part.trim().isEmpty()) map.put("", part.trim());
        }
        return map;
    }

    static final class Section {
        String kind;
        int port = 9;
        String proto;
        String format = "";
        String mid;
        String direction = "sendrecv";
        String msid;
        String setup;
        String ufrag;
        String pwd;
        final List<Codec> codecs = new ArrayList<>();
        final List<String> rids = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();

        boolean sends() { return port != 0 && ("sendrecv".equals(direction) || "sendonly".equals(direction)); }

        boolean receives() { return port != 0 && ("sendrecv".equals(direction) || "recvonly".equals(direction)); }

        boolean media() { return "audio".equals(kind) || "video".equals(kind); }

        /** The codecs that carry media, rtx left out. */
        List<Codec> primary() {
            List<Codec> list = new ArrayList<>();
            for (Codec c : codecs) if (!c.isRtx()) list.add(c);
            return list;
        }
    }

    String ufrag;
    String pwd;
    final List<Section> sections = new ArrayList<>();

    /** Reads description text; throws IllegalArgumentException when it isn't one. */
    static Sdp parse(String text) {
        if (text == null || !text.startsWith("v=0")) throw new IllegalArgumentException("Expect line: v=");
        Sdp sdp = new Sdp();
        Section section = null;
        Map<Integer, String[]> maps = new LinkedHashMap<>();
        Map<Integer, String> fmtps = new LinkedHashMap<>();
        Map<Integer, List<String>> fbs = new LinkedHashMap<>();
        List<Integer> pts = new ArrayList<>();
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                if (section != null) finish(section, pts, maps, fmtps, fbs);
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) throw new IllegalArgumentException("Invalid m= line: " + line);
                section = new Section();
                section.kind = parts[0];
                section.port = Integer.parseInt(parts[1]);
                section.proto = parts[2];
                pts.clear();
                maps.clear();
                fmtps.clear();
                fbs.clear();
                StringBuilder format = new StringBuilder();
                for (int i = 3; i < parts.length; i++) {
                    format.append(i > 3 ? " " : "").append(parts[i]);
                    if (section.media()) pts.add(Integer.parseInt(parts[i]));
                }
                section.format = format.toString();
                sdp.sections.add(section);
                continue;
            }
            // Attributes not matched below, such as extmap and ssrc lines, are skipped, whereas
            // the library's parser keeps header extensions and SSRCs from them.
            if (!line.startsWith("a=")) continue;
            String attr = line.substring(2);
            String value = attr.contains(":") ? attr.substring(attr.indexOf(':') + 1) : "";
            if (attr.startsWith("ice-ufrag:")) {
                if (section == null) sdp.ufrag = value; else section.ufrag = value;
            } else if (attr.startsWith("ice-pwd:")) {
                if (section == null) sdp.pwd = value; else section.pwd = value;
            } else if (section == null) {
                continue;
            } else if (attr.startsWith("mid:")) {
                section.mid = value;
            } else if (attr.equals("sendrecv") || attr.equals("sendonly") || attr.equals("recvonly") || attr.equals("inactive")) {
                section.direction = attr;
            } else if (attr.startsWith("msid:")) {
                section.msid = value;
            } else if (attr.startsWith("setup:")) {
                section.setup = value;
            } else if (attr.startsWith("candidate:")) {
                section.candidates.add(attr);
            } else if (attr.startsWith("rid:")) {
                section.rids.add(value.split(" ")[0]);
            } else if (attr.startsWith("rtpmap:")) {
                int space = value.indexOf(' ');
                maps.put(Integer.parseInt(value.substring(0, space)), value.substring(space + 1).split("/"));
            } else if (attr.startsWith("fmtp:")) {
                int space = value.indexOf(' ');
                fmtps.put(Integer.parseInt(value.substring(0, space)), value.substring(space + 1));
            } else if (attr.startsWith("rtcp-fb:")) {
                int space = value.indexOf(' ');
                // A wildcard rtcp-fb line is dropped here, where the library's parser applies its
                // feedback to every codec of the section.
                if (value.startsWith("*")) continue;
                fbs.computeIfAbsent(Integer.parseInt(value.substring(0, space)), k -> new ArrayList<>()).add(value.substring(space + 1));
            }
        }
        if (section != null) finish(section, pts, maps, fmtps, fbs);
        for (Section s : sdp.sections) {
            if (s.ufrag == null) s.ufrag = sdp.ufrag;
            if (s.pwd == null) s.pwd = sdp.pwd;
        }
        return sdp;
    }

    private static void finish(Section section, List<Integer> pts, Map<Integer, String[]> maps,
            Map<Integer, String> fmtps, Map<Integer, List<String>> fbs) {
        for (int pt : pts) {
            String[] map = maps.get(pt);
            if (map == null) map = pt == 0 ? new String[] {"PCMU", "8000"} : pt == 8 ? new String[] {"PCMA", "8000"}
                    : pt == 9 ? new String[] {"G722", "8000"} : null;
            if (map == null) continue;
            int clock = map.length > 1 ? Integer.parseInt(map[1]) : 90000;
            int channels = map.length > 2 ? Integer.parseInt(map[2]) : 0;
            List<String> fb = fbs.get(pt);
            section.codecs.add(new Codec(pt, map[0], clock, channels, fmtps.get(pt), fb == null ? new ArrayList<>() : fb));
        }
    }

    /** Writes the text of a description. */
    static String write(long sessionId, long version, List<Section> sections, String fingerprint) {
        // The written text has no extmap or ssrc lines, unlike the library's descriptions, which
        // list header extensions and, for sending sections, their SSRCs.
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Section s : sections) if (s.port != 0) bundle.append(' ').append(s.mid);
        b.append(bundle).append("\r\n").append("a=extmap-allow-mixed\r\n").append("a=msid-semantic: WMS\r\n");
        for (Section s : sections) {
            if (s.media()) {
                b.append("m=").append(s.kind).append(' ').append(s.port).append(" UDP/TLS/RTP/SAVPF");
                for (Codec c : s.codecs) b.append(' ').append(c.pt);
            } else {
                b.append("m=").append(s.kind).append(' ').append(s.port).append(' ').append(s.proto).append(' ').append(s.format);
            }
            b.append("\r\n").append("c=IN IP4 0.0.0.0\r\n");
            if (s.media()) b.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            b.append("a=ice-ufrag:").append(s.ufrag).append("\r\n").append("a=ice-pwd:").append(s.pwd).append("\r\n")
                    .append("a=ice-options:trickle\r\n").append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(s.setup).append("\r\n").append("a=mid:").append(s.mid).append("\r\n");
            if (s.media()) {
                b.append("a=").append(s.direction).append("\r\n");
                if (s.msid != null) b.append("a=msid:").append(s.msid).append("\r\n");
                b.append("a=rtcp-mux\r\n");
                if ("video".equals(s.kind)) b.append("a=rtcp-rsize\r\n");
                for (Codec c : s.codecs) {
                    b.append("a=rtpmap:").append(c.pt).append(' ').append(c.name).append('/').append(c.clock);
                    if (c.channels > 0) b.append('/').append(c.channels);
                    b.append("\r\n");
                    for (String fb : c.feedback) b.append("a=rtcp-fb:").append(c.pt).append(' ').append(fb).append("\r\n");
                    if (c.fmtp != null) b.append("a=fmtp:").append(c.pt).append(' ').append(c.fmtp).append("\r\n");
                }
                if (s.rids.size() > 1) {
                    StringBuilder simulcast = new StringBuilder();
                    for (String rid : s.rids) {
                        b.append("a=rid:").append(rid).append(' ').append("recvonly".equals(s.direction) ? "recv" : "send").append("\r\n");
                        simulcast.append(simulcast.length() > 0 ? ";" : "").append(rid);
                    }
                    b.append("a=simulcast:").append("recvonly".equals(s.direction) ? "recv " : "send ").append(simulcast).append("\r\n");
                }
            } else {
                b.append("a=sctp-port:5000\r\n");
            }
            for (String candidate : s.candidates) b.append("a=").append(candidate).append("\r\n");
        }
        return b.toString();
    }
}
