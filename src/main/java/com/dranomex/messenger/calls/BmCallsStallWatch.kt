package com.dranomex.messenger.calls

// BmCallsStallWatch takes stream stats once a tick and says whose streams have stalled: a stream's
// count has not moved for STALL_MS (STALL_START_MS before it first moved), and for a microphone the
// sound was lost over that time too.
class BmCallsStallWatch {
    /**
     * count is the last count seen and since is when it last moved. started is set once it has
     * moved. base is the reading from the tick before that move.
     */
    private class Progress(var count: Long, var since: Long, var started: Boolean, var base: Playout, var last: Playout)

    // per sender, whether its camera and microphone are stalled; null while not reported.
    private class Sender(var camera: Boolean? = null, var microphone: Boolean? = null)

    private val progress = HashMap<String, Progress>()

    private var verdicts: Map<String, BmCallsStalled> = emptyMap()

    fun tick(now: Long, streams: List<BmCallsStallStream>): Map<String, BmCallsStalled?> {
        val seen = HashSet<String>()
        // per sender; a stalled camera with a talking microphone is a video stall, a stalled
        // microphone with its camera not moving either stalls everything.
        val stalled = LinkedHashMap<String, Sender>()
        for (stream in streams) {
            val key = "${stream.kind} ${stream.id}"
            val count = stream.count
            // Skipped streams are left out of seen, so their progress is dropped. When they
            // return, the longer STALL_START_MS grace applies again.
            if (!stream.expected || count == null) continue
            seen += key
            // A stream without its own time is read at the tick's time.
            val at = stream.at ?: now
            val reading = Playout(
                at, stream.madeUp, stream.played)
            val was = progress[key]
            if (was == null) progress[key] = Progress(
                count, at, false, reading, reading)
            else {
                if (count != was.count) {
                    was.count = count
                    was.since = at
                    was.started = true
                    // The lost-sound window runs from the reading just before the latest move, and
                    // it keeps growing while the count stands still.
                    was.base = was.last
                }
                was.last = reading
            }
            val read = progress.getValue(key)
            val grace = if (read.started) STALL_MS else STALL_START_MS
            // a stalled microphone only counts when its sound was lost as well.
            val dead = at - read.since >= grace &&
                (stream.kind != BmCallsStallStream.Kind.MICROPHONE || lostSound(read.base, reading))
            val one = stalled.getOrPut(stream.who) { Sender() }
            when (stream.kind) {
                // With several cameras, one moving stream keeps the sender's camera unstalled for
                // the whole tick.
                BmCallsStallStream.Kind.CAMERA -> one.camera = one.camera != false && dead
                BmCallsStallStream.Kind.MICROPHONE -> one.microphone = one.microphone != false && dead
            }
        }
        /**
         * Forget streams that were not reported this tick.
         */
        progress.keys.retainAll(seen)
        val next = LinkedHashMap<String, BmCallsStalled>()
        for ((who, one) in stalled) {
            val camera = one.camera
            val microphone = one.microphone
            when {
                // A stalled microphone with a moving camera gives no verdict.
                microphone == true && camera != false -> next[who] = BmCallsStalled.ALL
                camera == true -> next[who] = BmCallsStalled.VIDEO
            }
        }
        return replace(next)
    }

    private class Playout(val at: Long, val madeUp: Double?, val played: Double?)

    fun of(who: String): BmCallsStalled? = verdicts[who]

    // forgets every stream and clears every verdict.
    fun clear(): Map<String, BmCallsStalled?> {
        progress.clear()
        return replace(emptyMap())
    }

    // only the moves matter: a null entry clears the verdict it names.
    private fun replace(next: Map<String, BmCallsStalled>): Map<String, BmCallsStalled?> {
        val changed = LinkedHashMap<String, BmCallsStalled?>()
        for ((who, was) in verdicts) {
            // A sender whose verdict disappeared gets a null entry.
            if (next[who] != was) changed[who] = next[who]
        }
        for ((who, now) in next) {
            if (verdicts[who] != now) changed[who] = now
        }
        verdicts = next
        return changed
    }

    companion object {
        // how often tick is meant to be called.
        const val TICK_MS = 1000L
        // how long a started stream may stand still before it counts as stalled.
        const val STALL_MS = 2000L
        // the same for a stream whose count has not moved yet.
        const val STALL_START_MS = 4000L
        // the share of made-up sound against played sound per second that counts as lost sound.
        const val LOST_SOUND_S = 0.1

        // whether the sound between the two readings was lost; false when a counter is missing, or
        // nothing was played, or no time passed.
        private fun lostSound(base: Playout, now: Playout): Boolean {
            val baseMadeUp = base.madeUp ?: return false
            val basePlayed = base.played ?: return false
            val nowMadeUp = now.madeUp ?: return false
            val nowPlayed = now.played ?: return false
            val played = nowPlayed - basePlayed
            val held = (now.at - base.at) / 1000.0
            // Played 48000 more over 2 s sets a threshold of 0.1 × 48000 / 2 = 2400, so 5000 more
            // made up counts as lost.
            return played > 0 && held > 0 && nowMadeUp - baseMadeUp >= LOST_SOUND_S * played / held
        }
    }
}
