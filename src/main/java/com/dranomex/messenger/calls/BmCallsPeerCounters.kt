/*
 * Holds mutable incoming, outgoing and remote audio and video counts, plus remoteAt.
 */
package com.dranomex.messenger.calls

data class BmCallsPeerCounters(
    var inAudio: Long = 0L,
    var inVideo: Long = 0L,
    var outAudio: Long = 0L,
    var outVideo: Long = 0L,
    var remoteAudio: Long = 0L,
    var remoteVideo: Long = 0L,
    var remoteAt: Double = 0.0,
)
