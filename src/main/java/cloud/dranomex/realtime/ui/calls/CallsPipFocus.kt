package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * The room-window focus pick — who the window shows. Policy only, over plain [Person] copies, so it can be
 * checked without the SDK.
 */
object CallsPipFocus {

    /**
     * One participant as the pick sees it.
     */
    data class Person(
        val identity: String, val isLocal: Boolean = false, val screen: Boolean = false,
        val camera: Boolean = false, val speaking: Boolean = false, val level: Float = 0f)

    /** The pick's copy of an SDK participant. */
    fun person(who: BmCallsRoomParticipant): Person =
        Person(who.identity, who.isLocal, who.screen != null, who.video != null, who.speaking, who.audioLevel)

    /** Clamp a window aspect (w/h) into 0.42..2.38. */
    fun windowAspect(aspect: Float): Float = aspect.coerceIn(0.42f, 2.38f)

    /**
     * Is there anything to show? Nobody at all → no; with [video] anyone counts; otherwise only a live remote
     * screen share does.
     */
    fun offered(people: List<Person>, video: Boolean): Boolean = when {
        /**
         * Nobody in the call means nothing to show, even with video on.
         */
        people.isEmpty() -> false
        video -> true
        else -> people.any { !it.isLocal && it.screen }
    }

    /** The loudest LIVE speaker among [among], or null. */
    private fun loudest(among: List<Person>): Person? =
        among.filter { it.speaking }.maxByOrNull { it.level }

    /**
     * Pick who the window shows, given the proposed identities [first] (in priority order, often empty) and the
     * previous pick [last]:
     * 1. among the proposed participants present in the call: the loudest speaker, else [last], else the first of them;
     * 2. a remote screen share;
     * 3. the loudest remote speaker;
     * 4. [last], while still a remote participant;
     * 5. a remote camera; 6. the first remote; 7. anyone.
     */
    fun pick(people: List<Person>, first: List<String>, last: String?): String? {
        val others = people.filter { !it.isLocal }
        // distinct() drops repeated keys; identities not in the call are skipped, and the proposed
        // order is kept.
        val preferred = first.distinct().mapNotNull { key -> people.firstOrNull { it.identity == key } }
        if (preferred.isNotEmpty()) {
            // A proposed pick wins even over a live remote screen share.
            return (loudest(preferred) ?: preferred.firstOrNull { it.identity == last } ?: preferred.first()).identity
        }
        // Local participants count only at the last step, so a lone local still yields an
        // identity; an empty list yields null.
        return (others.firstOrNull { it.screen } ?: loudest(others) ?: others.firstOrNull { it.identity == last } ?: others.firstOrNull { it.camera } ?: others.firstOrNull() ?: people.firstOrNull())?.identity
    }
}
