/*
 * Draws a solid coloured line under list rows. getItemOffsets reserves height pixels below each
 * row, and onDraw paints a rectangle into that gap between the list's side paddings. Both call
 * hasDivider, so the reserved space and the painted line always agree. setSkipLastItem drops the
 * line under the final adapter position.
 */
package tw.com.eltador.remote.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A line of the given height and colour under each row of a vertical list, optionally not under the last. */
open class ColorDividerDecoration(private val height: Int, color: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }
    private var skipLastItem = false

    fun setSkipLastItem(skip: Boolean) {
        skipLastItem = skip
    }

    private fun hasDivider(view: View, parent: RecyclerView): Boolean {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // Only the row at the last adapter position is skipped, and only while skipLastItem is
        // set. For example, with 5 items, position 4 gets no line.
        return !(skipLastItem && parent.getChildAdapterPosition(view) == last)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (hasDivider(view, parent)) height else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDivider(child, parent)) continue
            // The rectangle starts at the row's bottom edge and fills the height reserved in
            // getItemOffsets.
            val top = child.bottom.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + height, paint)
        }
    }
}
