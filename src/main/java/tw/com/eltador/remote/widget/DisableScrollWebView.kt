/*
 * WebView that blocks vertical scrolling through scrollTo by pinning y to 0 while keeping the
 * horizontal offset.
 */
package tw.com.eltador.remote.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class DisableScrollWebView : WebView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, 0)
    }
}
