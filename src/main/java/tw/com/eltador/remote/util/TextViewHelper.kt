package tw.com.eltador.remote.util

import android.content.res.Resources
import android.os.SystemClock
import android.view.View

object TextViewHelper {

    /** Taps closer together than this are dropped. */
    private const val DEBOUNCE_MS = 500L

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun setDebouncedClickListener(view: View, onClick: () -> Unit) {
        var lastClick = -DEBOUNCE_MS
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClick >= DEBOUNCE_MS) {
                lastClick = now
                onClick()
            }
        }
    }
}
