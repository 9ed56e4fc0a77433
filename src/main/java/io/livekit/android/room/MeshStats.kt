package io.livekit.android.room

/**
 * Picks the WebRTC stats that belong to one sender or receiver, together
 * with the stats they reference through `codecId`/`transportId`/
 * `remoteId`/`mediaSourceId`/… so those references resolve.
 */
object MeshStats {
    const val READ_EVERY_MS = 1900L

    /** Keys a stat refers to with the id of another. */
    private val REFERENCES =
        listOf(
            "codecId",
            "transportId",
            "remoteId",
            "mediaSourceId",
            "selectedCandidatePairId",
            "localCandidateId",
            "remoteCandidateId",
        )

    /** [picked], with the stats they reference added when [full] has them. */
    fun withReferences(
        full: Map<String, MeshEncoders.Stat>,
        picked: List<MeshEncoders.Stat>,
    ): List<MeshEncoders.Stat> {
        val out = mutableListOf<MeshEncoders.Stat>()
        val seen = mutableSetOf<Any>()
        val queue = ArrayDeque(picked)
        while (queue.isNotEmpty()) {
            val s = queue.removeFirst()
            // Duplicate ids in picked, and references that point back to a stat already taken, are
            // dropped here; without this a reference cycle would loop forever.
            if (!seen.add(s.id)) continue
            out += s
            for (key in REFERENCES) {
                // Only String values count as references; a referenced id absent from full is
                // skipped below.
                val ref = s.values[key] as? String ?: continue
                if (ref in seen) continue
                full[ref]?.let(queue::addLast)
            }
        }
        return out
    }

    /**
     * The stats of one sender, found by the `mid` of its `outbound-rtp`.
     * Returns null while that `mid` is not known yet, rather than guessing
     * a sender.
     */
    fun forSender(
        stats: List<MeshEncoders.Stat>,
        mid: String?,
        trackId: String?,
        sendersOfTrack: Int,
    ): List<MeshEncoders.Stat>? {
        // With duplicate ids, the last stat of that id wins.
        val all = stats.associateBy { it.id }
        val outbound = stats.filter { it.type == "outbound-rtp" }
        // Once any outbound-rtp carries a mid, match on it and nothing else.
        val picked =
            if (outbound.any { it.values["mid"] is String }) {
                // The report attributes by mid, so a caller without one gets nothing rather than
                // every sender.
                if (mid.isNullOrEmpty()) return null
                outbound.filter { it.values["mid"] == mid }
            } else {
                // Without mids, attribution by track is exact only for a
                // single sender of the track.
                if (trackId == null || sendersOfTrack != 1) return null
                val sources = stats
                    .filter { it.type == "media-source" && it.values["trackIdentifier"] == trackId }
                    .map { it.id }
                    .toSet()
                // An outbound-rtp without a mediaSourceId never matches.
                outbound.filter { (it.values["mediaSourceId"] as? String) in sources }
            }
        // An empty match becomes null, never an empty list.
        return picked.takeIf { it.isNotEmpty() }?.let { withReferences(all, it) }
    }

    /**
     * The stats of one remote track. Null while the report has no
     * inbound-rtp of the track.
     */
    fun forReceiver(
        stats: List<MeshEncoders.Stat>,
        trackId: String,
    ): List<MeshEncoders.Stat>? {
        val all = stats.associateBy { it.id }
        val picked =
            stats.filter {
                it.type == "inbound-rtp" && it.values["trackIdentifier"] == trackId
            }
        return picked.takeIf { it.isNotEmpty() }?.let { withReferences(all, it) }
    }
}
