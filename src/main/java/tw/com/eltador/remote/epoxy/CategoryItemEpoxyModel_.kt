package tw.com.eltador.remote.epoxy

import android.view.ViewParent
import tw.com.eltador.remote.R

/**
 * The model class that epoxy-processor generates for [CategoryItemEpoxyModel], written by hand (the
 * processor is not run): the layout, the holder and the attribute's setter.
 */
open class CategoryItemEpoxyModel_ : CategoryItemEpoxyModel() {

    override fun getDefaultLayout() = R.layout.layout_category

    override fun createNewHolder(parent: ViewParent) = ViewHolder()

    fun categoryName(value: String) = apply { onMutation(); categoryName = value }

    /**
     * categoryName is part of equality, so Epoxy rebinds the row when the name changes.
     */
    override fun equals(other: Any?) = other is CategoryItemEpoxyModel_ && super.equals(other) && categoryName == other.categoryName

    /**
     * Kept in step with equals, so equal models hash alike.
     */
    override fun hashCode() = listOf(super.hashCode(), categoryName).hashCode()
}
