package io.livekit.android.room

import java.net.URI

/** True when this URI's host is a mesh-family media server. */
internal fun URI.isMeshServer(): Boolean =
    host?.lowercase()?.let { MeshDomains.contains(it) } ?: false

/** True when [url] is a mesh-family media server; false when it can't be parsed. */
internal fun isMeshServer(url: String): Boolean =
    try {
        URI(url).isMeshServer()
    } catch (e: Exception) {
        false
    }

/** The structured refusal carried anywhere in this throwable's cause chain. */
internal fun Throwable.meshRefusal(): MeshRefusal? {
    var cur: Throwable? = this
    while (cur != null) {
        if (cur is MeshRefusedException) return cur.refusal
        cur = cur.cause?.takeIf { it !== cur }
    }
    return null
}
