/*
 * Opens the stage's device picker and formats byte counts as readable sizes.
 */
package cloud.dranomex.realtime.ui.calls

import java.util.Locale

/**
 * Opens the call device settings on the stage.
 */
object CallsSettings {

    fun show(stage: CallsStage) {
        stage.showDevices(null)
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is TB; 1572864 bytes becomes 1536
     * KB, then 1.5 MB.
     */
    internal fun size(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit += 1
        }
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
    }
}
