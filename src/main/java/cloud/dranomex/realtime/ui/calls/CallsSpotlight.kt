package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * Spotlight: who the call layout features.
 *
 * - [main] is the shared lead set when it is non-empty, otherwise the
 *   pinned people still in the call (plus publishers and admins in a
 *   broadcast).
 * - [send] asks the call server to change the lead set and reports a
 *   failure on the stage.
 */
object CallsSpotlight {

    /** Most people in the spotlight at once. */
    const val MOST = 4

    /** The sentence for a selection at the spotlight maximum. */
    const val FULL = "Up to four people can be in the spotlight."

    /**
     * The shared lead set, minus people who have since left the call,
     * followed by any pinned participants not already in it.
     */
    fun spotlit(
        people: List<BmCallsRoomParticipant>,
        spotlight: List<String>,
    ): List<String> {
        // Spotlight order is kept. Repeated ids and ids of people no longer present are skipped.
        val lead = ArrayList<String>()
        for (id in spotlight) {
            if (lead.contains(id) || people.none { it.identity == id }) continue
            lead += id
        }
        // Pinned participants follow in roster order.
        for (person in people) {
            if (person.isPinned && !lead.contains(person.identity)) {
                lead += person.identity
            }
        }
        return lead
    }

    fun main(
        people: List<BmCallsRoomParticipant>,
        spotlight: List<String>,
        pinned: List<String>,
        broadcast: Boolean,
    ): List<String> {
        val lead = spotlit(people, spotlight)
        // A non-empty lead set wins outright, and the pinned list and broadcast roles are then
        // ignored.
        if (lead.isNotEmpty()) return lead
        // Keeps the order of pinned and drops absent people. Repeated ids in pinned are not
        // removed.
        val ordered = pinned.filter { id -> people.any { it.identity == id } }.toMutableList()
        // In a broadcast, everyone who may publish or admin joins the main set.
        if (broadcast) {
            for (person in people) {
                // Publishers and admins are appended in roster order, and anyone already listed is
                // skipped.
                if ((person.canPublish || person.canAdmin) && !ordered.contains(person.identity)) {
                    ordered += person.identity
                }
            }
        }
        return ordered
    }

    /** Drop selections whose participant has left. */
    fun kept(pinned: List<String>, people: List<BmCallsRoomParticipant>): List<String> =
        pinned.filter { id -> people.any { it.identity == id } }

    /** Pure toggle of one identity in the selection. */
    fun toggled(pinned: List<String>, identity: String): List<String> =
        if (pinned.contains(identity)) pinned.filterNot { it == identity } else pinned + identity

    fun send(stage: CallsStage, identity: String?, on: Boolean, done: () -> Unit) {
        val context = stage.getContext()
        // done always runs first, whether or not the change applied. A failure is then posted to
        // the stage, with a stock message when the server gives no error.
        BmCallsEngine.get(context).spotlight(identity, on) { applied, error ->
            val ok: Boolean = applied
            done()
            if (!ok) stage.post {
                stage.onScreenError(
                    error ?: CallsTheme.string(
                        context, "spotlight_failed",
                        "The call server could not do this. Please try again."
                    )
                )
            }
        }
    }
}
