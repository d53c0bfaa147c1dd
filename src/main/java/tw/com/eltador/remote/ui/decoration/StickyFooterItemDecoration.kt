package tw.com.eltador.remote.ui.decoration

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView

/** Tells whether the list's last row (its footer) is on screen: a sticky copy shows while it is not. */
abstract class StickyFooterItemDecoration : RecyclerView.ItemDecoration() {

    abstract fun onHideFooter()

    abstract fun onShowFooter()

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // This is -1 when there is no adapter or the list is empty.
        val last = (parent.adapter?.itemCount ?: 0) - 1
        val footer = parent.findViewHolderForAdapterPosition(last)?.itemView
        // An empty list hides the sticky copy; a footer row that is not laid out, or that reaches
        // below the list, shows it.
        if (last < 0 || (footer != null && footer.bottom <= parent.height)) onHideFooter() else onShowFooter()
    }
}
