/*
 * Epoxy model for one device row with an icon, an activated state, a name and an optional remove
 * button. bind reapplies every attribute each time because holders are recycled. Clicks go through
 * clickWithDebounce to the listeners set as attributes.
 */
package tw.com.eltador.remote.epoxy

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import tw.com.eltador.remote.R
import tw.com.eltador.remote.extensions.clickWithDebounce
import tw.com.eltador.remote.extensions.hide
import tw.com.eltador.remote.extensions.show

@EpoxyModelClass(layout = R.layout.device_item)
abstract class DeviceItemEpoxyModel : EpoxyModelWithHolder<DeviceItemEpoxyModel.ViewHolder>() {

    @EpoxyAttribute
    var iconResId: Int = 0
    @EpoxyAttribute
    var activated: Boolean = false
    @EpoxyAttribute
    var deviceName: String = ""
    @EpoxyAttribute
    var removable: Boolean = false
    @EpoxyAttribute
    var onItemClickListener: View.OnClickListener? = null
    @EpoxyAttribute
    var onRemoveClickListener: View.OnClickListener? = null

    override fun bind(holder: ViewHolder) {
        holder.ivDevice.setImageResource(iconResId)
        // Sets the view's activated state, which state-list drawables on the icon can react to.
        holder.ivDevice.isActivated = activated
        holder.tvName.text = deviceName
        // The listener property is read when the click happens, so a null listener makes the click
        // do nothing.
        holder.itemView.clickWithDebounce {
            onItemClickListener?.onClick(it)
        }

        // Both branches set visibility so a recycled holder never keeps the remove button shown
        // from an earlier removable row.
        if (removable) {
            holder.btnRemove.show()
            holder.btnRemove.clickWithDebounce {
                onRemoveClickListener?.onClick(it)
            }
        } else {
            holder.btnRemove.hide()
        }
    }

    /**
     * Each view is found once on first access and then cached per holder. itemView must be set by
     * bindView before that first access.
     */
    class ViewHolder : EpoxyHolder() {
        lateinit var itemView: View

        val ivDevice: AppCompatImageView by lazy {
            itemView.findViewById<AppCompatImageView>(R.id.ivDevice)
        }
        val tvName: AppCompatTextView by lazy {
            itemView.findViewById<AppCompatTextView>(R.id.tvName)
        }
        val btnRemove: AppCompatImageView by lazy {
            itemView.findViewById<AppCompatImageView>(R.id.btnRemove)
        }

        override fun bindView(itemView: View) {
            this.itemView = itemView
        }
    }
}
