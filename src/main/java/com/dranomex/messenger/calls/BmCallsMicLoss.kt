package com.dranomex.messenger.calls

// Compares successive outgoing stats readings to tell whether packets are piling up
// or whether sent packets carry no payload.
class BmCallsMicLoss {
    /**
     * Before any reading the baselines are zero, so the first call measures against zero.
     */
    private var videoPackets = 0L
    private var videoDelay = 0.0

    // True when the delay added per packet since the previous reading reaches QUEUED_MARK.
    fun queued(packets: Long, delay: Double): Boolean {
        // Example: packets 100 to 120 and delay 1.0 to 3.5 give 2.5 / 20 = 0.125, which reaches
        // 0.1.
        val went = packets - videoPackets
        val waited = delay - videoDelay
        videoPackets = packets
        videoDelay = delay

        // A count that did not grow gives false and avoids dividing by zero.
        return went > 0 && waited / went >= QUEUED_MARK
    }

    private var sent: Long? = null
    private var missed: Long? = null

    // True when at least MIN_PACKETS packets went out since the previous reading and
    // the share of missed ones among them reaches MARK. Needs two complete readings.
    fun losing(sent: Long?, missed: Long?): Boolean {
        val preSent = this.sent
        val preMissed = this.missed
        // Stored before the null check, so an incomplete reading also clears the baseline.
        this.sent = sent
        this.missed = missed

        if (sent == null || missed == null || preSent == null || preMissed == null) return false

        val went = sent - preSent
        // Example: sent 1000 to 1100 and missed 10 to 16 give 6 / 100 = 0.06.
        return went >= MIN_PACKETS && (missed - preMissed).toDouble() / went >= MARK
    }

    companion object {
        const val MARK = 0.04
        const val MIN_PACKETS = 50L
        const val QUEUED_MARK = 0.1  // added delay per packet
    }
}
