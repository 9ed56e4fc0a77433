package com.dranomex.messenger.calls

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import io.livekit.android.room.MeshHardwareDrops
import io.livekit.android.room.MeshSettings
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpCapabilities
import livekit.org.webrtc.RtpTransceiver

/**
 * Ranks video codecs by what this device's MediaCodec reports and applies
 * the resulting order to transceivers.
 */
object BmCallsCodecs {
  const val OWN_ENGINE = "native"

  const val ENCODE = "enc"
  const val DECODE = "dec"

  private const val BROKEN_PREFS = "bm_calls_codecs"
  private const val BROKEN_KEY = "broken"

  /** Never marked broken. */
  private const val BASELINE = "video/VP8"

  /**
   * Read during probe and withoutBroken, possibly from other threads than the writer.
   */
  @Volatile
  var dropSettings: MeshSettings =
      MeshSettings.NONE

  /** "video/H265" style names so they compare against SDP mimeTypes. */
  val FAMILIES = listOf("video/H265", "video/H264", "video/VP9", "video/VP8", "video/AV1")

  private val MIME = mapOf(
    "video/H265" to "video/hevc",
    "video/H264" to "video/avc",
    "video/VP9" to "video/x-vnd.on2.vp9",
    "video/VP8" to "video/x-vnd.on2.vp8",
    "video/AV1" to "video/av01",
  )

  /** Final tiebreak. */
  private val TIE = mapOf(
    "video/H265" to 0.5,
    "video/H264" to 0.4,
    "video/VP9" to 0.3,
    "video/AV1" to 0.2,
    "video/VP8" to 0.1,
  )

  /** Base scores for screen content, higher is better. */
  private val SCREEN_CONTENT = mapOf(
    "video/AV1" to 6.0,
    "video/VP9" to 5.0,
    "video/H265" to 3.0,
    "video/H264" to 2.0,
    "video/VP8" to 0.0,
  )

  /** Cached until the app restarts. */
  private var cached: BmCallsCodecCaps? = null

  private var broken: MutableMap<String, MutableSet<String>> = LinkedHashMap()

  @Synchronized
  fun forgetBroken(context: Context) {
    broken = LinkedHashMap()
    try {
      context.getSharedPreferences(BROKEN_PREFS, Context.MODE_PRIVATE).edit().remove(BROKEN_KEY).apply()
    } catch (_: Exception) {
    }
  }

  /**
   * Records a broken (family, direction). Returns true the first time per
   * (family, direction), false after. VP8 and unknown families are never
   * marked.
   */
  @Synchronized
  fun markBroken(context: Context, family: String, direction: String): Boolean {
    // VP8 is never marked, so it always stays available as the fallback.
    if (family !in FAMILIES || family == BASELINE) return false
    if (broken[family]?.contains(direction) == true) return false
    broken.getOrPut(family) { mutableSetOf() }.add(direction)
    return true
  }

  private fun withoutBroken(caps: BmCallsCodecCaps, context: Context): BmCallsCodecCaps {
    val current = synchronized(this) { broken.mapValues { it.value.toSet() } }
    // Families the hardware drop list rules out, in the same "video/X" form.
    val hardwareBroken = MeshHardwareDrops.codecs(context, settings = dropSettings).map { "video/${it.uppercase()}" }.toSet()
    // Returns the same caps object when nothing is marked and nothing is dropped.
    if (current.isEmpty() && hardwareBroken.isEmpty()) return caps
    val families = caps.families.mapValues { (family, caps) ->
      val broken = current[family]
      // The hardware drop list only removes the encode side; decoding is removed only by a DECODE
      // mark.
      Pair(if (broken?.contains(ENCODE) == true || family in hardwareBroken) BmCallsCodecScore.NONE else caps.first, if (broken?.contains(DECODE) == true) BmCallsCodecScore.NONE else caps.second)
    }
    return caps.copy(families = families)
  }

  /** Probes MediaCodec once per process, then applies broken and forced families. */
  fun probe(context: Context, forced: List<String>? = null): BmCallsCodecCaps {
    val found = cached
    if (found != null) return applyForced(withoutBroken(found, context), forced)

    val encoders = mutableMapOf<String, BmCallsCodecScore>()
    val decoders = mutableMapOf<String, BmCallsCodecScore>()

    // If the codec list throws, no codec matches and every family ends up with ok false.
    val infos = try {
      MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
    } catch (_: Exception) {
      emptyArray<MediaCodecInfo>()
    }

    FAMILIES.forEach { family ->
      val mime = MIME[family] ?: return@forEach
      encoders[family] = scoreOf(infos, mime, encoder = true)
      decoders[family] = scoreOf(infos, mime, encoder = false)
    }
    val caps = BmCallsCodecCaps(
      FAMILIES.associateWith { Pair(encoders[it] ?: BmCallsCodecScore.NONE, decoders[it] ?: BmCallsCodecScore.NONE) },
      engine = OWN_ENGINE,
    )
    // The cache holds the raw probe result, so broken marks and forced lists added later still
    // apply without probing again.
    cached = caps
    return applyForced(withoutBroken(caps, context), forced)
  }

  /** Leaves only the forced families usable; without a forced list the caps pass through. */
  private fun applyForced(caps: BmCallsCodecCaps, forced: List<String>?): BmCallsCodecCaps {
    if (forced.isNullOrEmpty()) return caps
    val families = caps.families.mapValues { (family, both) ->
      if (family in forced) both else Pair(BmCallsCodecScore.NONE, BmCallsCodecScore.NONE)
    }
    return caps.copy(families = families)
  }

  private fun scoreOf(infos: Array<MediaCodecInfo>, mime: String, encoder: Boolean): BmCallsCodecScore {
    var hw = false
    var smooth = false
    var fast = false
    var ok = false

    infos.forEach { info ->
      if (info.isEncoder != encoder) return@forEach
      if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) return@forEach
      // Before API 29 there is no hardware flag, so a codec counts as hardware unless its name
      // matches a known software prefix.
      val isHw = if (Build.VERSION.SDK_INT >= 29) {
        info.isHardwareAccelerated
      } else {
        !isSoftwareName(info.name)
      }
      // A matching codec makes the family usable even when its capabilities cannot be read.
      ok = true
      val video = try {
        info.getCapabilitiesForType(mime).videoCapabilities
      } catch (_: Exception) {
        null
      }
      val at1080p30 = video?.areSizeAndRateSupported(1920, 1080, 30.0) == true
      val at1080p60 = video?.areSizeAndRateSupported(1920, 1080, 60.0) == true
      // hw and smooth may come from different codecs of the same type; fast needs one hardware
      // codec that manages 1080p60.
      if (isHw) hw = true
      if (at1080p30) smooth = true
      // Only hardware counts as fast at 1080p60.
      if (at1080p60 && isHw) fast = true
    }
    return BmCallsCodecScore(ok, hw, smooth, fast)
  }

  private fun isSoftwareName(name: String): Boolean {
    val n = name.lowercase()
    return n.startsWith("omx.google.") ||
      n.startsWith("c2.android.") ||
      n.startsWith("omx.ffmpeg.") ||
      n.contains(".sw.")
  }

  private fun BmCallsCodecCaps.encodeScore(family: String) = families[family]?.first ?: BmCallsCodecScore.NONE
  private fun BmCallsCodecCaps.decodeScore(family: String) = families[family]?.second ?: BmCallsCodecScore.NONE

  /**
   * The codec for a room publish, from the first usable policy entry.
   * An entry is "name" or "name:hw"; VP8 is the fallback and the only
   * choice when encrypted.
   */
  fun roomPublishCodec(
    caps: BmCallsCodecCaps,
    encrypted: Boolean,
    onMesh: Boolean = false,
    policy: List<String>? = null,
    dropped: Set<String> = emptySet(),
  ): String {
    // Encryption always forces VP8, whatever the policy or caps.
    if (encrypted) return "vp8"
    val entries = policy?.takeIf { it.isNotEmpty() } ?: listOf("h264:hw", "vp8")
    for (entry in entries) {
      val parts = entry.lowercase().trim().split(":", limit = 2)
      val name = parts[0]
      // Unknown names in the policy are skipped, not treated as an error.
      if (name !in listOf("h265", "h264", "vp8", "vp9", "av1")) continue
      // VP8 is returned without consulting caps.
      if (name == "vp8") return "vp8"
      // H.265 is only published on the mesh.
      if (name == "h265" && !onMesh) continue
      // Families in `dropped` count as fully capable.
      val enc = (if (name in dropped) BmCallsCodecScore(true, true, true, true) else null)
        ?: caps.families["video/${name.uppercase()}"]?.first
        ?: continue
      // Example: with the default policy and only a software H.264 encoder, "h264:hw" fails and
      // "vp8" is returned.
      if (enc.ok && (parts.getOrNull(1) != "hw" || enc.hw)) return name
    }
    return "vp8"
  }

  /** The backup codec for a room publish; null for VP8 or when encrypted. */
  fun roomBackupCodec(codec: String, encrypted: Boolean, policy: String? = null): String? {
    if (codec == "vp8" || encrypted) return null
    val wanted = policy?.lowercase()
    // Example: codec "h265" with policy "h264" backs up with "h264"; codec "h264" with the same
    // policy backs up with "vp8".
    return if (wanted == "h264" && codec != "h264") "h264" else "vp8"
  }

  /** Lowercase families with a hardware encoder. */
  fun hardwareEncoders(caps: BmCallsCodecCaps): List<String> = listOf("H264", "H265", "VP8", "VP9", "AV1").filter { caps.families["video/$it"]?.first?.let { it.ok && it.hw } == true }.map { it.lowercase() }

  fun hardwareDecoders(caps: BmCallsCodecCaps): List<String> = listOf("H264", "H265", "VP8", "VP9", "AV1").filter { caps.families["video/$it"]?.second?.let { it.ok && it.hw } == true }.map { it.lowercase() }

  /** Higher is better. Null when the direction cannot carry the family. */
  fun directionScore(sender: BmCallsCodecCaps, receiver: BmCallsCodecCaps?, family: String): Double? {
    val encode = sender.encodeScore(family)
    val decode = receiver?.decodeScore(family) ?: BmCallsCodecScore.UNKNOWN
    if (!encode.ok || !decode.ok) return null
    // H.265 held back against a browser engine loses both hardware bonuses and the tiebreak, so it
    // peaks at 2 + 1 + 0.15 = 3.15 and ranks below any family with even one hardware side (at
    // least 4.0).
    if (heldBack(family, sender, receiver)) return (if (encode.smooth) 2.0 else 0.0) + (if (decode.smooth) 1.0 else 0.0) + 0.15
    // Example: H.264 with hardware and 1080p30 on both sides scores 4 + 4 + 2 + 1 + 0.4 = 11.4; a
    // software-only pair at 1080p30 scores 3.4.
    val base = (if (encode.hw) 4.0 else 0.0) + (if (decode.hw) 4.0 else 0.0) + (if (encode.smooth) 2.0 else 0.0) + (if (decode.smooth) 1.0 else 0.0)
    return base + (TIE[family] ?: 0.0)
  }

  /** Like [directionScore], but for screen content. */
  fun screenDirectionScore(sender: BmCallsCodecCaps, receiver: BmCallsCodecCaps?, family: String): Double? {
    val encode = sender.encodeScore(family)
    val decode = receiver?.decodeScore(family) ?: BmCallsCodecScore.UNKNOWN
    if (!encode.ok || !decode.ok) return null
    // Example: AV1 with smooth encode and a smooth hardware decoder scores 6 + 2 + 1 + 1 + 0.2 =
    // 10.2, while the same for H.264 gives 6.4.
    val base = (SCREEN_CONTENT[family] ?: 0.0) + (if (encode.smooth) 2.0 else 0.0) + (if (decode.smooth) 1.0 else 0.0) + (if (decode.hw) 1.0 else 0.0)
    return base + (TIE[family] ?: 0.0)
  }

  /** H.265 is held back when either side is a browser edition. */
  private fun heldBack(family: String, sender: BmCallsCodecCaps, receiver: BmCallsCodecCaps?): Boolean = family == "video/H265" && listOf(sender.engine, receiver?.engine).any { it == "chromium" || it == "gecko" }

  private fun shortName(family: String): String = family.removePrefix("video/")

  private var loggedShapes = false

  private fun logCapabilityShapes(factory: PeerConnectionFactory) {
    if (loggedShapes) return
    // Set before the attempt, so a failed attempt is not retried either.
    loggedShapes = true
    fun describe(label: String, codecs: List<RtpCapabilities.CodecCapability>?) {
      (codecs ?: emptyList()).filter { codec -> FAMILIES.any { codec.mimeType?.equals(it, ignoreCase = true) == true } }.joinToString("  ") { codec ->
        val params = codec.parameters?.entries?.joinToString(";") { "${it.key}=${it.value}" }?.takeIf { it.isNotEmpty() } ?: "(none)"
        "${codec.name}:$params"
      }.also { BmCallsLog.write("caps $label $it") }
    }
    try {
      describe("recv", factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs)
      describe("send", factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs)
    } catch (error: Exception) {
      BmCallsLog.write("caps shapes unavailable: " + error.javaClass.simpleName)
    }
  }

  /**
   * A missing receiver counts as NONE rather than UNKNOWN.
   */
  fun fastDirection(sender: BmCallsCodecCaps, receiver: BmCallsCodecCaps?, family: String): Boolean = sender.encodeScore(family).fast && (receiver?.decodeScore(family) ?: BmCallsCodecScore.NONE).fast

  private fun ranked(sender: BmCallsCodecCaps, receiver: BmCallsCodecCaps?, screen: Boolean): List<String> = FAMILIES.mapNotNull { family ->
    val score = if (screen) screenDirectionScore(sender, receiver, family) else directionScore(sender, receiver, family)
    if (score == null) {
      null
    } else {
      Pair(family, score)
    }
  }.sortedByDescending { it.second }.map { it.first }

  /** A forced list wins; otherwise the families ranked for this device alone. */
  fun offerOrder(own: BmCallsCodecCaps, screen: Boolean, forced: List<String>? = null): List<String> {
    if (!forced.isNullOrEmpty()) return forced
    return ranked(own, receiver = null, screen = screen)
  }

  /**
   * A forced list wins. A peer that cannot switch is ranked as the sender,
   * otherwise this device is.
   */
  fun answerOrder(own: BmCallsCodecCaps, peer: BmCallsCodecCaps?, screen: Boolean, forced: List<String>? = null): List<String> {
    if (!forced.isNullOrEmpty()) return forced
    // A null peer does not match false here, so it falls through to ranking this device as sender
    // with no receiver.
    if (peer?.canSwitch == false) return ranked(peer, own, screen)
    return ranked(own, peer, screen)
  }

  /**
   * Sets the transceiver's codec preferences: the families in [order]
   * first, then the other known families, then everything else. Families
   * marked broken for decoding are left out.
   */
  fun apply(
    order: List<String>,
    transceiver: RtpTransceiver,
    factory: PeerConnectionFactory,
  ) {
    val all = try {
      factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
        .codecs
    } catch (error: Exception) {
      BmCallsLog.write("codec order not applied: capabilities threw ${error.javaClass.simpleName}")
      return
    }
    logCapabilityShapes(factory)
    if (all.isNullOrEmpty()) {
      BmCallsLog.write("codec order not applied: this build lists no video codecs")
      return
    }

    fun isFamily(c: RtpCapabilities.CodecCapability, family: String) = c.mimeType?.equals(family, ignoreCase = true) == true

    // Drops only codecs whose family is marked broken for decoding; codecs outside FAMILIES always
    // pass this filter. The marks are read once, under the lock that guards their writes.
    val decodeBroken = synchronized(this) { broken.filterValues { DECODE in it }.keys.toSet() }
    val codecs = all.filter { codec -> FAMILIES.firstOrNull { isFamily(codec, it) }?.let { it in decodeBroken } != true }

    val preferred = order.flatMap { name -> codecs.filter { isFamily(it, name) } }
    // When nothing in order is available, the transceiver's preferences are left untouched.
    if (preferred.isEmpty()) {
      BmCallsLog.write("codec order not applied: nothing in ${order.joinToString(",") { shortName(it) }} survived the filter")
      return
    }
    // Known families not named in order keep the capability list's order.
    val others = codecs.filter { codec -> FAMILIES.any { isFamily(codec, it) } && codec !in preferred }
    // Entries outside the known video families go last.
    val rest = codecs.filter { codec -> FAMILIES.none { isFamily(codec, it) } }
    try {
      transceiver.setCodecPreferences(preferred + others + rest)
      val mid = transceiver.mid
      BmCallsLog.write("codec order applied mid=${mid ?: "-"} ${preferred.joinToString(",") { c -> c.name ?: "?" }}${if (others.isEmpty()) "" else " then ${others.joinToString(",") { c -> c.name ?: "?" }}"}")
    } catch (error: Exception) {
      BmCallsLog.write("codec order not applied: setCodecPreferences threw ${error.javaClass.simpleName}: ${error.message ?: "no message"} (asked for ${(preferred + others).joinToString(",") { c -> c.name ?: "?" }})")
    }
  }

  /**
   * RED (RFC 2198) ahead of Opus: indices of RED, then Opus, then the rest.
   * Null when there is no RED.
   */
  fun redOrder(mimeTypes: List<String>): List<Int>? {
    val low = mimeTypes.map { it.lowercase() }
    val red = low.indices.filter { low[it] == "audio/red" }
    if (red.isEmpty()) return null
    val opus = low.indices.filter { low[it] == "audio/opus" }
    // Example: ["audio/opus", "audio/RED", "audio/G722"] gives [1, 0, 2].
    return red + opus + low.indices.filter { it !in red && it !in opus }
  }

  /** Returns true when RED was put ahead of the other audio codecs. */
  fun applyRed(transceiver: RtpTransceiver, factory: PeerConnectionFactory): Boolean = try {
    val codecs = factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO).codecs ?: return false
    // A null mimeType becomes an empty string so indices still line up with codecs.
    val order = redOrder(codecs.map { it.mimeType ?: "" }) ?: return false
    transceiver.setCodecPreferences(order.map { codecs[it] })
    true
  } catch (error: Exception) {
    BmCallsLog.write("RED not applied: ${error.javaClass.simpleName}: ${error.message ?: "no message"}")
    false
  }
}
