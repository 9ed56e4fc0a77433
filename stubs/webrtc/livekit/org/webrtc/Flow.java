// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
package livekit.org.webrtc;

/** Counters of one stream that grow with time while it flows, at the rates it is given. */
final class Flow {
    private double bytes;
    private double packets;
    private double frames;
    private double seconds;
    private long lastMs = -1;

    synchronized void advance(long nowMs, long sinceMs, boolean flowing, double bitsPerSecond, double packetsPerSecond,
            double framesPerSecond) {
        long from = lastMs < 0 ? Math.max(sinceMs, 0) : lastMs;
        lastMs = nowMs;
        if (!flowing || from <= 0 || nowMs <= from) return;
        double dt = (nowMs - from) / 1000.0;
        bytes += bitsPerSecond * dt / 8;
        packets += packetsPerSecond * dt;
        frames += framesPerSecond * dt;
        seconds += dt;
    }

    synchronized long bytes() { return (long) bytes; }

    synchronized long packets() { return (long) packets; }

    synchronized long frames() { return (long) frames; }

    synchronized double seconds() { return seconds; }
}
