package tw.com.eltador.remote.epoxy

import android.view.View
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.OnModelClickListener
import com.airbnb.epoxy.WrappedEpoxyModelClickListener
import tw.com.eltador.remote.R

/** The device list's last row, the add button (layout add_device_item), as epoxy-processor would generate it. */
open class AddButtonEpoxyModel_ : EpoxyModel<View>() {

    private var clickListener: View.OnClickListener? = null

    override fun getDefaultLayout() = R.layout.add_device_item

    fun onClick(listener: OnModelClickListener<AddButtonEpoxyModel_, View>?) = apply {
        // onMutation runs first, because Epoxy throws if a model changes after it has been added.
        onMutation()
        clickListener = listener?.let { WrappedEpoxyModelClickListener(it) }
    }

    override fun bind(view: View) {
        // Null clears any earlier listener on a recycled view.
        view.setOnClickListener(clickListener)
    }
}
