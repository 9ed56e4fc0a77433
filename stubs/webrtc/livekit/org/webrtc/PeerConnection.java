// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
// Offers and answers are written from the transceivers, remote descriptions are read into remote tracks, one
// host candidate is gathered per media section, and the connection counts as connected once both descriptions
// are set and a remote candidate is known. Observer and SdpObserver calls come on the factory's signaling thread.
package livekit.org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike WebRTC's class, only transceivers carry media here: there is no addTrack, removeTrack,
 * getSenders, getReceivers, stream or data-channel call.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * This stub calls only onSignalingChange, onIceConnectionChange, onConnectionChange,
     * onIceGatheringChange, onIceCandidate, onRenegotiationNeeded, onAddTrack and onTrack; the
     * rest never come, though WebRTC also reports candidate-pair and receiving changes.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /**
     * Of these fields only iceServers, iceTransportsType and enableImplicitRollback change what
     * the stub does; the semantics and the bundle, RTCP-mux and gathering policies are kept but
     * never read, where WebRTC acts on each.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Rates of the streams that flow: bits and packets per second, frames per second. */
    private static final int AUDIO_BPS = 32_000;
    private static final int AUDIO_PPS = 50;
    private static final int VIDEO_BPS = 1_500_000;
    private static final int VIDEO_FPS = 30;
    /**
     * Every received video reports this size once frames have flowed, whatever the remote side
     * sends; WebRTC reports the decoded size.
     */
    static final int REMOTE_WIDTH = 1280;
    static final int REMOTE_HEIGHT = 720;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private RTCConfiguration config;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    /** The transceiver of each m-line, by index; null for a section that carries no media. */
    private final List<RtpTransceiver> sections = new ArrayList<>();
    private Sdp remoteSdp;
    private SessionDescription local;
    private SessionDescription previousLocal;
    private SessionDescription remote;
    private SessionDescription previousRemote;
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private PeerConnectionState connection = PeerConnectionState.NEW;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private long version;
    private int nextMid;
    private final String fingerprint = fingerprint();
    private final int port = 50000 + RANDOM.nextInt(10000);
    private String ufrag = token(4);
    private String pwd = token(22);
    private String gatheredUfrag;
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private boolean needed;
    private boolean closed;
    private long connectedAt;
    private final long ssrcBase = 1_000_000L + RANDOM.nextInt(1_000_000_000);

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    // Reading the state

    public synchronized SessionDescription getLocalDescription() { return local; }

    public synchronized SessionDescription getRemoteDescription() { return remote; }

    /**
     * There is no connectionState() or iceGatheringState() getter as in WebRTC's class; those
     * states reach the caller only through the observer.
     */
    public synchronized SignalingState signalingState() { return signaling; }

    public synchronized IceConnectionState iceConnectionState() { return ice; }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    // Changing it

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        if (closed) return false;
        // Every field is taken as given; WebRTC's setConfiguration instead fails when the bundle
        // or RTCP-mux policy changes.
        this.config = config;
        return true;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(this, mediaType, init == null ? new RtpTransceiver.RtpTransceiverInit() : init);
        synchronized (this) {
            if (closed) throw new IllegalStateException("C++ addTransceiver failed: the peer connection is closed.");
            transceivers.add(transceiver);
        }
        negotiationNeeded();
        return transceiver;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = addTransceiver(MediaStreamTrack.typeOf(track.kind()), init);
        transceiver.getSender().setTrack(track, false);
        return transceiver;
    }

    public void restartIce() {
        synchronized (this) {
            if (closed) return;
            ufrag = token(4);
            pwd = token(22);
        }
        negotiationNeeded();
    }

    /**
     * Any non-null text is kept as a candidate without being parsed, and the first one after both
     * descriptions counts as a connection; WebRTC rejects a malformed line.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remote == null || candidate == null || candidate.sdp == null) return false;
            remoteCandidates.add(candidate.sdp);
        }
        factory.signaling(() -> {
            List<Runnable> events = new ArrayList<>();
            synchronized (this) {
                connectIfReady(events);
            }
            run(events);
        });
        return true;
    }

    /**
     * The constraints are ignored, so an ICE restart asked through them has no effect here; only
     * restartIce gives new credentials.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signaling(() -> {
            SessionDescription offer;
            synchronized (this) {
                if (closed) offer = null;
                else {
                    needed = false;
                    List<Sdp.Section> out = new ArrayList<>();
                    for (RtpTransceiver t : sections) out.add(t == null ? rejectedCopy(out.size()) : offered(t));
                    for (RtpTransceiver t : transceivers) {
                        if (sections.contains(t) || t.getDirection() == RtpTransceiver.RtpTransceiverDirection.STOPPED) continue;
                        if (t.proposedMid == null) t.proposedMid = String.valueOf(freeMid());
                        out.add(offered(t));
                    }
                    offer = new SessionDescription(SessionDescription.Type.OFFER, Sdp.write(sessionId, ++version, out, fingerprint));
                }
            }
            if (offer == null) sdpObserver.onCreateFailure("CreateOffer failed: the peer connection is closed.");
            else sdpObserver.onCreateSuccess(offer);
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signaling(() -> {
            SessionDescription answer = null;
            synchronized (this) {
                // Only have-remote-offer lets an answer be made here; WebRTC also allows
                // have-local-pranswer, as the failure text says.
                if (!closed && signaling == SignalingState.HAVE_REMOTE_OFFER) {
                    List<Sdp.Section> out = new ArrayList<>();
                    for (int i = 0; i < remoteSdp.sections.size(); i++) {
                        out.add(answered(remoteSdp.sections.get(i), i < sections.size() ? sections.get(i) : null));
                    }
                    answer = new SessionDescription(SessionDescription.Type.ANSWER, Sdp.write(sessionId, ++version, out, fingerprint));
                }
            }
            if (answer == null) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
            } else {
                sdpObserver.onCreateSuccess(answer);
            }
        });
    }

    /**
     * Only the form with a description exists; WebRTC's class also has
     * setLocalDescription(observer), which builds the offer or answer itself.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        factory.signaling(() -> {
            List<Runnable> events = new ArrayList<>();
            List<Runnable> later = new ArrayList<>();
            String error;
            synchronized (this) {
                error = applyLocal(description, events, later);
            }
            run(events);
            if (error == null) sdpObserver.onSetSuccess();
            else fail(sdpObserver, "SetLocalDescription failed: " + error);
            run(later);
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        factory.signaling(() -> {
            List<Runnable> events = new ArrayList<>();
            String error;
            synchronized (this) {
                error = applyRemote(description, events);
            }
            run(events);
            if (error == null) sdpObserver.onSetSuccess();
            else fail(sdpObserver, "SetRemoteDescription failed: " + error);
        });
    }

    /**
     * The report is built from fixed rates and the negotiated state rather than measured, and it
     * comes on the signaling thread.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        factory.signaling(() -> callback.onStatsDelivered(report()));
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            signaling = SignalingState.CLOSED;
            ice = IceConnectionState.CLOSED;
            connection = PeerConnectionState.CLOSED;
            for (RtpTransceiver t : transceivers) t.getReceiver().track().end();
        }
        factory.forget(this);
        factory.signaling(() -> {
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    /** Closes the connection if it is still open; nothing native is held here. */
    public void dispose() {
        // Unlike WebRTC's dispose, no sender, receiver or transceiver is disposed, so the
        // receivers' tracks stay usable afterwards, ended but not disposed.
        close();
    }

    // The negotiation

    void negotiationNeeded() {
        synchronized (this) {
            if (closed || needed) return;
            needed = true;
        }
        factory.signaling(() -> {
            List<Runnable> events = new ArrayList<>();
            synchronized (this) {
                renegotiateIfStable(events);
            }
            run(events);
        });
    }

    private void renegotiateIfStable(List<Runnable> events) {
        if (!needed || closed || signaling != SignalingState.STABLE) return;
        needed = false;
        if (stillNeeded()) events.add(observer::onRenegotiationNeeded);
    }

    /** A transceiver without a section, new ICE credentials, or a direction that the last description doesn't say. */
    private boolean stillNeeded() {
        for (RtpTransceiver t : transceivers) {
            if (t.getMid() == null && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.STOPPED) return true;
        }
        if (local == null) return false;
        Sdp sdp = Sdp.parse(local.description);
        boolean answer = local.type != SessionDescription.Type.OFFER;
        for (int i = 0; i < sections.size() && i < sdp.sections.size(); i++) {
            RtpTransceiver t = sections.get(i);
            Sdp.Section s = sdp.sections.get(i);
            if (!ufrag.equals(s.ufrag)) return true;
            if (t == null || s.port == 0) continue;
            RtpTransceiver.RtpTransceiverDirection d = t.getDirection();
            boolean send = d.sends();
            boolean receive = d.receives();
            if (answer && remoteSdp != null && i < remoteSdp.sections.size()) {
                send &= remoteSdp.sections.get(i).receives();
                receive &= remoteSdp.sections.get(i).sends();
            }
            if (!sdpDirection(send, receive).equals(s.direction)) return true;
        }
        return false;
    }

    private String applyLocal(SessionDescription description, List<Runnable> events, List<Runnable> later) {
        if (closed) return "the peer connection is closed.";
        SessionDescription.Type type = description.type;
        if (type == SessionDescription.Type.ROLLBACK) {
            if (signaling != SignalingState.HAVE_LOCAL_OFFER) return "Called in wrong state: " + signaling;
            rollbackLocal(events);
            renegotiateIfStable(events);
            return null;
        }
        Sdp sdp;
        try {
            sdp = Sdp.parse(description.description);
        } catch (RuntimeException e) {
            return "Failed to parse SessionDescription. " + e.getMessage();
        }
        if (type == SessionDescription.Type.OFFER) {
            if (signaling != SignalingState.STABLE && signaling != SignalingState.HAVE_LOCAL_OFFER) return "Called in wrong state: " + signaling;
            for (int i = 0; i < sdp.sections.size(); i++) {
                Sdp.Section s = sdp.sections.get(i);
                RtpTransceiver t = s.media() ? byMid(s.mid) : null;
                if (t == null && s.media()) return "no transceiver for mid " + s.mid;
                if (t != null) synchronized (t) {
                    t.mid = s.mid;
                }
                if (i >= sections.size()) sections.add(t);
            }
            if (signaling == SignalingState.STABLE) previousLocal = local;
            local = description;
            setSignaling(SignalingState.HAVE_LOCAL_OFFER, events);
        } else {
            if (signaling != SignalingState.HAVE_REMOTE_OFFER) return "Called in wrong state: " + signaling;
            if (sdp.sections.size() != sections.size()) return "The answer's sections don't match the offer's.";
            for (int i = 0; i < sdp.sections.size(); i++) {
                RtpTransceiver t = sections.get(i);
                if (t == null) continue;
                Sdp.Section s = sdp.sections.get(i);
                synchronized (t) {
                    t.negotiated = s.primary();
                    t.localSending = s.sends();
                }
            }
            local = description;
            previousRemote = null;
            setSignaling(SignalingState.STABLE, events);
        }
        gather(sdp, later);
        connectIfReady(later);
        renegotiateIfStable(later);
        return null;
    }

    private String applyRemote(SessionDescription description, List<Runnable> events) {
        if (closed) return "the peer connection is closed.";
        SessionDescription.Type type = description.type;
        if (type == SessionDescription.Type.ROLLBACK) {
            if (signaling != SignalingState.HAVE_REMOTE_OFFER) return "Called in wrong state: " + signaling;
            // Rolling back a remote offer keeps the transceivers and sections it added, mids
            // included; WebRTC removes the transceivers that offer created unless a track was
            // attached to them.
            remote = previousRemote;
            remoteSdp = remote == null ? null : Sdp.parse(remote.description);
            setSignaling(SignalingState.STABLE, events);
            renegotiateIfStable(events);
            return null;
        }
        Sdp sdp;
        try {
            sdp = Sdp.parse(description.description);
        } catch (RuntimeException e) {
            return "Failed to parse SessionDescription. " + e.getMessage();
        }
        if (type == SessionDescription.Type.OFFER) {
            if (signaling == SignalingState.HAVE_LOCAL_OFFER) {
                if (!config.enableImplicitRollback) return "Called in wrong state: " + signaling;
                rollbackLocal(events);
            }
            for (int i = 0; i < sdp.sections.size(); i++) {
                Sdp.Section s = sdp.sections.get(i);
                RtpTransceiver t = s.media() ? byMid(s.mid) : null;
                if (t == null && s.media()) {
                    t = new RtpTransceiver(this, "video".equals(s.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                            : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
                    t.mid = s.mid;
                    transceivers.add(t);
                }
                if (i >= sections.size()) sections.add(t);
                if (t != null) t.remoteSending = s.sends();
            }
            if (signaling == SignalingState.STABLE) previousRemote = remote;
            setSignaling(SignalingState.HAVE_REMOTE_OFFER, events);
        } else {
            if (signaling != SignalingState.HAVE_LOCAL_OFFER) return "Called in wrong state: " + signaling;
            if (sdp.sections.size() != sections.size()) return "The answer's sections don't match the offer's.";
            for (int i = 0; i < sdp.sections.size(); i++) {
                RtpTransceiver t = sections.get(i);
                if (t == null) continue;
                Sdp.Section s = sdp.sections.get(i);
                synchronized (t) {
                    t.negotiated = s.primary();
                    t.remoteSending = s.sends();
                    t.localSending = s.receives() && t.getDirection().sends();
                }
            }
            previousLocal = null;
            setSignaling(SignalingState.STABLE, events);
        }
        remote = description;
        remoteSdp = sdp;
        for (Sdp.Section s : sdp.sections) remoteCandidates.addAll(s.candidates);
        fireTracks(sdp, events);
        connectIfReady(events);
        renegotiateIfStable(events);
        return null;
    }

    private void rollbackLocal(List<Runnable> events) {
        local = previousLocal;
        previousLocal = null;
        List<RtpTransceiver> kept = new ArrayList<>();
        for (RtpTransceiver t : sections) {
            boolean applied = false;
            if (t != null && local != null) {
                for (Sdp.Section s : Sdp.parse(local.description).sections) applied |= s.mid.equals(t.mid);
            }
            if (t == null || applied) kept.add(t);
            else synchronized (t) {
                t.mid = null;
            }
        }
        sections.clear();
        sections.addAll(kept);
        setSignaling(SignalingState.STABLE, events);
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid != null && (mid.equals(t.getMid()) || (t.getMid() == null && mid.equals(t.proposedMid)))) return t;
        }
        return null;
    }

    private int freeMid() {
        while (true) {
            String mid = String.valueOf(nextMid++);
            boolean taken = byMid(mid) != null;
            if (remoteSdp != null) for (Sdp.Section s : remoteSdp.sections) taken |= mid.equals(s.mid);
            if (!taken) return Integer.parseInt(mid);
        }
    }

    private void setSignaling(SignalingState state, List<Runnable> events) {
        if (signaling == state) return;
        signaling = state;
        events.add(() -> observer.onSignalingChange(state));
    }

    /** Remote tracks whose section the remote side now sends on are announced once. */
    private void fireTracks(Sdp sdp, List<Runnable> events) {
        for (int i = 0; i < sections.size() && i < sdp.sections.size(); i++) {
            RtpTransceiver t = sections.get(i);
            if (t == null) continue;
            // A remote side that stops sending only clears the flag, so a later send announces the
            // track again; no removal is reported, where WebRTC's observer gets onRemoveTrack.
            if (!t.remoteSending) {
                t.trackFired = false;
                continue;
            }
            if (t.trackFired) continue;
            t.trackFired = true;
            // Each announcement gets a fresh empty stream, not one built from the remote msid, so
            // tracks of one remote stream share no MediaStream.
            MediaStream stream = new MediaStream();
            events.add(() -> {
                observer.onAddTrack(t.getReceiver(), new MediaStream[] {stream});
                observer.onTrack(t);
            });
        }
    }

    /** One host candidate for each media section, once for each set of ICE credentials. */
    private void gather(Sdp sdp, List<Runnable> events) {
        if (ufrag.equals(gatheredUfrag)) return;
        gatheredUfrag = ufrag;
        events.add(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        // The servers are only scanned for a url starting with turn: no server is contacted, STUN
        // yields no reflexive candidate, and under the relay policy a TURN url alone yields a
        // relay candidate on the loopback address.
        boolean relay = config.iceTransportsType == IceTransportsType.RELAY;
        boolean turn = false;
        if (config.iceServers != null) {
            for (IceServer server : config.iceServers) for (String url : server.urls) turn |= url.startsWith("turn");
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < sdp.sections.size(); i++) {
            Sdp.Section s = sdp.sections.get(i);
            if (s.port == 0 || config.iceTransportsType == IceTransportsType.NONE || (relay && !turn)) {
                lines.add(null);
                continue;
            }
            String line = relay
                    ? "candidate:2 1 udp 41885439 127.0.0.1 " + (port + 1) + " typ relay raddr 0.0.0.0 rport 0 generation 0 ufrag " + ufrag + " network-id 1"
                    : "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag + " network-id 1";
            lines.add(line);
            IceCandidate candidate = new IceCandidate(s.mid, i, line);
            localCandidates.add(candidate);
            events.add(() -> observer.onIceCandidate(candidate));
        }
        local = new SessionDescription(local.type, withCandidates(local.description, lines));
        events.add(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** The text with a candidate line at the end of each section that has one. */
    private static String withCandidates(String text, List<String> lines) {
        String[] parts = text.split("(?=\r\nm=)");
        StringBuilder b = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            boolean ends = part.endsWith("\r\n");
            b.append(ends ? part.substring(0, part.length() - 2) : part);
            String line = i - 1 < lines.size() ? lines.get(i - 1) : null;
            if (line != null) b.append("\r\na=").append(line);
            if (ends) b.append("\r\n");
        }
        return b.toString();
    }

    private void connectIfReady(List<Runnable> events) {
        // No check is ever sent, so any remote candidate line connects, even with no local
        // candidate; WebRTC connects only after ICE checks and the DTLS handshake succeed.
        if (closed || local == null || remote == null || remoteCandidates.isEmpty()) return;
        if (ice == IceConnectionState.CONNECTED) return;
        // From here the state stays connected until close; this stub never reports disconnected,
        // failed or completed.
        ice = IceConnectionState.CONNECTED;
        connection = PeerConnectionState.CONNECTED;
        connectedAt = System.currentTimeMillis();
        factory.remember(this);
        events.add(() -> {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        });
    }

    private static void run(List<Runnable> events) {
        for (Runnable event : events) event.run();
    }

    private static void fail(SdpObserver sdpObserver, String error) {
        Logging.log(Logging.Severity.LS_ERROR, "PeerConnection", error);
        sdpObserver.onSetFailure(error);
    }

    // Writing sections

    /** A section that carries no media keeps its place in a new offer, as the remote side wrote it. */
    private Sdp.Section rejectedCopy(int index) {
        Sdp.Section s = answered(remoteSdp.sections.get(index), null);
        s.setup = "actpass";
        return s;
    }

    private Sdp.Section offered(RtpTransceiver t) {
        Sdp.Section s = new Sdp.Section();
        s.kind = t.kind();
        s.mid = t.getMid() != null ? t.getMid() : t.proposedMid;
        s.setup = "actpass";
        s.ufrag = ufrag;
        s.pwd = pwd;
        List<RtpCapabilities.CodecCapability> preferences = t.preferences();
        List<Sdp.Codec> catalogue = "video".equals(s.kind) ? Sdp.VIDEO : Sdp.AUDIO;
        List<Sdp.Codec> chosen = new ArrayList<>();
        boolean rtx = preferences == null;
        if (preferences == null) {
            for (Sdp.Codec c : catalogue) if (!c.isRtx()) chosen.add(c);
        } else {
            for (RtpCapabilities.CodecCapability p : preferences) {
                Sdp.Codec c = Sdp.known(p.mimeType);
                if (c.isRtx()) rtx = true;
                else if (!chosen.contains(c)) chosen.add(c);
            }
        }
        for (Sdp.Codec c : chosen) {
            s.codecs.add(c);
            if (rtx && "video".equals(s.kind)) s.codecs.add(Sdp.VIDEO.get(4).withPt(c.pt + 1, "apt=" + c.pt));
        }
        RtpTransceiver.RtpTransceiverDirection direction = t.getDirection();
        s.direction = sdpDirection(direction.sends(), direction.receives());
        sending(t, s, direction.sends());
        return s;
    }

    private Sdp.Section answered(Sdp.Section offer, RtpTransceiver t) {
        Sdp.Section s = new Sdp.Section();
        s.kind = offer.kind;
        s.proto = offer.proto;
        s.format = offer.format;
        s.mid = offer.mid;
        s.setup = "active";
        s.ufrag = ufrag;
        s.pwd = pwd;
        if (!offer.media()) {
            s.port = offer.port;
            return s;
        }
        List<Sdp.Codec> catalogue = "video".equals(s.kind) ? Sdp.VIDEO : Sdp.AUDIO;
        List<Sdp.Codec> kept = new ArrayList<>();
        for (Sdp.Codec c : offer.primary()) {
            for (Sdp.Codec own : catalogue) if (!own.isRtx() && own.name.equalsIgnoreCase(c.name)) kept.add(c);
        }
        List<RtpCapabilities.CodecCapability> preferences = t == null ? null : t.preferences();
        if (preferences != null) {
            List<String> order = new ArrayList<>();
            for (RtpCapabilities.CodecCapability p : preferences) order.add(Sdp.known(p.mimeType).name.toLowerCase());
            kept.removeIf(c -> !order.contains(c.name.toLowerCase()));
            kept.sort((a, b) -> order.indexOf(a.name.toLowerCase()) - order.indexOf(b.name.toLowerCase()));
        }
        for (Sdp.Codec c : kept) {
            s.codecs.add(c);
            for (Sdp.Codec r : offer.codecs) if (r.isRtx() && r.apt() == c.pt) s.codecs.add(r);
        }
        if (t == null || kept.isEmpty()) {
            s.port = 0;
            s.direction = "inactive";
            if (s.codecs.isEmpty() && !offer.codecs.isEmpty()) s.codecs.add(offer.codecs.get(0));
            return s;
        }
        RtpTransceiver.RtpTransceiverDirection direction = t.getDirection();
        boolean send = direction.sends() && offer.receives();
        s.direction = sdpDirection(send, direction.receives() && offer.sends());
        sending(t, s, send);
        return s;
    }

    private void sending(RtpTransceiver t, Sdp.Section s, boolean send) {
        RtpSender sender = t.getSender();
        MediaStreamTrack track = sender.track();
        if (send && track != null) {
            String stream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
            s.msid = stream + " " + track.trackId();
        }
        if (send && sender.encodings.size() > 1) {
            for (RtpParameters.Encoding e : sender.encodings) if (e.rid != null) s.rids.add(e.rid);
        }
    }

    private static String sdpDirection(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    // Stats

    private RTCStatsReport report() {
        long now = System.currentTimeMillis();
        long us = now * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        boolean connected;
        List<RtpTransceiver> list;
        String remoteLine;
        synchronized (this) {
            connected = !closed && ice == IceConnectionState.CONNECTED;
            list = new ArrayList<>(sections);
            remoteLine = remoteCandidates.isEmpty() ? null : remoteCandidates.get(remoteCandidates.size() - 1);
        }
        long sent = 0;
        long received = 0;
        long sendRate = 0;
        int index = 0;
        for (RtpTransceiver t : list) {
            index++;
            if (t == null) continue;
            boolean video = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            String kind = t.kind();
            Sdp.Codec codec;
            boolean localSending;
            boolean remoteSending;
            synchronized (t) {
                codec = t.negotiated.isEmpty() ? null : t.negotiated.get(0);
                localSending = t.localSending;
                remoteSending = t.remoteSending && t.getDirection().receives();
            }
            RtpSender sender = t.getSender();
            MediaStreamTrack track = sender.track();
            if (localSending && track != null) {
                String sourceId = "S" + index;
                Map<String, Object> source = members("kind", kind, "trackIdentifier", track.trackId());
                VideoSource videoSource = track instanceof VideoTrack ? ((VideoTrack) track).source : null;
                if (videoSource != null) {
                    source.put("width", (long) videoSource.width);
                    source.put("height", (long) videoSource.height);
                    source.put("frames", videoSource.frames);
                    source.put("framesPerSecond", (double) (videoSource.capturing ? VIDEO_FPS : 0));
                } else {
                    source.put("audioLevel", 0.0);
                    source.put("totalAudioEnergy", 0.0);
                    source.put("totalSamplesDuration", 0.0);
                }
                stats.put(sourceId, new RTCStats(us, "media-source", sourceId, source));
                String codecId = codec == null ? null : "COT01_" + codec.pt;
                if (codec != null) stats.put(codecId, codecStats(us, codecId, kind, codec));
                RtpParameters parameters = sender.getParameters();
                for (int e = 0; e < parameters.encodings.size(); e++) {
                    RtpParameters.Encoding encoding = parameters.encodings.get(e);
                    long ssrc = ssrcBase + index * 10L + e;
                    Flow flow;
                    synchronized (t) {
                        while (t.out.size() <= e) t.out.add(new Flow());
                        flow = t.out.get(e);
                    }
                    int bps = video ? (encoding.maxBitrateBps != null ? encoding.maxBitrateBps : VIDEO_BPS) : AUDIO_BPS;
                    double fps = video ? Math.min(VIDEO_FPS, encoding.maxFramerate != null ? encoding.maxFramerate : VIDEO_FPS) : 0;
                    boolean flowing = connected && encoding.active && track.flowing()
                            && (videoSource == null || videoSource.capturing);
                    // Video packets are counted as 9,600-bit payloads, at least one per frame: at
                    // 1,500,000 bit/s that is 156.25 a second, so 156 packets after one connected
                    // second; WebRTC counts what it actually sent.
                    flow.advance(now, connectedAt, flowing, bps, video ? Math.max(fps, bps / 9600.0) : AUDIO_PPS, fps);
                    String id = "OT01" + (video ? "V" : "A") + ssrc;
                    Map<String, Object> m = members("ssrc", ssrc, "kind", kind, "mid", t.getMid(), "transportId", "T01",
                            "mediaSourceId", sourceId, "remoteId", "RIA" + ssrc, "packetsSent", flow.packets(),
                            "bytesSent", flow.bytes(), "headerBytesSent", flow.packets() * 12,
                            "retransmittedPacketsSent", 0L, "retransmittedBytesSent", 0L, "nackCount", 0L,
                            "totalPacketSendDelay", flow.packets() * 0.001, "active", encoding.active,
                            "targetBitrate", (double) (flowing ? bps : 0));
                    if (codecId != null) m.put("codecId", codecId);
                    if (encoding.rid != null) m.put("rid", encoding.rid);
                    if (video) {
                        double scale = encoding.scaleResolutionDownBy == null ? 1.0 : Math.max(1.0, encoding.scaleResolutionDownBy);
                        m.put("framesEncoded", flow.frames());
                        m.put("framesSent", flow.frames());
                        m.put("keyFramesEncoded", flow.frames() > 0 ? 1L : 0L);
                        m.put("hugeFramesSent", 0L);
                        m.put("totalEncodeTime", flow.frames() * 0.004);
                        m.put("framesPerSecond", flowing ? fps : 0.0);
                        m.put("frameWidth", (long) (videoSource == null ? 0 : videoSource.width / scale));
                        m.put("frameHeight", (long) (videoSource == null ? 0 : videoSource.height / scale));
                        m.put("qualityLimitationReason", "none");
                        m.put("qualityLimitationDurations", new HashMap<>(members("none", flow.seconds(), "cpu", 0.0, "bandwidth", 0.0, "other", 0.0)));
                        m.put("encoderImplementation", implementation(codec, true));
                        m.put("powerEfficientEncoder", false);
                        m.put("pliCount", 0L);
                        m.put("firCount", 0L);
                        if (encoding.scalabilityMode != null) m.put("scalabilityMode", encoding.scalabilityMode);
                    }
                    stats.put(id, new RTCStats(us, "outbound-rtp", id, m));
                    String remoteId = "RIA" + ssrc;
                    // No loss, jitter or delay is ever reported: loss and jitter are zero and the
                    // round trip 1 ms, whatever the link.
                    stats.put(remoteId, new RTCStats(us, "remote-inbound-rtp", remoteId, members("ssrc", ssrc, "kind", kind,
                            "transportId", "T01", "localId", id, "packetsLost", 0L, "jitter", 0.0, "roundTripTime", 0.001,
                            "fractionLost", 0.0)));
                    sent += flow.bytes();
                    if (flowing) sendRate += bps;
                }
            }
            if (remoteSending) {
                MediaStreamTrack incoming = t.getReceiver().track();
                boolean flowing = connected && incoming.flowing();
                int bps = video ? VIDEO_BPS : AUDIO_BPS;
                t.in.advance(now, connectedAt, flowing, bps, video ? bps / 9600.0 : AUDIO_PPS, video ? VIDEO_FPS : 0);
                long ssrc = ssrcBase + 500_000L + index;
                String id = "IT01" + (video ? "V" : "A") + ssrc;
                String codecId = codec == null ? null : "CIT01_" + codec.pt;
                if (codec != null) stats.put(codecId, codecStats(us, codecId, kind, codec));
                Map<String, Object> m = members("ssrc", ssrc, "kind", kind, "mid", t.getMid(), "transportId", "T01",
                        "trackIdentifier", incoming.trackId(), "packetsReceived", t.in.packets(), "bytesReceived", t.in.bytes(),
                        "headerBytesReceived", t.in.packets() * 12, "packetsLost", 0L, "jitter", 0.0, "nackCount", 0L,
                        "lastPacketReceivedTimestamp", t.in.packets() > 0 ? (double) now : 0.0,
                        "jitterBufferDelay", t.in.seconds() * 0.05, "jitterBufferEmittedCount", video ? t.in.frames() : t.in.packets() * 960);
                if (codecId != null) m.put("codecId", codecId);
                if (video) {
                    long frames = t.in.frames();
                    m.put("framesReceived", frames);
                    m.put("framesDecoded", frames);
                    m.put("keyFramesDecoded", frames > 0 ? 1L : 0L);
                    m.put("framesDropped", 0L);
                    m.put("frameWidth", frames > 0 ? (long) REMOTE_WIDTH : 0L);
                    m.put("frameHeight", frames > 0 ? (long) REMOTE_HEIGHT : 0L);
                    m.put("framesPerSecond", flowing ? (double) VIDEO_FPS : 0.0);
                    m.put("totalDecodeTime", frames * 0.003);
                    m.put("totalInterFrameDelay", t.in.seconds());
                    m.put("totalSquaredInterFrameDelay", t.in.seconds() / VIDEO_FPS);
                    m.put("freezeCount", 0L);
                    m.put("pauseCount", 0L);
                    m.put("totalFreezesDuration", 0.0);
                    m.put("totalPausesDuration", 0.0);
                    m.put("decoderImplementation", implementation(codec, false));
                    m.put("powerEfficientDecoder", false);
                    m.put("pliCount", 0L);
                    m.put("firCount", 0L);
                } else {
                    m.put("totalSamplesReceived", t.in.packets() * 960);
                    m.put("concealedSamples", 0L);
                    m.put("silentConcealedSamples", 0L);
                    m.put("insertedSamplesForDeceleration", 0L);
                    m.put("removedSamplesForAcceleration", 0L);
                    m.put("audioLevel", 0.0);
                }
                stats.put(id, new RTCStats(us, "inbound-rtp", id, m));
                received += t.in.bytes();
            }
        }
        Map<String, Object> transport = members("bytesSent", sent, "bytesReceived", received,
                "dtlsState", connected ? "connected" : "new", "iceState", connected ? "connected" : "new");
        if (remoteLine != null) {
            // The pair is built from the last remote candidate received, read by field position;
            // WebRTC reports the pair ICE actually selected.
            String[] remoteParts = remoteLine.replaceFirst("^candidate:", "").split(" ");
            String localId = "I" + ufrag;
            String remoteId = "I" + (remoteParts.length > 5 ? remoteParts[4] + "_" + remoteParts[5] : "remote");
            String pairId = "CP" + localId + "_" + remoteId;
            boolean relay = config.iceTransportsType == IceTransportsType.RELAY;
            stats.put(localId, new RTCStats(us, "local-candidate", localId, members("transportId", "T01", "address", "127.0.0.1",
                    "port", (long) (relay ? port + 1 : port), "protocol", "udp", "candidateType", relay ? "relay" : "host",
                    "isRemote", false)));
            Map<String, Object> remoteCandidate = members("transportId", "T01", "protocol", "udp", "isRemote", true);
            if (remoteParts.length > 7) {
                remoteCandidate.put("address", remoteParts[4]);
                remoteCandidate.put("port", Long.parseLong(remoteParts[5]));
                remoteCandidate.put("candidateType", remoteParts[7]);
            }
            stats.put(remoteId, new RTCStats(us, "remote-candidate", remoteId, remoteCandidate));
            long seconds = connected ? (now - connectedAt) / 1000 : 0;
            // The outgoing estimate is twice the bitrate being sent, at least 2.5 Mbit/s: sending
            // 1,700,000 bit/s gives 3,400,000; WebRTC reports its bandwidth estimate.
            stats.put(pairId, new RTCStats(us, "candidate-pair", pairId, members("transportId", "T01",
                    "localCandidateId", localId, "remoteCandidateId", remoteId, "state", connected ? "succeeded" : "in-progress",
                    "nominated", connected, "bytesSent", sent, "bytesReceived", received, "currentRoundTripTime", 0.001,
                    "totalRoundTripTime", 0.001 * (seconds + 1), "availableOutgoingBitrate", (double) Math.max(sendRate * 2, 2_500_000),
                    "requestsSent", seconds + 1, "responsesReceived", connected ? seconds + 1 : 0L, "consentRequestsSent", seconds,
                    "lastPacketReceivedTimestamp", received > 0 ? (double) now : 0.0)));
            if (connected) {
                transport.put("selectedCandidatePairId", pairId);
                transport.put("selectedCandidatePairChanges", 1L);
            }
        }
        stats.put("T01", new RTCStats(us, "transport", "T01", transport));
        return new RTCStatsReport(us, stats);
    }

    private static RTCStats codecStats(long us, String id, String kind, Sdp.Codec codec) {
        Map<String, Object> m = members("transportId", "T01", "payloadType", (long) codec.pt,
                "mimeType", kind + "/" + codec.name, "clockRate", (long) codec.clock);
        if (codec.channels > 0) m.put("channels", (long) codec.channels);
        if (codec.fmtp != null) m.put("sdpFmtpLine", codec.fmtp);
        return new RTCStats(us, "codec", id, m);
    }

    private static String implementation(Sdp.Codec codec, boolean encoder) {
        if (codec == null) return "unknown";
        switch (codec.name.toUpperCase()) {
            case "VP8":
            case "VP9":
                return "libvpx";
            case "AV1":
                return encoder ? "libaom" : "dav1d";
            case "H264":
                return encoder ? "OpenH264" : "FFmpeg";
            default:
                return "unknown";
        }
    }

    private static Map<String, Object> members(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    // Remote video

    /** Hands a blank frame to the sinks of each remote video track that the remote side sends on. */
    void deliverRemoteFrames(VideoFrame frame) {
        List<RtpTransceiver> list;
        synchronized (this) {
            if (closed || ice != IceConnectionState.CONNECTED) return;
            list = new ArrayList<>(sections);
        }
        for (RtpTransceiver t : list) {
            if (t == null || !t.remoteSending || !t.getDirection().receives()) continue;
            MediaStreamTrack track = t.getReceiver().track();
            if (track instanceof VideoTrack && ((VideoTrack) track).hasSinks()) ((VideoTrack) track).deliver(frame);
        }
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static String fingerprint() {
        // The fingerprint is 32 random bytes, not the digest of a certificate as in WebRTC, and
        // the remote one is never compared.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
        return b.toString();
    }
}
