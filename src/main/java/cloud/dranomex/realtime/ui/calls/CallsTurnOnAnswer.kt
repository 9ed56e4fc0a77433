package cloud.dranomex.realtime.ui.calls

/**
 * One person's answer to an ask to turn on a device: `on`, `not_now`, `blocked` or `no_device`.
 * As a data class, equality compares all four fields.
 */
data class CallsTurnOnAnswer(val id: String, val from: String, val device: String, val answer: String)
