package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView

/** A round face: the initials on a disc until the portrait has loaded. Its row reads the name, so it is hidden from accessibility. */
@SuppressLint("ViewConstructor", "AppCompatCustomView")
internal class CallsAddPersonFace(context: Context, name: String, avatar: String) : TextView(context) {

    constructor(context: Context, person: CallsAddPerson.Person) : this(context, person.name, person.avatar)

    init {
        text = CallsAvatars.initials(name)
        textSize = 11f; typeface = CallsTheme.SEMIBOLD; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        includeFontPadding = false
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(0x38, 0xFF, 0xFF, 0xFF)) }
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        clipToOutline = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        CallsAvatars.load(context, avatar) { bitmap ->
            if (bitmap == null) return@load
            text = ""
            background = BitmapDrawable(resources, bitmap)
        }
    }
}
