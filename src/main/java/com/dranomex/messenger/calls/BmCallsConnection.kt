package com.dranomex.messenger.calls

/**
 * Connection state; [wire] is its string form.
 */
enum class BmCallsConnection(val wire: String) {
    /**
     * The wire strings are the form exposed outside the enum. Renaming a constant does not change
     * them.
     */
    CONNECTING("connecting"), CONNECTED("connected"), RECONNECTING("reconnecting"), CLOSED("closed")
}
