/*
 * Builds the host popover menus for a call: one for the whole room, and one for a single
 * participant headed by that person's state pills. show and showFor check moderation rights
 * through BmCallsEngine, then hand CallsStage.togglePopover a builder that returns a header paired
 * with a list of Row and Divider entries, or null. Each Row's run gets a done callback, and the
 * run either sends an admin action through groupAdmin, flips a local host preference, or passes
 * work back to the stage (confirm dialogs, recording prompts, pins, spotlight). Labels come from
 * CallsTheme by key, with an English fallback. The menus read the stage's people, spotlight, pins
 * and recording together with the engine's room flags.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import cloud.dranomex.realtime.ui.calls.CallsPopover.Align
import cloud.dranomex.realtime.ui.calls.CallsPopover.Divider
import cloud.dranomex.realtime.ui.calls.CallsPopover.Entry
import cloud.dranomex.realtime.ui.calls.CallsPopover.Head
import cloud.dranomex.realtime.ui.calls.CallsPopover.Pill
import cloud.dranomex.realtime.ui.calls.CallsPopover.Row
import cloud.dranomex.realtime.ui.calls.CallsPopover.Side
import cloud.dranomex.realtime.ui.calls.CallsPopover.Tone.DANGER
import cloud.dranomex.realtime.ui.calls.CallsPopover.Tone.NEUTRAL
import cloud.dranomex.realtime.ui.calls.CallsPopover.Tone.WARNING
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * Host controls for a call: the menu for the whole room, and the menu for one
 * person, headed by that person's current state.
 */
internal object CallsModeration {
    fun show(stage: CallsStage, participants: List<BmCallsRoomParticipant>) {
        val call = BmCallsEngine.get(stage.context)
        // Someone who cannot moderate still gets the room menu when the stage's recording allows
        // it. A null recording compares as not true, so it counts as not allowed, and roomEntries
        // then shows only the recording row.
        if (!call.canModerate() && stage.recording?.can != true) return
        // The anchor is checked once here, but the anchor lambda below reads hostControlsAnchor
        // again each time it is called.
        if (stage.hostControlsAnchor == null) return
        // The key "room" cannot clash with the person menus, which use the participant identity as
        // their key.
        stage.togglePopover(
            key = "room",
            anchor = { stage.hostControlsAnchor },
            side = Side.ABOVE,
            align = Align.STAGE_END,
            width = 340,
            dense = true,
        ) {
            // The builder pairs the header with the entries. roomEntries runs inside the builder,
            // so the entries reflect the room flags at the time the builder is called.
            Head.Room(
                icon = "M20 13c0 5-3.5 7.5-7.66 8.95a1 1 0 0 1-.67-.01C7.5 20.5 4 18 4 13V6a1 1 0 0 1 1-1c2 0 4.5-1.2 6.24-2.72a1.17 1.17 0 0 1 1.52 0C14.51 3.81 17 5 19 5a1 1 0 0 1 1 1z|m9 12 2 2 4-4",
                title = string(stage.context, "host_controls", "Host Controls"),
            ) to roomEntries(stage)
        }
    }

    fun showFor(stage: CallsStage, person: BmCallsRoomParticipant) {
        // This check repeats the one inside moderates, so a caller that skips moderates still
        // cannot open the menu without moderation rights.
        if (!BmCallsEngine.get(stage.context).canModerate()) return
        if (!moderates(stage.context, person)) return
        val identity = person.identity
        // The key is the person's identity, so each participant's menu is told apart from the
        // others and from "room". The anchor falls back to the stage itself when that person's
        // tile has no anchor.
        stage.togglePopover(
            key = identity,
            anchor = { stage.personAnchor(identity) ?: stage },
            side = Side.BELOW,
            align = Align.START,
            width = 248,
            dense = false,
        ) {
            // The person is looked up again by identity in stage.people, so the header and rows
            // follow their latest state. The builder yields null once they are gone from the list.
            val current = stage.people.find { it.identity == identity } ?: return@togglePopover null
            val entries = personEntries(stage.context, current, stage)
            // A person with no applicable rows gets null rather than a header over an empty list.
            if (entries.isEmpty()) return@togglePopover null
            Head.Person(
                name = current.name,
                avatar = current.avatar,
                status = personState(stage.context, current),
            ) to entries
        }
    }

    /**
     * Whether a moderator gets a menu for this person: any tile in a video call,
     * only other people's tiles otherwise.
     */
    fun moderates(context: Context, person: BmCallsRoomParticipant): Boolean {
        val call = BmCallsEngine.get(context)
        if (!call.canModerate()) return false
        // In a video call the moderator's own tile qualifies, for spotlight and pin. In an audio
        // call it is other people only.
        return call.isVideo || !person.isLocal
    }

    // ── A person's current state ─────────────────────────────────────────────

    fun personState(context: Context, person: BmCallsRoomParticipant): List<Pill> {
        // The pills come out in a fixed order: a raised hand first, then at most one state pill
        // from the when below. For example, a listener with a raised hand gets two pills.
        val out = mutableListOf<Pill>()
        if (person.handRaised) out += Pill(
            string(context, "hand_raised", "Hand Raised"),
            "M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13",
            WARNING,
        )
        when {
            // A person who may neither publish nor administer is shown as a viewer or a listener,
            // and this outranks any mute state. The word depends on whether the call has video.
            !person.canPublish && !person.canAdmin -> out += Pill(
                string(
                    context,
                    if (BmCallsEngine.get(context).isVideo) "viewer" else "listener",
                    if (BmCallsEngine.get(context).isVideo) "Viewer" else "Listener",
                ),
                "M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20",
                NEUTRAL,
            )
            // The moderator mute is tested before the self mute. A person with both micMuted and
            // muted set shows only "Muted by a moderator".
            person.micMuted -> out += Pill(
                string(context, "muted_by_moderator", "Muted by a moderator"),
                "M11 4.702a.7.7 0 0 0-1.203-.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 .997.413l3.383 3.384A.7.7 0 0 0 11 19.298z|m16.5 14.5 5-5|m16.5 9.5 5 5",
                DANGER,
            )
            // This pill shows only for someone who may publish, is muted, and was not muted by a
            // moderator.
            person.muted -> out += Pill(
                string(context, "microphone_disabled", "Microphone Disabled"),
                "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
                NEUTRAL,
            )
        }
        // A person with no raised hand who publishes with the mic on gets an empty list.
        return out
    }

    // ── The room, whole ──────────────────────────────────────────────────────

    private fun roomEntries(stage: CallsStage): List<Entry> {
        val context = stage.context
        val people = stage.people
        val call = BmCallsEngine.get(context)
        val broadcast = call.callMode == "broadcast"
        // The local user and anyone who can administer are left out. This list becomes the
        // explicit target of the room mute and unmute.
        val others = people.filter { !it.isLocal && !it.canAdmin }.map { it.identity }

        // Without moderation rights the menu holds the recording row at most. With first set to
        // true it has no divider in front.
        if (!call.canModerate()) return recordingEntries(stage, first = true)

        val out = mutableListOf<Entry>()

        // The room rules and the raised-hand controls appear only when the engine carries room
        // rules.
        if (call.carriesRoomRules) {
            out += roomRules(context, others, broadcast)
        }

        // The pref is read when the menu is built, and the run writes its negation. A second tap
        // toggles correctly only if the menu has been rebuilt in between.
        val alerts = CallsHostPrefs.joinAlerts(context)
        out += Row(
            key = "join-alerts",
            icon = "M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2|M9 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z|M19 8v6|M22 11h-6",
            label = string(context, "join_alerts", "Join Alerts"),
            note = string(context, "join_alerts_note", "A toast when someone joins the call, on this device."),
            on = alerts,
            run = { done ->
                CallsHostPrefs.keepJoinAlerts(context, !alerts)
                done()
            },
        )

        if (call.carriesRoomRules) {
            // The row to lower every hand appears only while at least one person in stage.people
            // has a hand raised.
            val raised = people.any { it.handRaised }
            if (raised) {
                out += Divider
                out += Row(
                    key = "hands",
                    icon = "M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13",
                    label = string(context, "lower_all_hands", "Lower All Hands"),
                    run = { done -> call.groupAdmin("lower_all_hands") { done() } },
                )
            }
        }

        // For a moderator the recording row sits here, behind a divider, after the room and hand
        // controls.
        out.addAll(recordingEntries(stage, first = false))

        // Releases the whole spotlight at once.
        if (call.carriesSpotlight && call.isVideo) {
            // The release row appears only while someone is actually spotlit. Sending null with
            // false through CallsSpotlight.send clears everyone at once.
            val held = CallsSpotlight.spotlit(people, stage.spotlight)
            if (held.isNotEmpty()) {
                out += Divider
                out += Row(
                    key = "spotlight",
                    icon = "m12 2 3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01L12 2z",
                    label = string(context, "clear_spotlight", "Clear Spotlight"),
                    note = string(context, "clear_spotlight_note", "Everyone sees the usual tiles again."),
                    run = { done -> CallsSpotlight.send(stage, null, false, done) },
                )
            }
        }

        // The end row always comes last, behind its own divider.
        if (call.canEndForEveryone()) {
            out += Divider
            // The run calls done before askToEnd, so the row's own work is over and the confirm
            // dialog takes over from there.
            out += Row(
                key = "end",
                icon = "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4|m16 17 5-5-5-5|M21 12H9",
                label = string(context, "end_for_everyone", "End for Everyone"),
                note = string(context, "end_for_everyone_note", "Everyone leaves the call, you too."),
                danger = true,
                run = { done -> done(); askToEnd(stage) },
            )
        }
        return out
    }

    /** Room-wide rules: mute, lock, broadcast mode and the raised-hand sound. */
    private fun roomRules(context: Context, others: List<String>, broadcast: Boolean): List<Entry> {
        val call = BmCallsEngine.get(context)
        val out = mutableListOf<Entry>()
        // The run reads call.roomMuted when tapped rather than when the menu was built. Both
        // mute_all and unmute_all are sent with the same others list.
        out += Row(
            key = "room-mute",
            icon = "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
            label = string(context, "mute_everyone", "Mute Everyone"),
            note = string(
                context, "mute_everyone_note",
                "Microphones stay off until you allow them again. Cameras and screens keep going.",
            ),
            on = call.roomMuted,
            run = { done -> call.groupAdmin(if (call.roomMuted) "unmute_all" else "mute_all", participants = others) { done() } },
        )
        // The lock follows the same pattern as the mute: the current roomLocked value at tap time
        // picks lock_room or unlock_room.
        out += Row(
            key = "room-lock",
            icon = "M5 11h14a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2zM7 11V7a5 5 0 0 1 10 0v4",
            label = string(context, "lock_room", "Lock Room"),
            note = string(context, "lock_room_note", "Nobody else can join."),
            on = call.roomLocked,
            run = { done -> call.groupAdmin(if (call.roomLocked) "unlock_room" else "lock_room") { done() } },
        )
        // The broadcast flag is captured from callMode when the menu is built. If it is on, a tap
        // sends set_participatory_mode; if it is off, a tap sends set_broadcast_mode.
        out += Row(
            key = "mode",
            icon = "m3 11 18-5v12L3 14v-3z|M11.6 16.8a3 3 0 1 1-5.8-1.6",
            label = string(context, "broadcast_mode_rule", "Broadcast Mode"),
            note = string(
                context, "broadcast_mode_note",
                "Only speakers can turn on a camera or microphone. Everyone else watches and can raise a hand.",
            ),
            on = broadcast,
            run = { done ->
                call.groupAdmin(if (broadcast) "set_participatory_mode" else "set_broadcast_mode") { done() }
            },
        )
        // Like the join alerts, this pref is captured at build time and the run stores its
        // negation.
        val handSound = CallsHostPrefs.handSound(context)
        out += Row(
            key = "hand-sound",
            icon = "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9M13.7 21a2 2 0 0 1-3.4 0",
            label = string(context, "hand_sound", "Sound for Raised Hands"),
            note = string(context, "hand_sound_note", "A short sound when someone raises a hand, on this device."),
            on = handSound,
            run = { done ->
                CallsHostPrefs.keepHandSound(context, !handSound)
                done()
            },
        )
        return out
    }

    /** The recording row, behind a divider unless it comes first. */
    private fun recordingEntries(stage: CallsStage, first: Boolean): List<Entry> {
        val context = stage.context
        // When the recording is missing or does not allow this user, the result is an empty list,
        // so no stray divider appears either.
        val recording = stage.recording?.takeIf { it.can } ?: return emptyList()
        // say wraps string with the context, and it is handed to startNote so the recording builds
        // its own start note from localized keys.
        val say: (String, String) -> String = { key, fallback -> string(context, key, fallback) }
        // A running recording turns the row into a danger-toned stop row. Otherwise the row starts
        // a recording.
        val stop = recording.running
        val row = Row(
            key = "record",
            icon = "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z|M12 10.8a1.2 1.2 0 1 0 0 2.4 1.2 1.2 0 0 0 0-2.4z",
            label = say(if (stop) "rec_stop_recording" else "rec_start", if (stop) "Stop Recording" else "Start Recording"),
            note = if (stop) say("rec_stop_note", "Asks you first. It is ready to watch a few minutes later.")
            else recording.startNote(say),
            danger = stop,
            run = { done ->
                done()
                stage.closePopover()
                stage.post { stage.askRecording(if (stop) "stop" else "start") }
            },
        )
        // For example, first = false gives [Divider, row], while first = true gives [row] alone.
        return if (first) listOf(row) else listOf<Entry>(Divider) + row
    }

    /**
     * The popover is closed before the confirm dialog opens, so the two are never shown at once.
     */
    fun askToEnd(stage: CallsStage) {
        stage.closePopover()
        val context = stage.context
        stage.confirm(
            title = string(context, "end_for_everyone_question", "End the call for everyone?"),
            message = string(context, "end_for_everyone_note", "Everyone leaves the call, you too."),
            action = string(context, "end_for_everyone", "End for Everyone"),
            danger = true,
        ) {
            // The end request is sent only from the confirm action, with an empty completion
            // callback.
            BmCallsEngine.get(context).endForEveryone {}
        }
    }

    // ── One person ───────────────────────────────────────────────────────────

    /** Puts a person in the spotlight for everyone; blocked once it is full. */
    private fun spotlightRow(context: Context, full: Boolean, run: (() -> Unit) -> Unit): Row =
        Row(
            key = "spot",
            icon = "m12 2 3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01L12 2z",
            label = string(context, "spotlight_for_everyone", "Spotlight for Everyone"),
            note = if (full)
                string(context, "spotlight_full", "Up to four people can be in the spotlight.")
            else
                string(context, "spotlight_note", "Their tile is the main one for everyone in the call."),
            blocked = full,
            run = run,
        )

    /** Pins a tile on this device only; nobody else is asked or told. */
    private fun pinForMeRow(context: Context, identity: String, stage: CallsStage, spotlit: Boolean): Row {
        // The pinned state is read from stage.pinnedForMe when the row is built. It picks both the
        // icon and the label, and togglePinForMe flips it on tap.
        val pinned = identity in stage.pinnedForMe
        return Row(
            key = "pin-for-me",
            icon = if (pinned) "M12 17v5|M15 9.34V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H7.89|m2 2 20 20|M9 9v1.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h11"
            else "M12 17v5M9 10.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-.76a2 2 0 0 0-1.11-1.79l-1.78-.9A2 2 0 0 1 15 10.76V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H8a2 2 0 0 0 0 4 1 1 0 0 1 1 1z",
            label = string(context, if (pinned) "unpin_for_me" else "pin_for_me", if (pinned) "Unpin for Me" else "Pin for Me"),
            // While someone is spotlit the pin waits; say so before the tap.
            note = if (spotlit && !pinned)
                string(context, "pin_for_me_waits", "On your screen once nobody is in the spotlight.") else null,
            run = { done ->
                stage.togglePinForMe(identity)
                done()
            },
        )
    }

    /**
     * Entries come in a fixed order: asks, then spotlight or pin and the personal pin, then mic,
     * speaker role, lower hand and remove. The local user's list stops after the pins.
     */
    private fun personEntries(context: Context, person: BmCallsRoomParticipant, stage: CallsStage): List<Entry> {
        val call = BmCallsEngine.get(context)
        val broadcast = call.callMode == "broadcast"
        val video = call.isVideo
        val id = person.identity

        val out = mutableListOf<Entry>()

        // Ask a speaker to turn on a microphone, a camera or both.
        if (call.carriesAsks && !person.isLocal && person.canPublish) {
            // The microphone is asked for only when the person muted themselves. A moderator mute
            // is lifted through the "Allow Microphone" row instead.
            val wantMic = person.muted && !person.micMuted
            // The camera is asked for only in a video call, and only while the person has no video
            // track.
            val wantCam = video && person.video == null
            // One request for both only while both are in the same asked state.
            val together = wantMic && wantCam &&
                CallsAsks.isAsked(id, "camera") == CallsAsks.isAsked(id, "microphone")
            // For example, with both wanted but only the camera already asked, this yields two
            // bundles: the camera row shows "Asked…" and the microphone row can still be sent.
            val bundles = buildList {
                if (together) add(listOf("camera", "microphone"))
                else {
                    if (wantMic) add(listOf("microphone"))
                    if (wantCam) add(listOf("camera"))
                }
            }
            for (bundle in bundles) {
                // A bundle counts as asked only when every item in it is asked. For the two-item
                // bundle this is the case where both are asked.
                val asked = bundle.all { CallsAsks.isAsked(id, it) }
                out += Row(
                    key = "ask-" + bundle.joinToString("-"),
                    icon = if ("camera" in bundle) "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5|M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z"
                    else "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8",
                    label = when {
                        asked -> string(context, "ask_asked", "Asked…")
                        bundle.size > 1 -> string(context, "ask_turn_on_both", "Ask to Turn On Camera and Microphone")
                        bundle[0] == "camera" -> string(context, "ask_turn_on_camera", "Ask to Turn On Camera")
                        else -> string(context, "ask_turn_on_microphone", "Ask to Turn On Microphone")
                    },
                    note = if (asked) CallsAsks.answered(context, id, bundle, CallsHostToasts.plain(person.name)) else null,
                    run = { done ->
                        if (asked) done() else {
                            // The number of answers held before sending is passed to record along
                            // with the bundle.
                            val mark = CallsAsks.answers.size
                            call.groupAdmin(
                                if (bundle.size > 1) "ask_camera_microphone" else "ask_${bundle[0]}",
                                participant = id,
                            ) { ok ->
                                // Only a delivered request is recorded; refresh once its wait is over.
                                if (ok) {
                                    CallsAsks.record(id, bundle, mark)
                                    // The extra refresh comes 30.1 seconds after a delivered ask.
                                    stage.postDelayed({ stage.refreshPopover() }, 30_100L)
                                }
                                // done and an immediate refresh run whether or not the request was
                                // delivered.
                                done()
                                stage.refreshPopover()
                            }
                        }
                    },
                )
            }
        }

        // The spotlight, pin and personal-pin rows exist only in video calls.
        if (video) {
            // The spotlight that is on now, not the one last asked for.
            val spotlit = CallsSpotlight.spotlit(stage.people, stage.spotlight)

            // Without spotlight support the row pins the participant instead.
            out += if (!call.carriesSpotlight && person.isPinned) personRow(
                context, call, id,
                key = "pin",
                icon = "M12 17v5|M15 9.34V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H7.89|m2 2 20 20|M9 9v1.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h11",
                words = "unpin_participant",
                fallback = "Unpin Participant",
                action = "unpin_participant",
            ) else if (!call.carriesSpotlight) personRow(
                context, call, id,
                key = "pin",
                icon = "M12 17v5M9 10.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-.76a2 2 0 0 0-1.11-1.79l-1.78-.9A2 2 0 0 1 15 10.76V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H8a2 2 0 0 0 0 4 1 1 0 0 1 1 1z",
                words = "pin_participant",
                fallback = "Pin Participant",
                action = "pin_participant",
            ) else if (id in spotlit) {
                // A person already in the spotlight gets a plain removal row, which sends false
                // for their id.
                Row(
                    key = "spot",
                    icon = "M18 6 6 18M6 6l12 12",
                    label = string(context, "remove_spotlight", "Remove Spotlight"),
                    run = { done -> CallsSpotlight.send(stage, id, false, done) },
                )
            } else {
                // Blocking starts at four spotlit people. With three the row stays live; with four
                // or more it shows the limit note and is blocked.
                spotlightRow(context, spotlit.size >= 4) { done ->
                    CallsSpotlight.send(stage, id, true, done)
                }
            }

            // A personal pin, asked of and reaching nobody else.
            out += pinForMeRow(context, id, stage, spotlit.isNotEmpty())
        }

        // Your own entries stop there.
        if (person.isLocal) return out

        // Microphone
        if (person.canPublish) out += if (person.micMuted) {
            // A moderator mute outranks the self mute, so the offer here is unmute_mic to allow
            // the mic again.
            personRow(context, call, id,
                key = "mic",
                icon = "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8",
                words = "allow_microphone",
                fallback = "Allow Microphone",
                action = "unmute_mic")
        } else if (person.muted) {
            // The person muted themselves. mute_mic is sent so they cannot unmute, as the note
            // tells the host.
            personRow(context, call, id,
                key = "mic",
                icon = "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
                words = "keep_microphone_off",
                fallback = "Keep Microphone Off",
                note = "keep_microphone_off_note" to "They cannot turn it on until you allow it.",
                action = "mute_mic")
        } else {
            // The mic is live, so the same mute_mic action simply mutes it.
            personRow(context, call, id,
                key = "mic",
                icon = "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
                words = "mute_microphone",
                fallback = "Mute Microphone",
                action = "mute_mic")
        }

        // Who may speak, and turn a camera or microphone on.
        if (broadcast) {
            // A speaker or a viewer; hosts get no speaker row here.
            if (!person.canAdmin) {
                // In broadcast mode the speaker role is tied to canPublish. Demoting sends
                // demote_participant.
                out += if (person.canPublish) {
                    personRow(context, call, id,
                        key = "speaker",
                        icon = "M12 5v14|m19 12-7 7-7-7",
                        words = "demote_to_viewer",
                        fallback = "Demote to Viewer",
                        action = "demote_participant")
                } else {
                    // Promoting is marked active while the person has a hand raised, marking the
                    // request being answered.
                    personRow(context, call, id,
                        key = "speaker",
                        icon = "M12 19V5|m5 12 7-7 7 7",
                        words = "promote_to_speaker",
                        fallback = "Promote to Speaker",
                        action = "promote_participant",
                        active = person.handRaised)
                }
            }
        } else {
            if (person.canPublish) {
                // The person counts as sending if the mic is on, or if a camera or screen track
                // exists.
                val sending = !person.muted || person.video != null || person.screen != null
                // In an audio-only call the demote row sends mute_participant, not
                // demote_participant.
                out += if (!video) {
                    personRow(context, call, id,
                        key = "speaker",
                        icon = "M12 5v14|m19 12-7 7-7-7",
                        words = "demote_to_viewer",
                        fallback = "Demote to Viewer",
                        action = "mute_participant")
                } else if (sending) {
                    // All three publisher rows send mute_participant. Only the label, and the note
                    // in the idle case, change with the person's state.
                    personRow(context, call, id,
                        key = "speaker",
                        icon = "M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20",
                        words = "stop_camera_mic",
                        fallback = "Stop Camera & Mic",
                        action = "mute_participant")
                } else {
                    // This row takes the idle case: the person may publish but sends nothing right
                    // now.
                    personRow(context, call, id,
                        key = "speaker",
                        icon = "M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20",
                        words = "keep_camera_mic_off",
                        fallback = "Keep Camera & Mic Off",
                        note = "keep_camera_mic_off_note" to "They cannot turn them on until you allow them.",
                        action = "mute_participant")
                }
            } else {
                // A non-publisher outside broadcast mode is let back in with unmute_participant.
                // The label is camera and mic in video and speaker otherwise, and the row is
                // active while a hand is raised.
                out += if (video) personRow(context, call, id,
                    key = "speaker",
                    icon = "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5|M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z",
                    words = "allow_camera_mic",
                    fallback = "Allow Camera & Mic",
                    action = "unmute_participant",
                    active = person.handRaised)
                else personRow(context, call, id,
                    key = "speaker",
                    icon = "M12 19V5|m5 12 7-7 7 7",
                    words = "promote_to_speaker",
                    fallback = "Promote to Speaker",
                    action = "unmute_participant",
                    active = person.handRaised)
            }
        }

        // Lower Hand appears only while the hand is raised, and it comes after the role rows.
        if (person.handRaised) out += personRow(context, call, id,
            key = "hand",
            icon = "M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13",
            words = "lower_hand",
            fallback = "Lower Hand",
            action = "lower_hand")

        // Removal always closes the list for another person, behind a divider and in danger tone.
        out += Divider
        out += Row(
            key = "kick",
            icon = "M2 21a8 8 0 0 1 13.292-6|M10 13a5 5 0 1 0 0-10 5 5 0 0 0 0 10z|m17 17 5 5|m22 17-5 5",
            label = string(context, "remove_from_call", "Remove from Call"),
            danger = true,
            run = personAct(call, id, "remove_participant"),
        )
        return out
    }

    /**
     * The run calls done once groupAdmin answers, ignoring whether the action succeeded.
     */
    private fun personAct(call: BmCallsEngine, id: String, action: String): (() -> Unit) -> Unit =
        { done -> call.groupAdmin(action, participant = id) { done() } }

    /**
     * note is a pair of string key and English fallback, resolved like the label. active defaults
     * to false.
     */
    private fun personRow(
        context: Context,
        call: BmCallsEngine,
        id: String,
        key: String,
        icon: String,
        words: String,
        fallback: String,
        action: String,
        active: Boolean = false,
        note: Pair<String, String>? = null,
    ): Row = Row(
        key = key,
        icon = icon,
        label = string(context, words, fallback),
        note = note?.let { (noteKey, noteFallback) -> string(context, noteKey, noteFallback) },
        active = active,
        run = personAct(call, id, action),
    )

    /**
     * Every label and note in this object resolves through this one delegate to CallsTheme.string.
     */
    private fun string(context: Context, key: String, fallback: String): String =
        CallsTheme.string(context, key, fallback)
}
