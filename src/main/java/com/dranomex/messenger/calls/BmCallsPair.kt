package com.dranomex.messenger.calls

import livekit.org.webrtc.RTCStats

// Picks the active candidate pair from a stats report: the pair named by the transport's
// selectedCandidatePairId if it is present, else a pair marked selected, else the
// succeeded and nominated pair heard from last (more received bytes break a tie).
object BmCallsPair {
    class Entry(val id: String, val type: String, val values: Map<String, Any>)

    /**
     * Returns the id of the chosen pair, or null when no pair qualifies.
     */
    fun selected(entries: Collection<Entry>): String? {
        val pairs = mutableListOf<Entry>()
        var named: String? = null

        for (entry in entries) {
            when (entry.type) {
                "transport" ->
                    if (named == null)
                        // Only the first transport entry's id counts.
                        named = entry.values["selectedCandidatePairId"] as? String
                "candidate-pair" -> pairs.add(entry)
            }
        }

        /**
         * A named id is used only if that pair is in the same report.
         */
        if (named != null && pairs.any { it.id == named }) return named

        pairs.firstOrNull { it.values["selected"] == true }?.let { return it.id }

        var best: Entry? = null
        for (pair in pairs) {
            // Pairs that are not both succeeded and nominated never win.
            if (pair.values["state"] != "succeeded" || pair.values["nominated"] != true) continue

            val current = best
            if (current == null) {
                best = pair
                continue
            }

            // A missing or non-numeric timestamp counts as 0.0.
            val heard = number(pair.values["lastPacketReceivedTimestamp"])
            val heardBest = number(current.values["lastPacketReceivedTimestamp"])
            if (heard > heardBest || (heard == heardBest &&
                    number(pair.values["bytesReceived"]) > number(current.values["bytesReceived"])))
                best = pair
        }
        return best?.id
    }

    fun selected(report: Map<String, RTCStats>): RTCStats? {
        // Entries carry the stats id, type and members, so both overloads choose the same way.
        val entries = report.values.map { Entry(it.id, it.type, it.members) }
        // Null when no pair is chosen.
        return selected(entries)?.let { report[it] }
    }

    private fun number(value: Any?): Double = (value as? Number)?.toDouble() ?: 0.0
}
