/*
 * Turns a list of saved robots into Epoxy rows, followed by one add button, and forwards taps to
 * an optional DeviceListener. Each row is keyed by its MAC address and gets a square or circle
 * icon based on the device's model name. The click listeners read the device back from the
 * controller's current list by adapter position, so the rows and the list must stay in the same
 * order.
 */
package tw.com.eltador.remote.epoxy

import android.view.View
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.OnModelClickListener
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.dto.LocalDevice

class LocalDeviceController(var list: List<LocalDevice> = listOf(), var callback: DeviceListener? = null): EpoxyController() {

    interface DeviceListener {
        fun onItemClick(position: Int, device: LocalDevice)
        fun onItemLongClick(position: Int, device: LocalDevice)
        fun onAddClick()
    }

    // Device models shown with the square robot icon
    val squareModelList = arrayListOf(EltadorDevice.DeviceName.ELTADOR288,
        EltadorDevice.DeviceName.ELTADOR298, EltadorDevice.DeviceName.ELTADOR2S)

    override fun buildModels() {
        for (device in list) {
            add(DeviceItemEpoxyModel_().apply {
                // One robot, one id: its MAC address.
                id(device.macAddress)
                // The stored model string is mapped back to a DeviceName. Only the three names in
                // squareModelList get the square icon; every other value gets the circle.
                iconResId(
                    if (squareModelList.contains(EltadorDevice.DeviceName.valueOfByName(device.model)))
                        R.drawable.ic_robot_square
                    else
                        R.drawable.ic_robot_circle
                )
                removable(true)
                deviceName(device.displayName)
                activated(true)
                onItemClickListener(ItemClickListener(device, this@LocalDeviceController))
                // The row's remove action is reported through onItemLongClick.
                onRemoveClickListener(ItemLongClickListener(device, this@LocalDeviceController))
            })
        }
        // The button is added after every device, so with n devices it sits at position n and the
        // device rows keep positions 0 to n-1.
        add(AddButtonEpoxyModel_().apply {
            id("add")
            onClick { _, _, _, _ ->
                callback?.onAddClick()
            }
        })
    }

    internal class ItemClickListener(device: LocalDevice, private val controller: LocalDeviceController): OnModelClickListener<DeviceItemEpoxyModel_, DeviceItemEpoxyModel.ViewHolder>  {
        override fun onClick(
            model: DeviceItemEpoxyModel_?,
            parentView: DeviceItemEpoxyModel.ViewHolder?,
            clickedView: View?,
            position: Int
        ) {
            // The position is used as an index into list, which works because device rows come
            // first and follow list order. With no callback set, the tap is dropped.
            controller.callback?.onItemClick(position, controller.list[position])
        }
    }

    internal class ItemLongClickListener(device: LocalDevice, private val controller: LocalDeviceController): OnModelClickListener<DeviceItemEpoxyModel_, DeviceItemEpoxyModel.ViewHolder>  {
        override fun onClick(
            model: DeviceItemEpoxyModel_?,
            parentView: DeviceItemEpoxyModel.ViewHolder?,
            clickedView: View?,
            position: Int
        ) {
            controller.callback?.onItemLongClick(position, controller.list[position])
        }
    }
}
