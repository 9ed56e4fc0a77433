package com.dranomex.messenger.calls

/**
 * Basic per-peer call stats.
 */
data class BmCallsPeerStats(
    var bytesSent: Long = 0,
    var bytesReceived: Long = 0,
    var rtt: Double? = null,
    var packetLoss: Double = 0.0,
    var quality: BmCallsQuality = BmCallsQuality.UNKNOWN,
    var candidateLocal: String? = null,
    var candidateRemote: String? = null,
    var candidateProtocol: String? = null,
    var restarts: Int = 0,
    // Codecs on the video/audio send and receive paths; null when not reported.
    var videoSend: String? = null,
    var videoRecv: String? = null,
    var audioSend: String? = null,
    var audioRecv: String? = null,
    // Video encoder and decoder implementation names.
    var videoEncoder: String? = null,
    var videoDecoder: String? = null,
    // Per-track RTP counters.
    var counters: BmCallsPeerCounters = BmCallsPeerCounters()
)
