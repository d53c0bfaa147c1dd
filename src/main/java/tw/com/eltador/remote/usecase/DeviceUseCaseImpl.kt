/*
 * Runs saved-device writes off the main thread, inside the scope built from the given context. It
 * also exposes the stored devices and a one-shot result for additions. addLocalDevice saves a new
 * record, reads it back by MAC address and publishes it on the main thread, while delete and
 * update only write and report nothing.
 */
package tw.com.eltador.remote.usecase

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.DataRepository2
import tw.com.eltador.remote.data.Event
import tw.com.eltador.remote.data.dto.LocalDevice
import kotlin.coroutines.CoroutineContext

class DeviceUseCaseImpl(
    private val dataRepository: DataRepository2,
    override val coroutineContext: CoroutineContext
): CoroutineScope {

    val devices = dataRepository.observeLocalDevices()

    private val updateResult = MutableLiveData<Event<LocalDevice>>()
    val updateResultLiveData: LiveData<Event<LocalDevice>>
        get() = updateResult

    fun addLocalDevice(displayName: String, deviceName: EltadorDevice.DeviceName, macAddress: String) {
        launch(Dispatchers.IO) {
            Logger.log("Save LocalDevice...." + macAddress)
            // The new record has a null id and the current time as its timestamp. Reading it back
            // by MAC address yields the stored record; if that lookup returns null, no result is
            // published.
            dataRepository.saveLocalDevice(LocalDevice(null, macAddress, displayName, deviceName.name, System.currentTimeMillis()))
            val device = dataRepository.findLocalDevice(macAddress)
            // A LiveData value must be set on the main thread, hence the switch before publishing.
            launch(Dispatchers.Main) {
                Logger.log("Navigate next page")
                if (device != null) {
                    updateResult.value = Event(device)
                }
            }
        }
    }

    fun deleteLocalDevice(device: LocalDevice) {
        launch(Dispatchers.IO) {
            Logger.log("deleting LocalDevice...." + device)
            dataRepository.removeLocalDevice(device)
        }
    }

    fun updateLocalDevice(device: LocalDevice) {
        launch(Dispatchers.IO) {
            Logger.log("updating LocalDevice...." + device)
            // Saving replaces the row with the device's id.
            dataRepository.saveLocalDevice(device)
        }
    }
}
