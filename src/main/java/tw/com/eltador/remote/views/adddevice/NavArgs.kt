/*
 * Moves the chosen robot model, and later its MAC address, between the add-device screens. Each
 * args class writes its fields into a Bundle under fixed keys, and fromBundle reads them back
 * under the same keys. The directions objects pair an action id with such a Bundle. If deviceName
 * or macAddress is missing, fromBundle throws.
 */
package tw.com.eltador.remote.views.adddevice

import android.os.Bundle
import androidx.navigation.NavDirections
import tw.com.eltador.remote.R
import tw.com.eltador.remote.core.EltadorDevice

// The navigation arguments and directions of the add-device graph (res/xml/nav_add_device.xml),
// written as Navigation's Safe Args plugin would make them.

data class PairedDeviceFragmentArgs(val deviceName: EltadorDevice.DeviceName) {
    fun toBundle() = Bundle().apply { putSerializable("deviceName", deviceName) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = PairedDeviceFragmentArgs(bundle.getSerializable("deviceName") as EltadorDevice.DeviceName)
    }
}

data class RenameDeviceArgs(val deviceName: EltadorDevice.DeviceName, val macAddress: String) {
    fun toBundle() = Bundle().apply {
        putSerializable("deviceName", deviceName)
        putString("macAddress", macAddress)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            RenameDeviceArgs(bundle.getSerializable("deviceName") as EltadorDevice.DeviceName, bundle.getString("macAddress")!!)
    }
}

/**
 * This holder is shared by both directions objects. It returns only the action id and the prepared
 * Bundle.
 */
private data class ArgsDirections(private val id: Int, private val args: Bundle) : NavDirections {
    override fun getActionId() = id
    override fun getArguments() = args
}

object PairedDeviceFragmentDirections {
    /**
     * The Bundle comes from RenameDeviceArgs.toBundle, so the rename screen reads it back with
     * RenameDeviceArgs.fromBundle under the same keys.
     */
    fun actionPairedDeviceFragmentToRenameDeviceFragment(deviceName: EltadorDevice.DeviceName, macAddress: String): NavDirections =
        ArgsDirections(R.id.action_pairedDeviceFragment_to_renameDeviceFragment, RenameDeviceArgs(deviceName, macAddress).toBundle())
}

/** The pairing screen for the chosen model. */
object DeviceNavActionMapper {
    /**
     * Every model goes through the same action. The model travels as the deviceName argument,
     * which PairedDeviceFragmentArgs.fromBundle reads back.
     */
    fun actionForDevice(deviceName: EltadorDevice.DeviceName): NavDirections =
        ArgsDirections(R.id.action_chooseFragment_to_pairedDeviceFragment, PairedDeviceFragmentArgs(deviceName).toBundle())
}
