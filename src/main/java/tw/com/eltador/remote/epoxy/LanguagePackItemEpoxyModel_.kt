package tw.com.eltador.remote.epoxy

import android.view.ViewParent
import com.airbnb.epoxy.OnModelClickListener
import com.airbnb.epoxy.WrappedEpoxyModelClickListener
import tw.com.eltador.remote.R

/**
 * The model class that epoxy-processor generates for [LanguagePackItemEpoxyModel], written by hand
 * (the processor is not run): the layout, the holder, a setter for each attribute, and equality over
 * the shown attributes so that Epoxy rebinds a row whose content changed.
 */
open class LanguagePackItemEpoxyModel_ : LanguagePackItemEpoxyModel() {

    override fun getDefaultLayout() = R.layout.layout_lang_pack_item

    override fun createNewHolder(parent: ViewParent) = ViewHolder()

    /**
     * onMutation throws if the model changes after joining a controller, so set attributes before
     * adding it.
     */
    fun title(value: String) = apply { onMutation(); title = value }

    fun selectable(value: Boolean) = apply { onMutation(); selectable = value }

    fun selected(value: Boolean) = apply { onMutation(); selected = value }

    fun itemClickListener(listener: OnModelClickListener<LanguagePackItemEpoxyModel_, ViewHolder>?) = apply {
        onMutation()
        itemClickListener = listener?.let { WrappedEpoxyModelClickListener(it) }
    }

    fun playClickListener(listener: OnModelClickListener<LanguagePackItemEpoxyModel_, ViewHolder>?) = apply {
        onMutation()
        // Null removes the play handler; otherwise a click reports this model and its holder.
        playClickListener = listener?.let { WrappedEpoxyModelClickListener(it) }
    }

    /**
     * Listeners are not compared, so changing only a listener does not rebind the row.
     */
    override fun equals(other: Any?) = other is LanguagePackItemEpoxyModel_ && super.equals(other) &&
        title == other.title && selectable == other.selectable && selected == other.selected

    override fun hashCode() = listOf(super.hashCode(), title, selectable, selected).hashCode()
}
