package tw.com.eltador.remote.epoxy

import android.view.ViewParent
import com.airbnb.epoxy.OnModelClickListener
import com.airbnb.epoxy.WrappedEpoxyModelClickListener
import tw.com.eltador.remote.R

/**
 * The model class that epoxy-processor generates for [DeviceItemEpoxyModel], written by hand (the
 * processor is not run): the layout, the holder, a setter for each attribute, and equality over the
 * shown attributes so that Epoxy rebinds a row whose content changed.
 */
open class DeviceItemEpoxyModel_ : DeviceItemEpoxyModel() {

    override fun getDefaultLayout() = R.layout.device_item

    override fun createNewHolder(parent: ViewParent) = ViewHolder()

    /**
     * Each setter calls onMutation first, which throws once the model has been added to a
     * controller.
     */
    fun iconResId(value: Int) = apply { onMutation(); iconResId = value }

    fun activated(value: Boolean) = apply { onMutation(); activated = value }

    fun deviceName(value: String) = apply { onMutation(); deviceName = value }

    fun removable(value: Boolean) = apply { onMutation(); removable = value }

    fun onItemClickListener(listener: OnModelClickListener<DeviceItemEpoxyModel_, ViewHolder>?) = apply {
        onMutation()
        // Wrapped so that a click reports this model and its holder to the listener.
        onItemClickListener = listener?.let { WrappedEpoxyModelClickListener(it) }
    }

    fun onRemoveClickListener(listener: OnModelClickListener<DeviceItemEpoxyModel_, ViewHolder>?) = apply {
        onMutation()
        onRemoveClickListener = listener?.let { WrappedEpoxyModelClickListener(it) }
    }

    /**
     * Listeners are left out, so a row whose only change is a listener is not rebound and keeps
     * the old one.
     */
    override fun equals(other: Any?) = other is DeviceItemEpoxyModel_ && super.equals(other) &&
        iconResId == other.iconResId && activated == other.activated && deviceName == other.deviceName && removable == other.removable

    /**
     * Hashes the same fields as equals.
     */
    override fun hashCode() = listOf(super.hashCode(), iconResId, activated, deviceName, removable).hashCode()
}
