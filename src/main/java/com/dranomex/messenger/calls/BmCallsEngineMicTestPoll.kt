package com.dranomex.messenger.calls

/**
 * Microphone test poll: reports the current mic level every 50ms.
 */
internal class BmCallsEngineMicTestPoll(
    private val level: (Float) -> Unit,
    private val heard: BmCallsMicLevel,
    private val engine: BmCallsEngine,
) : Runnable {
    override fun run() {
        level(heard.level())
        // This reposts itself unconditionally, so it polls until it is removed from
        // engine.handler.
        engine.handler.postDelayed(this, 50)
    }
}
