package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import com.dranomex.messenger.calls.BmCallsConfigStore

/**
 * Words and colours of the call screen. Words come from the `strings` map handed to configure,
 * colours from its `designTokens` (`designTokensDark` first while `darkMode` is on); whatever the
 * configuration does not give falls back to the caller's value.
 */
object CallsTheme {
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val SEMIBOLD: Typeface =
        if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.DEFAULT_BOLD

    /** Ground of a MEDIUM button while on: white, under a red glyph. */
    val CONTROL_ACTIVE: Int = Color.WHITE
    /** Edge of the dock and the pills that sit on the stage. */
    val DOCK_HAIRLINE: Int = Color.argb(0x1F, 0xFF, 0xFF, 0xFF)

    fun string(context: Context, key: String, fallback: String): String =
        BmCallsConfigStore.current(context)?.strings?.get(key) ?: fallback

    /** The colour of a design token, or [fallback] when it is not configured or not a colour. */
    fun color(context: Context, token: String, fallback: Int): Int {
        val config = BmCallsConfigStore.current(context) ?: return fallback
        val value = (if (config.darkMode) config.designTokensDark[token] else null) ?: config.designTokens[token]
        return value?.let(::parse) ?: fallback
    }

    /** [color] with its alpha replaced, 0 to 255. */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0xFFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    fun accent(context: Context): Int = color(context, "accent", Color.rgb(0x3B, 0x82, 0xF6))
    fun recording(context: Context): Int = color(context, "danger", Color.rgb(232, 65, 65))
    fun success(context: Context): Int = color(context, "success", Color.rgb(0x22, 0xC5, 0x5E))
    fun warning(context: Context): Int = color(context, "warning", Color.rgb(0xF5, 0xB5, 0x3D))
    fun control(context: Context): Int = color(context, "control", Color.argb(0x2E, 0xFF, 0xFF, 0xFF))
    fun dockGlass(context: Context): Int = color(context, "dock-glass", Color.argb(0xB8, 0x16, 0x18, 0x1E))
    fun stage(context: Context): Int = color(context, "stage", Color.rgb(0x0B, 0x0C, 0x10))
    fun tile(context: Context): Int = color(context, "tile", Color.rgb(0x1E, 0x21, 0x28))

    /** Whether mic and camera glyphs show the device's state (muted: struck through) rather than the action. */
    fun showsState(context: Context): Boolean = BmCallsConfigStore.current(context)?.iconsReverted ?: true

    /** CSS colours as the page writes them: #rgb, #rrggbb, #rrggbbaa, rgb(r, g, b) and rgba(r, g, b, a). */
    private fun parse(css: String): Int? {
        val v = css.trim().lowercase()
        if (v.startsWith("#")) {
            val hex = v.drop(1).let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
            val n = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                6 -> (0xFF000000 or n).toInt()
                8 -> ((n and 0xFF) shl 24 or (n shr 8)).toInt()
                else -> null
            }
        }
        val parts = v.substringAfter('(', "").substringBefore(')').split(',').map { it.trim() }
        if (!v.startsWith("rgb") || parts.size !in 3..4) return null
        val rgb = parts.take(3).map { it.toIntOrNull()?.coerceIn(0, 255) ?: return null }
        val a = parts.getOrNull(3)?.let { (it.toFloatOrNull() ?: return null).coerceIn(0f, 1f) } ?: 1f
        return Color.argb((a * 255).toInt(), rgb[0], rgb[1], rgb[2])
    }
}
