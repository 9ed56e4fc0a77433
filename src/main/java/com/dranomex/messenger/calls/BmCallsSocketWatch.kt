package com.dranomex.messenger.calls

// Watches the request-reply traffic on the calls socket and tells a dead link apart from a slow one.
//
// It stalls only while no request has been answered inside STALL_MS, and a request has gone
// unanswered that whole time.
class BmCallsSocketWatch {

    // the request-reply ids and their send times.
    private val inflight = HashMap<Int, Long>()
    /**
     * Time of the latest answer, 0 until one. A send older than this counts as quiet only from
     * here.
     */
    private var lastAnswerAt: Long = 0
    private var seq = 0
    // set once an unanswered send is older than STALL_MS and nothing has been answered inside it,
    // then held until the next answer.
    private var stalledSince: Long = 0

    // round trips, newest at the back, at most ROUND_TRIPS_KEPT of them.
    private val roundTrips = ArrayDeque<Long>()
    val roundTripMs: Long
        /**
         * The largest kept round trip, not an average, and 0 before any answer. Kept 120, 300 and
         * 80 give 300.
         */
        @Synchronized get() = roundTrips.maxOrNull() ?: 0

    @Synchronized
    fun sent(at: Long = System.currentTimeMillis()): Int {
        // Pre-increment, so the first id is 1.
        inflight[++seq] = at
        return seq
    }

    // a request settled. an answer clears the stall whether or not its send was among the ones seen:
    // a link that answers at all is not stalled.
    @Synchronized
    fun settled(id: Int, answered: Boolean, at: Long = System.currentTimeMillis()) {
        val sentAt = inflight.remove(id)
        if (!answered) {
            // A failure of an unknown id changes nothing. The quiet time starts at the later of
            // the send and the last answer.
            val since = sentAt?.coerceAtLeast(lastAnswerAt) ?: return
            // Once set, stalledSince stays put until an answer clears it.
            if (stalledSince == 0L && at - since >= STALL_MS) stalledSince = since
            return
        }
        lastAnswerAt = at
        stalledSince = 0
        // An answer to an unknown id clears the stall but adds no round trip.
        val was = sentAt ?: return
        roundTrips.addLast(at - was)
        while (roundTrips.size > ROUND_TRIPS_KEPT) roundTrips.removeFirst()
    }

    // how long the link has gone quiet, or 0. an idle one is never stalled: nothing has gone
    // unanswered, so there is nothing to ask after.
    @Synchronized
    fun stalledForMs(now: Long = System.currentTimeMillis()): Long {
        if (stalledSince == 0L) {
            // Only the oldest unanswered send matters. Sent at 1000, last answer 3000, now 8000:
            // quiet since 3000, so stalled.
            val oldest = inflight.values.minOrNull() ?: return 0
            val since = oldest.coerceAtLeast(lastAnswerAt)
            // Reading this latches the stall, so a query can start it as well as settled.
            if (now - since >= STALL_MS) stalledSince = since
        }
        return if (stalledSince == 0L) 0 else now - stalledSince
    }

    companion object {
        // how long a request may go unanswered before the link counts as stalled.
        const val STALL_MS = 5000L
        // how many round trips are kept for roundTripMs.
        const val ROUND_TRIPS_KEPT = 5
    }
}
