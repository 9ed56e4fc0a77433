// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
// The factory's signaling thread delivers every PeerConnection callback; its media thread hands blank frames
// to the sinks of remote video tracks.
package livekit.org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import livekit.org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Loggable logger;
        final Logging.Severity severity;

        private InitializationOptions(Loggable logger, Logging.Severity severity) {
            this.logger = logger;
            this.severity = severity;
        }

        /**
         * The context is ignored; the library's builder keeps it for loading the native engine.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private Loggable logger;
            private Logging.Severity severity = Logging.Severity.LS_INFO;

            private Builder() {}

            public Builder setInjectableLogger(Loggable logger, Logging.Severity severity) {
                this.logger = logger;
                this.severity = severity;
                return this;
            }

            /**
             * The flag is ignored, whereas the library's option turns on the internal tracer.
             */
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(logger, severity);
            }
        }
    }

    public static class Builder {
        private Builder() {}

        /**
         * This setter and the two below drop their argument; in the library the created factory
         * uses the given module and codec factories.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) { return this; }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized;

    public static void initialize(InitializationOptions options) {
        if (options.logger != null) Logging.inject(options.logger, options.severity);
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> thread(r, "signaling_thread"));
    private final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "worker_thread"));
    private final Set<PeerConnection> connected = new CopyOnWriteArraySet<>();

    private boolean ticking;

    private PeerConnectionFactory() {}

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    void signaling(Runnable task) {
        signaling.execute(task);
    }

    /** From the first connection on, remote video tracks get blank frames at 30 a second. */
    synchronized void remember(PeerConnection pc) {
        connected.add(pc);
        if (ticking) return;
        ticking = true;
        VideoFrame frame = new VideoFrame(new VideoFrame.Blank(PeerConnection.REMOTE_WIDTH, PeerConnection.REMOTE_HEIGHT), 0, 0);
        media.scheduleAtFixedRate(() -> {
            for (PeerConnection connection : connected) connection.deliverRemoteFrames(frame);
        }, 0, 33, TimeUnit.MILLISECONDS);
    }

    void forget(PeerConnection pc) {
        connected.remove(pc);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /**
     * The constraints here and the source in createAudioTrack are ignored; the library passes both
     * to the native engine.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * Both capability queries read the fixed codec table in Sdp, not an engine, so they give equal
     * lists.
     */
    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        return capabilities(mediaType);
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        return capabilities(mediaType);
    }

    private static RtpCapabilities capabilities(MediaStreamTrack.MediaType mediaType) {
        boolean video = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        for (Sdp.Codec c : video ? Sdp.VIDEO : Sdp.AUDIO) {
            RtpCapabilities.CodecCapability codec = new RtpCapabilities.CodecCapability();
            codec.preferredPayloadType = c.pt;
            codec.name = c.name;
            codec.kind = mediaType;
            codec.clockRate = c.clock;
            codec.numChannels = c.channels > 0 ? c.channels : null;
            codec.parameters = Sdp.params(c.fmtp);
            codec.mimeType = (video ? "video/" : "audio/") + c.name;
            codecs.add(codec);
        }
        return new RtpCapabilities(codecs);
    }
}
