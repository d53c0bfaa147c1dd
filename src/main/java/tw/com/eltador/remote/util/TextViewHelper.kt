package tw.com.eltador.remote.util

import android.content.res.Resources
import android.os.SystemClock
import android.view.View
import com.eltador.remote.cloudlang.ui.CloudTextView
import tw.com.eltador.remote.extensions.hide
import tw.com.eltador.remote.extensions.show

object TextViewHelper {

    /** Taps closer together than this are dropped. */
    private const val DEBOUNCE_MS = 500L

    /**
     * This uses the system density and drops the fraction: 3 dp at density 2.75 gives 8 px.
     */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun setDebouncedClickListener(view: View, onClick: () -> Unit) {
        // Starting a full interval back lets the first tap always go through.
        var lastClick = -DEBOUNCE_MS
        // Each view keeps its own last time, so taps on different views do not block each other.
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClick >= DEBOUNCE_MS) {
                lastClick = now
                onClick()
            }
        }
    }

    fun hide(view: View) = view.hide()

    fun show(view: View) = view.show()

    /** Shows the label while the condition holds. */
    fun update(view: CloudTextView?, condition: () -> Boolean) {
        // Gone rather than invisible lets the label free its space when hidden.
        view?.visibility = if (condition()) View.VISIBLE else View.GONE
    }
}

/** Shows the view when the block answers true, and hides it (gone) otherwise. */
fun View.bindVisibility(block: () -> Boolean) {
    visibility = if (block()) View.VISIBLE else View.GONE
}
