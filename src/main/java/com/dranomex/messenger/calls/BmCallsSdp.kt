package com.dranomex.messenger.calls

/**
 * Rewrites of a remote session description before it is applied. Lines keep their own endings.
 */
object BmCallsSdp {
    private val PAYLOAD_LINE = Regex("^a=(rtpmap|fmtp|rtcp-fb):(\\d+)\\b")
    private val OPUS = Regex("^a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE)

    /**
     * Drops the rtpmap, fmtp and rtcp-fb lines whose payload type is not in the payload list of
     * their m= line. Session lines before the first m= line and wildcard rtcp-fb lines stay.
     */
    fun withoutOrphanPayloads(sdp: String): String {
        var declared: Set<String>? = null
        return sdp.split("\n").filter { line ->
            val bare = line.trimEnd('\r')
            if (bare.startsWith("m=")) {
                // m=<media> <port> <proto> <payload types...>
                declared = bare.split(" ").drop(3).toSet()
                return@filter true
            }
            val pt = PAYLOAD_LINE.find(line)?.groupValues?.get(2) ?: return@filter true
            declared?.contains(pt) ?: true
        }.joinToString("\n")
    }

    /** Asks for stereo on every opus payload: adds stereo=1;sprop-stereo=1 to its fmtp line. */
    fun withStereoOpus(sdp: String): String {
        val lines = sdp.split("\n")
        val opus = lines.mapNotNull { OPUS.find(it)?.groupValues?.get(1) }.toSet()
        return lines.joinToString("\n") { line ->
            val bare = line.trimEnd('\r')
            val pt = opus.firstOrNull { bare.startsWith("a=fmtp:$it ") } ?: return@joinToString line
            val kept = bare.substringAfter(' ').split(';').filter {
                val key = it.substringBefore('=').trim()
                it.isNotBlank() && key != "stereo" && key != "sprop-stereo"
            }
            "a=fmtp:$pt " + (kept + "stereo=1" + "sprop-stereo=1").joinToString(";") + line.removePrefix(bare)
        }
    }
}
