package cloud.dranomex.realtime.ui.calls

/** One line of an instructions panel: an optional glyph (SVG path) beside the text. */
data class CallsPanelRow(val text: String, val icon: String? = null)
