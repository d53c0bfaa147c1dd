package tw.com.eltador.remote.extensions

import android.view.View
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import tw.com.eltador.remote.util.TextViewHelper

fun View.hide() {
    // GONE, not INVISIBLE, so the view gives up its space in the layout.
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/** A click listener that drops taps closer together than the debounce time. */
fun View.clickWithDebounce(action: (View) -> Unit) = TextViewHelper.setDebouncedClickListener(this) { action(this) }

fun dpToPx(dp: Int): Int = TextViewHelper.dpToPx(dp)

fun <T> LifecycleOwner.observe(liveData: LiveData<T>, handler: (T) -> Unit) = LiveDataObserver.observe(this, liveData, handler)

object LiveDataObserver {
    fun <T> observe(owner: LifecycleOwner, liveData: LiveData<T>, handler: (T) -> Unit) {
        // LiveData removes this observer when the owner is destroyed, and the handler runs on the
        // main thread.
        liveData.observe(owner) { handler(it) }
    }
}

/** Enables the view when the block answers true, and disables it otherwise. */
fun View.setEnabledWhen(block: () -> Boolean) {
    // The block runs once, now; the view does not update when its answer later changes.
    isEnabled = block()
}

/** Runs the action on a click, at most once in 800 ms; dispose the result to stop listening. */
fun View.setThrottledClick(action: () -> Unit): Disposable? =
    clicks().throttleFirst(800, TimeUnit.MILLISECONDS).subscribe { action() }
