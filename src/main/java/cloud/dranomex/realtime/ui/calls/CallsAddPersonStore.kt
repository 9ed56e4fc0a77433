package cloud.dranomex.realtime.ui.calls

/** Holds the [CallsAddPerson] that the add-person panel reads from. */
object CallsAddPersonStore {
    /**
     * Volatile so a store set on one thread is seen when the UI thread reads it. While null, add
     * and cancel do nothing.
     */
    @Volatile var current: CallsAddPerson? = null
}
