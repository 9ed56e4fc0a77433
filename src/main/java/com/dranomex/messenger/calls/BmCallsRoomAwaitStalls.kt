/*
 * Suspending entry point on BmCallsRoom that only delegates to readStalls.
 */
package com.dranomex.messenger.calls

internal suspend fun BmCallsRoom.awaitStalls() {
    readStalls()
}
