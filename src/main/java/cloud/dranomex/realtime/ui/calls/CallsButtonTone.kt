package cloud.dranomex.realtime.ui.calls

/** Tone of one call-screen button. */
internal enum class CallsButtonTone { CONTROL, MEDIUM, LATCH, WARNING, DANGER, ANSWER }
