// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Loggable logger;
    private static Severity least = Severity.LS_NONE;

    static synchronized void inject(Loggable loggable, Severity severity) {
        logger = loggable;
        least = severity;
    }

    /** Hands the engine's own message to the injected logger when its severity is high enough. */
    static void log(Severity severity, String tag, String message) {
        Loggable to;
        synchronized (Logging.class) {
            if (logger == null || severity.ordinal() < least.ordinal()) return;
            to = logger;
        }
        to.onLogMessage(message, severity, tag);
    }
}
