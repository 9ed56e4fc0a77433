package com.zalvenia.messenger

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** ShadowWebView keeps only the last evaluated script; this one keeps them all (robolectric.properties). */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    val evaluated = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        evaluated.add(script)
        super.evaluateJavascript(script, callback)
    }
}
