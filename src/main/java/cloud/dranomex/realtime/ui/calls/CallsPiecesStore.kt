package cloud.dranomex.realtime.ui.calls

/**
 * The live registry of [CallsPieces]. The field is volatile, so it can be set from any thread.
 */
object CallsPiecesStore {
    /**
     * Swap in a whole new CallsPieces; readers see one complete set.
     */
    @Volatile
    var current: CallsPieces = CallsPieces()
}
