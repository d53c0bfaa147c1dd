/*
 * Holds the Bluetooth remote screen's state as LiveData: scanned devices, connection status,
 * device name, firmware and voice versions, language and a permission-denied flag. Each backing
 * MutableLiveData is created lazily on first access, and some are seeded from SettingsUseCaseImpl.
 * Most are exposed as read-only LiveData. Setters for the name, the versions and the denied flag
 * also persist the value through usecase, while the firmware-alert and update-mode flags are kept
 * in SavedStateHandle instead.
 */
package tw.com.eltador.remote.views.remote

import android.bluetooth.BluetoothDevice
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle

import com.eltador.remote.cloudlang.LocalizeManager

import tw.com.eltador.remote.core.BaseViewModel
import tw.com.eltador.remote.usecase.SettingsUseCaseImpl

class RemoteViewModel(private val usecase: SettingsUseCaseImpl, private val savedStateHandle: SavedStateHandle) : BaseViewModel() {

    /**
     * Connection states, each carrying a text code; CONNECTED uses a different code from the other
     * four.
     */
    enum class Status(statusTextCode: String) {
        UNDISCONNECT("A100T13"),
        DISCONNECTED("A100T13"),
        CONNECTING("A100T13"),
        SCANNING("A100T13"),
        CONNECTED("A100T12"),
    }

    /**
     * Starts with an empty list, so addDevice normally finds a list to append to.
     */
    private val deviceListLiveData: MutableLiveData<MutableList<BluetoothDevice>> by lazy {
        MutableLiveData<MutableList<BluetoothDevice>>().apply { setValue(mutableListOf()) }
    }
    private val mutableDeviceList: MutableLiveData<MutableList<BluetoothDevice>> get() = deviceListLiveData

    private val currentDeviceNameLiveData: MutableLiveData<String> by lazy {
        // Seeded from usecase.deviceName when first read or set, not when the view model is
        // constructed.
        MutableLiveData<String>().apply { setValue(usecase.deviceName) }
    }
    private val mutableCurrentDeviceName: MutableLiveData<String> get() = currentDeviceNameLiveData

    private val currentDeviceRawDataLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply { setValue("") }
    }
    private val mutableRawData: MutableLiveData<String> get() = currentDeviceRawDataLiveData

    private val firmwareVersionLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply { setValue(usecase.deviceVersion) }
    }
    private val mutableFirmwareVersion: MutableLiveData<String> get() = firmwareVersionLiveData

    private val voiceVersionLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply { setValue(usecase.deviceVersion) }
    }
    private val mutableVoiceVersion: MutableLiveData<String> get() = voiceVersionLiveData

    private val languageLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>().apply { setValue("zh_TW") }
    }
    private val mutableLanguage: MutableLiveData<String> get() = languageLiveData

    private val permissionDenyEverLiveData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { setValue(usecase.permissionDenyEver) }
    }
    private val mutablePermissionDenyEver: MutableLiveData<Boolean> get() = permissionDenyEverLiveData

    private val statusLiveData: MutableLiveData<Status> by lazy {
        MutableLiveData<Status>().apply { setValue(Status.UNDISCONNECT) }
    }
    private val mutableStatus: MutableLiveData<Status> get() = statusLiveData


    /**
     * Assigned once at construction, so this reads the lazy list immediately; the other public
     * properties below are getters and defer creation until their first read.
     */
    val deviceList: LiveData<MutableList<BluetoothDevice>> = mutableDeviceList
    val currentDeviceName: LiveData<String> get() = mutableCurrentDeviceName
    val firmwareVersion: LiveData<String> get() = mutableFirmwareVersion
    val language: LiveData<String> get() = mutableLanguage
    val permissionDenyEver: LiveData<Boolean> get() = mutablePermissionDenyEver
    val status: LiveData<Status> get() = mutableStatus

    /**
     * Read from SavedStateHandle, so it survives process recreation; an absent key yields false,
     * and the key must match the one in setFwUpdateAlerted.
     */
    val isFwUpdateAlerted: Boolean get() = savedStateHandle.get<Boolean>("fwUpdateAlerted") ?: false

    val isUpdateMode: Boolean get() = savedStateHandle.get<Boolean>("isUpdateMode") ?: false

    /**
     * setValue requires the main thread, and the other setValue-based setters here share this
     * rule.
     */
    fun setStatus(status: Status) {
        mutableStatus.setValue(status)
    }

    fun setFwUpdateAlerted(alerted: Boolean) {
        savedStateHandle.set("fwUpdateAlerted", alerted)
    }

    fun setUpdateMode(updateMode: Boolean) {
        savedStateHandle.set("isUpdateMode", updateMode)
    }

    fun addDevice(device: BluetoothDevice) {
        // Uses the current list, or a fresh one if the value is null; the list is mutated in place
        // and then posted.
        var devices = deviceList.value ?: mutableListOf()

        // Devices are deduplicated by address: a device whose address is already listed changes
        // nothing and posts nothing.
        if (devices.find { it.address == device.address} == null) {
            devices.add(device)
            mutableDeviceList.postValue(devices)
        }
    }

    fun setCurrentDeviceName(deviceName: String) {
        mutableCurrentDeviceName.setValue(deviceName)
        usecase.putString("LastDeviceName", deviceName)
    }

    fun setCurrentRawData(rawData: String) {
        mutableRawData.setValue(rawData)
    }

    fun setFirmwareVersion(version: String) {
        mutableFirmwareVersion.setValue(version)
        usecase.putString("LastFwVersion", version)
    }

    fun setVoiceVersion(voiceVersion: String) {
        mutableVoiceVersion.setValue(voiceVersion)
        usecase.putString("LastVoiceVersion", voiceVersion)
    }

    fun clearDeviceList() {
        // Posts a new empty list rather than clearing the current one, so the change is delivered
        // asynchronously on the main thread.
        mutableDeviceList.postValue(mutableListOf())
    }

    fun denyPermissionEver() {
        mutablePermissionDenyEver.setValue(true)
        usecase.putBoolean("PermissionDenyEver", true)
    }

    fun resetPermissionDenyEver() {
        // Unlike denyPermissionEver, this writes nothing through usecase, so only this LiveData
        // sees the reset.
        mutablePermissionDenyEver.postValue(false)
    }

    fun updateLanguage(context: Context?) {
        // A null context leaves the language unchanged; otherwise the value comes from
        // LocalizeManager, not from the context.
        if (context != null) {
            mutableLanguage.setValue(LocalizeManager.getCurrentLangKey())
        }
    }

    /** The name EltadorOptionsActivity calls [updateLanguage] by. */
    fun attach(context: Context?) = updateLanguage(context)
}
