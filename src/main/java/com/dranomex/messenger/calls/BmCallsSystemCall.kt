/*
 * Runs one call at a time through two paths: CallStyle notifications for incoming and ongoing
 * calls, and, from API 26, a Telecom registration through CallsManager. start() must run first,
 * because it creates the notification channels and registers the app; without it callsManager
 * stays null and addTelecomCall returns early. reportIncoming and reportOutgoing record
 * currentCallId and launch addCall, whose setup block publishes the CallControlScope into control
 * and mirrors the mute and endpoint flows into fields. routes(), route(), requestRoute(), answer()
 * and markActive() read those fields. end() clears this shared state, disconnects, cancels the job
 * and removes both notifications; Telecom callbacks reach the app through listener, tagged with
 * the callId.
 */
package com.dranomex.messenger.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.telecom.DisconnectCause
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import cloud.dranomex.realtime.ui.calls.CallsActivity
import cloud.dranomex.realtime.ui.calls.CallsTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Native call integration: registers calls with Telecom through
 * `androidx.core:telecom` and posts CallStyle notifications for
 * incoming and ongoing calls. One call at a time.
 */
class BmCallsSystemCall(private val context: Context) {

    /**
     * Gets answer, end, hold and mute events from Telecom for the call that raised them; while it
     * is null the safe calls drop those events.
     */
    var listener: BmCallsSystemCallListener? = null

    /**
     * The addCall jobs and end()'s disconnect run on this main-dispatcher scope, which this class
     * never cancels; only individual jobs are cancelled.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var callsManager: CallsManager? = null
    /**
     * Non-null only from addCall's setup block until end() or the next addTelecomCall; every
     * Telecom action checks it first and gives up without it.
     */
    private var control: CallControlScope? = null
    private var callJob: Job? = null
    /**
     * The call this class treats as current; answer, markActive and end compare against it so
     * requests carrying an older id are ignored.
     */
    private var currentCallId: String? = null
    /**
     * Id behind the last incoming notification posted, so a stale end() can still clear that
     * notification without touching the current call.
     */
    private var incomingCallId: String? = null

    /** Endpoints Telecom currently offers for the call. */
    internal var endpoints: List<CallEndpointCompat> = emptyList()
    /**
     * Last value from currentCallEndpoint; route() maps it to a route string.
     */
    internal var endpoint: CallEndpointCompat? = null

    // bluetooth/wired keep the device's own name (the route name when
    // blank); every other endpoint is shown by its route name
    private fun stableName(endpoint: CallEndpointCompat): String {
        // Example: a Bluetooth endpoint named "Car Kit" gives "Car Kit", one with a blank name
        // gives "bluetooth", and a speaker gives "speaker" whatever its name.
        val stable = endpoint.name.toString()
        return when (routeOf(endpoint)) {
            "bluetooth", "wired" -> stable.ifBlank { routeOf(endpoint) }
            else -> routeOf(endpoint)
        }
    }

    /**
     * The returned strings are the keys that routes(), route() and requestRoute() share; every
     * type not listed, earpiece included, maps to "earpiece".
     */
    internal fun routeOf(endpoint: CallEndpointCompat): String =
        when (endpoint.type) {
            CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"
            CallEndpointCompat.TYPE_SPEAKER -> "speaker"
            CallEndpointCompat.TYPE_WIRED_HEADSET -> "wired"
            CallEndpointCompat.TYPE_STREAMING -> "streaming"
            else -> "earpiece"
        }

    /** Telecom endpoints as BM routes, null without a registered Telecom call. */
    fun routes(): List<Pair<String, String>>? {
        // Null rather than an empty list means no registered call or no endpoints reported yet, so
        // the caller can tell there is no Telecom routing to offer.
        if (control == null || endpoints.isEmpty()) return null
        // Pairs are (route, display name); two endpoints of the same type give two pairs with the
        // same route, and requestRoute picks the first of them.
        return endpoints.map { endpoint ->
            val route = routeOf(endpoint)
            route to stableName(endpoint)
        }
    }

    fun route(): String? =
        if (endpoint == null || control == null) null
        else routeOf(endpoint!!)

    /** Switches the call's audio to the Telecom endpoint matching [route]. */
    fun requestRoute(route: String): Boolean {
        val scope = control ?: return false
        // The first endpoint whose route string matches is used.
        val target = endpoints.firstOrNull { routeOf(it) == route }
            ?: return false
        scope.launch {
            try {
                // The result of the change is only logged; neither a refusal nor an exception
                // reaches the caller.
                val applied = scope.requestEndpointChange(target)
                BmCallsLog.write("telecom route $route -> $applied")
            } catch (e: Exception) {
                BmCallsLog.write("telecom route $route refused: " +
                    "${e.message}")
            }
        }
        // True means only that the request was launched, not that Telecom switched the audio.
        return true
    }

    fun start() {
        // Channels are created even when Telecom is unavailable, so the incoming notification
        // always has its channel on API 26 and up.
        createChannel()
        if (!telecomAvailable) return
        try {
            val manager = CallsManager(context)
            // The app registers with video calling capability, so both audio and video calls can
            // be added.
            manager.registerAppWithTelecom(CallsManager.CAPABILITY_SUPPORTS_VIDEO_CALLING)
            callsManager = manager
        } catch (e: Exception) {
            // If registration fails, callsManager stays null and calls fall back to notifications
            // alone.
            callsManager = null
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE)
                as? NotificationManager ?: return
        // runCatching keeps a missing old channel or a failed deletion from stopping channel
        // setup.
        runCatching { manager.deleteNotificationChannel(CHANNEL_CALLS_OLD) }

        createOngoingChannel(manager)

        // An existing channel is left untouched, keeping whatever settings the user changed on it.
        if (manager.getNotificationChannel(CHANNEL_CALLS) != null) return

        // the incoming channel carries the ringtone and vibration
        val channel = NotificationChannel(
            CHANNEL_CALLS,
            CallsTheme.string(context, "calls", "Calls"),
            NotificationManager.IMPORTANCE_HIGH)
        channel.description =
            CallsTheme.string(context, "incoming_call", "Incoming Call")
        channel.setShowBadge(false)
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build())
        channel.enableVibration(true)
        // The pattern is 0 ms delay, then 1000 ms on and 1000 ms off.
        channel.vibrationPattern = longArrayOf(0, 1000, 1000)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(channel)
    }

    private fun createOngoingChannel(manager: NotificationManager) {
        // Same existence check as the incoming channel, so repeated calls create it only once.
        if (manager.getNotificationChannel(CHANNEL_ONGOING) != null) return
        val channel = NotificationChannel(
            CHANNEL_ONGOING,
            CallsTheme.string(context, "ongoing_call", "Ongoing Call"),
            NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        // Low importance with no sound or vibration, so a long-lived ongoing notification never
        // alerts.
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(channel)
    }

    fun reportIncoming(
        callId: String,
        callerName: String,
        callerId: Int,
        video: Boolean
    ) {
        // Set before the Telecom check, so answer and end filtering still works where only the
        // notification is used.
        currentCallId = callId
        postIncomingNotification(callId, callerName, video)
        if (!telecomAvailable) return
        addTelecomCall(callId, callerName, callerId, video, true)
    }

    /** Registers an outgoing call with Telecom. [address] is the dial
     *  string; without one a synthetic bm:user: URI stands in. */
    fun reportOutgoing(
        callId: String,
        calleeName: String,
        calleeId: Int,
        video: Boolean,
        address: String? = null
    ) {
        // An outgoing call posts no notification here; only the id and the Telecom registration
        // are set up.
        currentCallId = callId
        if (!telecomAvailable) return
        addTelecomCall(callId, calleeName, calleeId, video, false, address)
    }

    private fun addTelecomCall(
        callId: String,
        name: String,
        userId: Int,
        isVideo: Boolean,
        isIncoming: Boolean,
        address: String? = null
    ) {
        val manager = callsManager ?: return
        // Example: userId 42 with no address gives the URI bm:user:42, and an empty name is
        // registered as "Unknown"; SUPPORTS_SET_INACTIVE lets Telecom put the call on hold.
        val attributes = CallAttributesCompat(
            name.ifEmpty { "Unknown" },
            Uri.parse(address ?: "bm:user:$userId"),
            if (isIncoming) CallAttributesCompat.DIRECTION_INCOMING
            else CallAttributesCompat.DIRECTION_OUTGOING,
            if (isVideo) CallAttributesCompat.CALL_TYPE_VIDEO_CALL
            else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            CallAttributesCompat.SUPPORTS_SET_INACTIVE)
        // one Telecom call at a time: a new one replaces the old job
        BmCallsLog.write("telecom add $callId " +
                (if (isIncoming) "incoming" else "outgoing") +
                " video=$isVideo replacing=${callJob != null}")
        // Cancelling the previous job ends its addCall block. control is cleared so nothing acts
        // on the old scope before the new call's setup block runs.
        callJob?.cancel()
        control = null
        // addCall suspends for the call's whole life, so this job stays running until the call
        // ends or the job is cancelled.
        callJob = scope.launch {
            try {
                // The lambdas are, in order, answer, disconnect, set-active and set-inactive, then
                // the setup block; set-active reports held=false and set-inactive held=true.
                manager.addCall(
                    attributes,
                    { listener?.onSystemCallAnswered(callId) },
                    {
                        listener?.onSystemCallEnded(callId)
                    },
                    { listener?.onSystemCallHeld(callId, false) },
                    { listener?.onSystemCallHeld(callId, true) },
                    {
                        // From here on answer, markActive and requestRoute can act; before this
                        // they return early or false.
                        control = this
                        // These collectors are children of the call scope, so they stop when the
                        // addCall block ends.
                        launch {
                            isMuted.collect { muted ->
                                listener?.onSystemCallMuted(callId, muted)
                            }
                        }
                        launch {
                            // Each emission replaces the whole list that routes() and
                            // requestRoute() read.
                            availableEndpoints.collect { eps ->
                                endpoints = eps
                                BmCallsLog.write("telecom endpoints " +
                                    eps.joinToString(", ") {
                                        "${routeOf(it)}(${it.name})"
                                    })
                            }
                        }
                        launch {
                            currentCallEndpoint.collect { ep ->
                                endpoint = ep
                                BmCallsLog.write("telecom endpoint " +
                                    "${routeOf(ep)} (${ep.name})")
                            }
                        }
                    })
            } catch (e: Exception) {
                // addCall throws when Telecom refuses the call
            }
        }
    }

    private fun postIncomingNotification(
        callId: String,
        callerName: String,
        isVideo: Boolean
    ) {
        // The caller's Person is marked important, and an empty name shows as "Unknown".
        val caller = Person.Builder()
            .setName(callerName.ifEmpty { "Unknown" })
            .setImportant(true)
            .build()
        // forIncomingCall takes the decline intent first and the answer intent second.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        caller,
                        pendingIntent(ACTION_DECLINE, callId),
                        pendingIntent(ACTION_ANSWER, callId))
                )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // CallsActivity.showing is read only when the notification is posted; later changes do not
        // update it.
        if (CallsActivity.showing) {
            // the call UI is already on screen: no full-screen
            // interruption, banner only
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(fullScreenIntent(callId), true)
        }
        // Recorded even when notify() drops the notification because permission was denied.
        incomingCallId = callId
        notify(NOTIFICATION_INCOMING, builder.build())
    }

    /**
     * Ongoing-call notification: a CallStyle with a hang-up action and a
     * running chronometer, opening the call screen when tapped.
     */
    fun ongoingNotification(callerName: String, callId: String):
        Notification {
        // Called again so the channel exists even if start() has not run yet.
        createChannel()
        val caller = Person.Builder()
            .setName(callerName.ifEmpty { "Unknown" })
            .setImportant(true)
            .build()
        // The notification is returned, not posted, while end() cancels NOTIFICATION_ONGOING by
        // id.
        return NotificationCompat.Builder(context, CHANNEL_ONGOING)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setOngoing(true)
            .setUsesChronometer(true)
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(
                    caller,
                    pendingIntent(ACTION_HANGUP, callId))
            )
            .setContentIntent(fullScreenIntent(callId))
            .build()
    }

    fun clearIncoming() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_INCOMING)
    }

    fun answer(callId: String, video: Boolean) {
        val scope = control ?: return
        // A request for any call other than the current one is ignored without a log entry.
        if (currentCallId != callId) return
        scope.launch {
            try {
                // Only CallControlResult.Success is logged as ok=true; any other result logs
                // false.
                val result = scope.answer(
                    if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL
                    else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
                BmCallsLog.write("telecom answer $callId ok=" +
                    (result is CallControlResult.Success))
            } catch (e: Exception) {
                BmCallsLog.write("telecom answer $callId refused: " +
                    "${e.message}")
            }
        }
    }

    fun markActive(callId: String) {
        val scope = control ?: return
        if (currentCallId != callId) return
        scope.launch {
            try {
                // setActive tells Telecom the call is now connected or resumed from hold.
                val result = scope.setActive()
                BmCallsLog.write("telecom active $callId ok=" +
                    (result is CallControlResult.Success))
            } catch (e: Exception) {
                BmCallsLog.write("telecom active $callId refused: " +
                    "${e.message}")
            }
        }
    }

    fun end(
        callId: String,
        cause: Int =
            android.telecom.DisconnectCause.LOCAL
    ) {
        // With no current id, any end request goes through. With a different id, only that call's
        // incoming notification is cleared, if it is still the one shown.
        if (currentCallId != null && currentCallId != callId) {
            // a stale end for an older call: never tear down whatever
            // call is current now
            if (incomingCallId == callId) clearIncoming()
            return
        }
        currentCallId = null
        // The old scope and job are captured and the fields cleared before the coroutine runs, so
        // a call added meanwhile starts from empty state.
        val scope = control
        val job = callJob
        control = null
        callJob = null
        // cleared so routes() and route() read empty, not stale
        endpoints = emptyList()
        endpoint = null
        BmCallsLog.write("telecom end $callId cause=$cause " +
                "registered=${scope != null}")
        if (scope != null) {
            this.scope.launch {
                try {
                    // Disconnect goes first and the cancel happens in finally, so the job is
                    // cancelled even when disconnect throws; cancelling first would end the scope
                    // before Telecom heard the disconnect.
                    scope.disconnect(DisconnectCause(cause))
                } catch (e: Exception) {
                } finally {
                    job?.cancel()
                }
            }
        } else {
            // Without a control scope, because setup never ran or Telecom is unavailable, the
            // pending addCall job is just cancelled.
            job?.cancel()
        }
        // Both notifications are removed even when Telecom was never used.
        clearIncoming()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ONGOING)
    }

    private fun notify(id: Int, notification: Notification) {
        try {
            // A SecurityException here leaves the notification unposted and the call state
            // unchanged.
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS denied
        }
    }

    private fun pendingIntent(action: String, callId: String):
        PendingIntent {
        val intent = Intent(context, BmCallsActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_CALL_ID, callId)
        // The request code is the action's hash, so ANSWER, DECLINE and HANGUP each share one
        // PendingIntent; FLAG_UPDATE_CURRENT puts the newest callId into that intent, including
        // for buttons on notifications posted earlier.
        return PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE)
    }

    private fun fullScreenIntent(callId: String): PendingIntent {
        val intent = Intent(context, CallsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_CALL_ID, callId)
        // Keyed by the callId's hash, so different calls usually get separate activity intents.
        return PendingIntent.getActivity(
            context,
            callId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        // v2 = with sound/vibration (channels are immutable)
        const val CHANNEL_CALLS = "bm_calls_v2"
        private const val CHANNEL_CALLS_OLD = "bm_calls"
        // channel of the ongoing-call notification
        const val CHANNEL_ONGOING = "bm_call_ongoing"
        /**
         * Fixed ids mean at most one incoming and one ongoing notification; each new post replaces
         * the previous one.
         */
        const val NOTIFICATION_INCOMING = 7301
        const val NOTIFICATION_ONGOING = 7302

        /**
         * The actions are sent as broadcasts to BmCallsActionReceiver, with the call id under
         * EXTRA_CALL_ID.
         */
        const val ACTION_ANSWER = "com.dranomex.messenger.calls.ANSWER"
        const val ACTION_DECLINE = "com.dranomex.messenger.calls.DECLINE"
        const val ACTION_HANGUP = "com.dranomex.messenger.calls.HANGUP"
        const val EXTRA_CALL_ID = "bm_call_id"

        /** Telecom registration is attempted from API 26 (O) up. */
        val telecomAvailable: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
