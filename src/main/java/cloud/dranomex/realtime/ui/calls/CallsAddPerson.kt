package cloud.dranomex.realtime.ui.calls

/**
 * What a host hands to [CallsAddPersonStore] to let the call screen add people: who can be
 * added, the rings already sent, and the add and cancel actions. Each `done` gets an error
 * message, or null on success.
 */
class CallsAddPerson(
    /** Hands the people that can be added to its callback; null leaves the list loading. */
    val people: (((List<Person>) -> Unit) -> Unit)? = null,
    /** The rings sent so far; null means none. */
    val rings: (() -> List<Ring>)? = null,
    val add: (person: Person, done: (error: String?) -> Unit) -> Unit,
    val cancel: (ringId: String, done: (error: String?) -> Unit) -> Unit,
) {
    data class Person(val id: String, val name: String, val avatar: String = "")

    /** A ring to the person [to]; [state] is ringing, busy, no_answer, rejected, answered or cancelled. */
    data class Ring(val id: String, val to: String, val state: String, val canCancel: Boolean)
}
