package cloud.dranomex.realtime.ui.calls

/** Tone of one call-screen button. */
enum class CallsButtonTone { CONTROL, MEDIUM, LATCH, WARNING, DANGER, ANSWER }
