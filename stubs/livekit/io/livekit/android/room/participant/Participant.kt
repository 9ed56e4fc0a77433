// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: the people in a room.
package io.livekit.android.room.participant

import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

/**
 * Holds the people in a room: each participant's state is set through internal setters, and
 * readers get a copy of the sid-keyed publication map taken under its lock. ParticipantPermission
 * here keeps only canPublish, while LiveKit's has more flags.
 */
enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

data class ParticipantPermission(val canPublish: Boolean)

open class Participant(sid: Sid, identity: Identity?) {
    data class Identity(val value: String)

    data class Sid(val value: String)

    var sid: Sid? = sid
        internal set
    var identity: Identity? = identity
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
    var permissions: ParticipantPermission? = null
        internal set
    var isSpeaking: Boolean = false
        internal set
    var audioLevel: Float = 0f
        internal set
    var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set

    internal val publications = LinkedHashMap<String, TrackPublication>()

    /** Publications by track sid. */
    val trackPublications: Map<String, TrackPublication>
        get() = synchronized(publications) { LinkedHashMap(publications) }

    val audioTrackPublications: List<Pair<TrackPublication, AudioTrack?>>
        get() = trackPublications.values.filter { it.kind == Track.Kind.AUDIO }.map { it to it.track as? AudioTrack }

    val videoTrackPublications: List<Pair<TrackPublication, VideoTrack?>>
        get() = trackPublications.values.filter { it.kind == Track.Kind.VIDEO }.map { it to it.track as? VideoTrack }

    /** Takes the wire JSON's name, metadata and permissions. */
    internal fun update(json: org.json.JSONObject) {
        name = json.optString("name").ifEmpty { null }
        metadata = json.optString("metadata").ifEmpty { null }
        permissions = json.optJSONObject("permissions")?.let { ParticipantPermission(it.optBoolean("canPublish")) }
    }
}

class RemoteParticipant internal constructor(sid: Sid, identity: Identity?) : Participant(sid, identity) {
    /** Why the server let this participant go (0 left, 1 removed, 2 room ended), once gone. */
    var disconnectReason: Int? = null
        internal set
}
