package com.dranomex.messenger.calls

import io.livekit.android.room.track.LocalVideoTrack
import org.json.JSONObject

/**
 * Callbacks from a call room. Some methods have no-op defaults so listeners
 * implement only what they consume.
 */
interface BmCallsRoomListener {
    /** The room connected. */
    fun onRoomConnected()

    /** Reconnecting started or finished. */
    fun onRoomReconnecting(reconnecting: Boolean)

    /** The room failed with [reason]. */
    fun onRoomFailed(reason: String?)

    /** The room ended. */
    fun onRoomEnded()

    /** A moderator ended the room. */
    fun onRoomEndedByModerator() {}

    /** A join ask arrived; payload is the raw ask JSON. */
    fun onRoomAsk(ask: JSONObject?) {}

    /**
     * An answer to a join ask.
     *
     * @param id target user id.
     * @param from id of the answering side.
     * @param device target device id.
     * @param answer the answer.
     */
    fun onRoomAskAnswer(id: String, from: String, device: String, answer: String) {}

    /** Waiting state changed. */
    fun onRoomWaiting(waiting: Boolean)

    /** Participant list changed. */
    fun onRoomRoster(participants: List<BmCallsRoomParticipant>?)

    /** Room participant count. */
    fun onRoomParticipants(count: Int)

    /** Local camera track changed. */
    fun onRoomLocalVideo(track: LocalVideoTrack?)

    /**
     * Identities to spotlight.
     *
     * @param identities identities to spotlight; may be empty.
     */
    fun onRoomSpotlight(identities: List<String>) {}
}
