/*
 * Passes add, remove and update requests for locally stored devices to the use case, and exposes
 * the use case's device list and update-result streams as read-only LiveData.
 */
package tw.com.eltador.remote.views.adddevice

import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import tw.com.eltador.remote.core.BaseViewModel
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.Event
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.usecase.DeviceUseCaseImpl

class DeviceViewModel(
    private val usecase: DeviceUseCaseImpl,
    savedStateHandle: SavedStateHandle
): BaseViewModel() {

    /**
     * Both streams are read once at construction, so every getter call returns the same LiveData
     * instance the use case held then.
     */
    private val devices: LiveData<List<LocalDevice>> = usecase.devices
    private val deviceResult: LiveData<Event<LocalDevice>> = usecase.updateResultLiveData

    fun addDevice(displayName: String, deviceName: EltadorDevice.DeviceName, macAddress: String) {
        usecase.addLocalDevice(displayName, deviceName, macAddress)
    }

    fun removeDevice(device: LocalDevice) {
        usecase.deleteLocalDevice(device)
    }

    fun getDevices(): LiveData<List<LocalDevice>> {
        return devices
    }

    fun getDeviceResult(): LiveData<Event<LocalDevice>> {
        return deviceResult
    }

    fun updateDevice(localDevice: LocalDevice) {
        usecase.updateLocalDevice(localDevice)
    }

}
