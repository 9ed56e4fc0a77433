/*
 * Holds what the server reports about a call's recording and turns it into the text and flags the
 * call screen uses. `of` builds an instance from a JSON object: it reads top-level fields, a
 * nested "settings" object and a nested "words" object, and passes state and tell through
 * `stateOf` and `tellOf` so that later code sees only known values. The computed flags (running,
 * told, asking, noticeShown) decide what is drawn. The text methods pick a key and an English
 * fallback from tell or watch and hand them to the caller's `say`. The instance is immutable, and
 * `elapsed` formats a seconds count for the pill without needing an instance.
 */
package cloud.dranomex.realtime.ui.calls

import java.util.Locale
import org.json.JSONObject

/**
 * What the server says about a call's recording, with the wording shown for it.
 * Every text goes through `say`, which gets a key and an English fallback.
 */
data class CallsRecording(
    val state: String = "off",
    val id: String = "",
    val since: Long = 0,
    val can: Boolean = false,
    /** "indicator" | "moderators" | "notice" | "ask" | "muted". */
    val tell: String = "notice",
    /** Who started the recording. */
    val by: String = "",
    /** Whether I started it. */
    val mine: Boolean = false,
    val notice: Boolean = true,
    /** "agreed" | "seen" | "". */
    val answer: String = "",
    val held: Boolean = false,
    /** Picture height, 0 when absent. */
    val size: Int = 0,
    /** "speaker" | "speaker_only" | "gallery". */
    val layout: String = "",
    val audioLayout: String = "",
    /** True/false, or null when the room does not say. */
    val transcript: Boolean? = null,
    /** "" | "auto" | a transcript language. */
    val language: String = "",
    /** "people" | "moderators" | "admins" | "everyone" | "". */
    val watch: String = "",
    /** null when the room does not say, 0 or less for "until deleted". */
    val keepDays: Int? = null,
    /** The server's words for how long it is kept, "" when absent. */
    val keptWords: String = "",
    /** The server's name for the transcript language, "" when absent. */
    val languageWords: String = "",
) {
    /** Whether it records or is about to. */
    val running: Boolean get() = state == "on" || state == "starting"

    /** Whether a pill is drawn at all: always, unless only moderators are told
        and [can] is false. */
    val pillShown: Boolean get() = tell != "moderators" || can

    /** Whether I am told of a recording someone else started. */
    val told: Boolean get() = state == "on" && !mine && id.isNotEmpty() && tell != "moderators" && tell != "indicator"

    /** Whether I still have to agree to it. */
    val asking: Boolean
        get() = told && tell != "notice" && answer != "agreed"

    /** Whether the notice should be drawn at all. */
    val noticeShown: Boolean
        get() = told && tell == "notice" && answer != "seen" && notice

    /** Who can watch it afterwards, and whether a transcript is made. */
    fun watchNote(say: (String, String) -> String): String {
        // An unknown or empty watch gives "", which the join below drops, so the note can be just
        // the transcript sentence or empty altogether.
        val who = when (watch) {
            "moderators" -> say("rec_watch_moderators", "Moderators can watch it afterwards.")
            "admins" -> say("rec_watch_admins", "Site administrators can watch it afterwards.")
            "people" -> say("rec_watch_people", "The people who were in the call can watch it afterwards.")
            "everyone" -> say("rec_watch_everyone", "Everyone in the conversation can watch it afterwards.")
            else -> ""
        }
        // Only an explicit true adds the sentence; false and null (the room does not say) both add
        // nothing.
        val made = if (transcript == true) say("rec_transcript_too", "A transcript is made too.") else ""
        // Filtering before joining keeps a single sentence free of stray spaces; with both parts
        // empty the result is "".
        return listOf(who, made).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Names who started it unless the notice comes late; then the note names them. */
    fun noticeTitle(late: Boolean, say: (String, String) -> String): String =
        if (by.isNotEmpty() && !late) say("rec_started_title", "%s started recording this call").replace("%s", by)
        else say("rec_title", "This call is being recorded")

    /**
     * The counterpart of noticeTitle: when late is true and by is known, the starter's name moves
     * here, ahead of the watch note.
     */
    fun noticeNote(late: Boolean, say: (String, String) -> String): String {
        // Plain replace swaps every "%s" in the looked-up text for by, so a translation without
        // "%s" simply leaves the name out.
        val started = if (by.isNotEmpty() && late) say("rec_started", "%s started recording.").replace("%s", by) else ""
        return listOf(started, watchNote(say)).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Cases are checked in order: muted without a starter, muted with one, any other tell without
     * a starter, then the rest. The muted texts say that the microphone and camera stay off, and
     * the others that staying means agreeing.
     */
    fun questionLead(say: (String, String) -> String): String = when {
        tell == "muted" && by.isEmpty() ->
            say(
                "rec_ask_muted",
                "Your microphone and camera stay off until you agree to be recorded.",
            )
        tell == "muted" ->
            say(
                "rec_ask_muted_by",
                "%s started recording. Your microphone and camera stay off until you agree to be recorded.",
            ).replace("%s", by)
        by.isEmpty() -> say("rec_ask", "If you stay in the call, you agree to be recorded.")
        else -> say(
            "rec_ask_by",
            "%s started recording. If you stay in the call, you agree to be recorded.",
        ).replace("%s", by)
    }

    /**
     * Only muted asks for explicit agreement, because the user is held back until they give it;
     * for other tell values, staying in the call is the answer.
     */
    fun questionYes(say: (String, String) -> String): String =
        if (tell == "muted") say("rec_agree", "I Agree") else say("rec_stay", "Stay in Call")

    /** What starting a recording will do to the others in the call. */
    fun startNote(say: (String, String) -> String): String = when (tell) {
        "notice" -> say("rec_start_note_notice", "Asks you first. Everyone in the call then sees a notice.")
        "ask" -> say("rec_start_note_ask", "Asks you first. Everyone in the call is then asked to stay or leave.")
        "indicator" -> say("rec_start_note_indicator", "Asks you first. Everyone in the call then sees REC beside the call controls.")
        "moderators" -> say("rec_start_note_moderators", "Asks you first. Nobody else in the call is told.")
        "muted" -> say(
            "rec_start_note_muted",
            "Asks you first. Everyone in the call then keeps the microphone and camera off until they agree.",
        )
        else -> say("rec_start_note_notice", "Asks you first. Everyone in the call then sees a notice.")
    }

    /**
     * Any tell value not listed falls back to the notice wording, which matches tellOf turning
     * unknown values into "notice".
     */
    fun toldLead(say: (String, String) -> String): String = when (tell) {
        "notice" -> say(
            "rec_told_notice",
            "Everyone in the call sees a notice that it is recorded, and so does anyone who joins later.",
        )
        "ask" -> say("rec_told_ask", "Everyone in the call is asked to stay or leave, and so is anyone who joins later.")
        "indicator" -> say("rec_told_indicator", "Everyone in the call sees REC beside the call controls while it records, with no notice.")
        "moderators" -> say(
            "rec_told_moderators",
            "Nobody else in the call is told: only moderators see REC, and nothing about it is posted in the conversation.",
        )
        "muted" -> say(
            "rec_told_muted",
            "Everyone else in the call keeps the microphone and camera off until they agree to be recorded, and so does anyone who joins later.",
        )
        else -> say(
            "rec_told_notice",
            "Everyone in the call sees a notice that it is recorded, and so does anyone who joins later.",
        )
    }

    /**
     * Unlike watchNote, an unknown or empty watch still yields a sentence, the generic one.
     */
    fun readyLead(say: (String, String) -> String): String = when (watch) {
        "moderators" -> say("rec_ready_moderators", "Moderators can watch it in a few minutes.")
        "admins" -> say("rec_ready_admins", "Site administrators can watch it in a few minutes.")
        "people" -> say("rec_ready_people", "The people who were in the call can watch it in a few minutes.")
        "everyone" -> say("rec_ready_everyone", "Everyone in the conversation can watch it in a few minutes.")
        else -> say("rec_ready", "It is ready to watch a few minutes after it stops.")
    }

    /** The rows the panel should draw for the picture or the voice. */
    fun facts(audio: Boolean, say: (String, String) -> String): List<Pair<String, String>> {
        // Rows are label and value pairs in a fixed order: picture, transcript, who can watch,
        // kept. Each row is added only when its data is present.
        val rows = mutableListOf<Pair<String, String>>()
        // A height of 0 means no picture row. The audio panel also needs audioLayout, so size 720
        // with an empty audioLayout gives no picture row when audio is true.
        if (size > 0 && (!audio || audioLayout.isNotEmpty())) {
            val shape = if (audio) {
                // Only "gallery" is named for audio; any other nonempty audioLayout reads "As in
                // the call".
                if (audioLayout == "gallery") say("rec_layout_gallery", "Gallery layout") else say("rec_layout_call", "As in the call")
            } else {
                // "speaker", "" and any unknown layout all read as speaker layout.
                when (layout) {
                    "gallery" -> say("rec_layout_gallery", "Gallery layout")
                    "speaker_only" -> say("rec_layout_speaker_only", "Speaker only")
                    else -> say("rec_layout_speaker", "Speaker layout")
                }
            }
            // For size 720 and layout "gallery", the value is "720p, Gallery layout".
            rows.add(say("rec_fact_picture", "Picture") to "${size}p, $shape")
        }
        // Null means the room does not say, so the row is left out instead of being shown as off.
        if (transcript != null) {
            val value = when {
                !transcript -> say("rec_transcript_off", "Off")
                // "" and "auto" both read as automatic; any other language shows the server's name
                // for it.
                language.isEmpty() || language == "auto" -> say("rec_transcript_auto", "Automatic")
                else -> languageWords
            }
            // A named language with an empty languageWords leaves value empty, and then the row is
            // skipped.
            if (value.isNotEmpty()) rows.add(say("rec_fact_transcript", "Transcript") to value)
        }
        if (watch.isNotEmpty()) {
            // Any nonempty watch not listed, "people" included, reads as the people who were in
            // the call.
            val value = when (watch) {
                "moderators" -> say("rec_watch_is_moderators", "Moderators")
                "admins" -> say("rec_watch_is_admins", "Site administrators")
                "everyone" -> say("rec_watch_is_everyone", "Everyone in the conversation")
                else -> say("rec_watch_is_people", "The people who were in the call")
            }
            rows.add(say("rec_fact_watch", "Who can watch") to value)
        }
        val kept = keepDays
        if (kept != null) {
            // 0 or less reads "Until deleted". A positive count shows the server's keptWords, so
            // 30 days with keptWords "" gives no row.
            val value = if (kept > 0) keptWords else say("rec_kept_forever", "Until deleted")
            if (value.isNotEmpty()) rows.add(say("rec_fact_kept", "Kept") to value)
        }
        return rows
    }
    companion object {
        /**
         * A null object gives null, not a default instance. Absent keys fall back to defaults:
         * optString gives "", notice defaults to true, and a missing settings or words object
         * leaves its fields at "", 0 or null.
         */
        fun of(value: JSONObject?): CallsRecording? {
            if (value == null) return null
            // transcript and keepDays are read only when their key exists, so "does not say" stays
            // null instead of becoming false or 0.
            val settings = value.optJSONObject("settings")
            val words = value.optJSONObject("words")
            // The id may be a string or a number. A number is written as its long value, so 42.0
            // becomes "42", and 0 becomes "", which keeps told false. A string is kept as it
            // stands.
            val rawId = value.opt("id")
            return CallsRecording(
                state = stateOf(value.optString("state")),
                id = when (rawId) {
                    is String -> rawId
                    is Number -> if (rawId.toLong() != 0L) rawId.toLong().toString() else ""
                    else -> ""
                },
                since = value.optLong("since", 0),
                can = value.optBoolean("can", false),
                tell = tellOf(value.optString("tell")),
                by = value.optString("by"),
                mine = value.optBoolean("mine", false),
                notice = value.optBoolean("notice", true),
                answer = value.optString("answer"),
                held = value.optBoolean("held", false),
                size = settings?.optInt("size", 0) ?: 0,
                layout = settings?.optString("layout") ?: "",
                audioLayout = settings?.optString("audioLayout") ?: "",
                transcript = settings?.takeIf { it.has("transcript") }?.optBoolean("transcript"),
                language = settings?.optString("language") ?: "",
                watch = settings?.optString("watch") ?: "",
                keepDays = settings?.takeIf { it.has("keepDays") }?.optInt("keepDays"),
                keptWords = words?.optString("kept") ?: "",
                languageWords = words?.optString("language") ?: "",
            )
        }
        /**
         * "recording" is taken as "on". Any unknown or empty state becomes "off", so running is
         * false for it.
         */
        fun stateOf(value: String): String = when (value) {
            "on", "recording" -> "on"
            "starting" -> "starting"
            "stopping" -> "stopping"
            else -> "off"
        }
        /**
         * Anything outside these four names, including "" and "notice" itself, becomes "notice".
         */
        fun tellOf(value: String): String =
            if (value in listOf("indicator", "moderators", "ask", "muted")) value else "notice"

        /** How long it has been, the way the pill shows it. */
        fun elapsed(seconds: Long): String {
            // Negative input is clamped to zero. 3725 seconds gives h 1, m 2, s 5, so the result
            // is "1:02:05", while 65 seconds gives "1:05". Minutes are padded only when hours are
            // shown, and Locale.ROOT keeps the digits the same whatever the device locale.
            val total = maxOf(0L, seconds)
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            val rest = String.format(Locale.ROOT, "%02d", s)
            return if (h > 0) "$h:${String.format(Locale.ROOT, "%02d", m)}:$rest" else "$m:$rest"
        }
    }
}
