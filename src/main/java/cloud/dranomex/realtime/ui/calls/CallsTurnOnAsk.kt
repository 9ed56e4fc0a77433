/*
 * Immutable value grouping three strings: id, device and by.
 */
package cloud.dranomex.realtime.ui.calls

data class CallsTurnOnAsk(val id: String, val device: String, val by: String)
