/*
 * Exposes settings state to the screen by combining two stores: keys in the SavedStateHandle,
 * which survive process recreation, and values and LiveData streams owned by the settings use
 * case. Setters for volume, device language and last firmware version write through to the use
 * case under fixed keys. The load methods only start fetches, whose results must be observed on
 * the exposed streams. Update-prompt checks are passed unchanged to the use case.
 */
package tw.com.eltador.remote.views.options

import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import org.json.JSONObject
import tw.com.eltador.remote.core.BaseViewModel
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.remote.dto.AppInfo
import tw.com.eltador.remote.usecase.SettingsUseCaseImpl

class SettingsViewModel(private val usecase: SettingsUseCaseImpl, private val savedStateHandle: SavedStateHandle) : BaseViewModel() {

    /**
     * Falls back to UNKNOW when nothing has been stored, so readers never get null.
     */
    var currentDeviceName: EltadorDevice.DeviceName
        set(value) {
            savedStateHandle.set("currentDeviceName", value)
        }
        get() = savedStateHandle.get<EltadorDevice.DeviceName>("currentDeviceName") ?: EltadorDevice.DeviceName.UNKNOW

    var currentLocalDevice: LocalDevice?
        get() = savedStateHandle.get<LocalDevice>("currentLocalDevice")
        set(value) {
            // Setting this also re-derives currentDeviceName from the device model; a null device
            // passes a null model to valueOfByName.
            savedStateHandle.set("currentLocalDevice", value)
            currentDeviceName = EltadorDevice.DeviceName.valueOfByName(value?.model)
        }

    var volume: Int
        get() = usecase.volume
        set(value) {
            // The getter reads usecase.volume rather than this key directly.
            usecase.putInt("Volume", value)
        }

    var deviceLanguage: Int
        get() = usecase.deviceLanguage
        set(value) {
            usecase.putInt("DeviceCurrentLanguage", value)
        }

    var lastFwVersion: String
        get() = usecase.deviceName ?: ""
        set(version) {
            usecase.putString("LastFwVersion", version)
        }

    // The robot's firmware version as the remote screen saved it under "LastFwVersion".
    val fwVersion: String
        get() = usecase.deviceVersion ?: ""

    /**
     * Stored under "forceUpdate", not the property name; reads as false until set.
     */
    var isForceUpdate: Boolean
        get() = savedStateHandle.get<Boolean>("forceUpdate") ?: false
        set(value) {
            savedStateHandle.set("forceUpdate", value)
        }

    var isUpdateMode: Boolean
        get() = savedStateHandle.get<Boolean>("isUpdateMode") ?: false
        set(value) {
            savedStateHandle.set("isUpdateMode", value)
        }

    /**
     * These are the use case's own stream references, so observers here see whatever the use case
     * posts to them.
     */
    val fwInfo: LiveData<Resource<JSONObject>?> = usecase.fwInfo
    val remoteLanguagePacks: LiveData<Resource<List<RemoteLanguagePack>>?> = usecase.remoteLangPacks
    val appInfo: LiveData<Resource<AppInfo>?> = usecase.appInfo
    val localDevice: LiveData<LocalDevice?> = usecase.localDevice

    val languagePackages: List<LanguagePackage>
        get() = usecase.languagePackages

    val macAddress: String?
        get() = usecase.deviceMac

    fun saveVoiceList(value: List<Voice>) {
        savedStateHandle.set("voiceList", value)
    }

    fun updateAppInfo(info: AppInfo?) {
        usecase.setAppInfo(info)
    }

    fun updateLocalDevice(device: LocalDevice?) {
        usecase.setLocalDevice(device)
    }

    // Tags each voice with the current device's MAC address before storing the list
    fun applyMacAddressToVoices(voiceList: List<Voice>) {
        for (voice in voiceList) {
            // The MAC is read from localDevice's current value on each pass; with no device loaded
            // every voice gets an empty string. The Voice objects are changed in place, so the
            // caller's list changes too.
            voice.macAddress = localDevice.value?.macAddress ?: ""
        }

        // The tagged list is kept in saved state and then handed to the use case.
        saveVoiceList(voiceList)
        usecase.updateVoiceList(voiceList)
    }

    fun loadAppInfo() {
        usecase.fetchAppInfo()
    }

    fun loadFwInfo() {
        usecase.fetchFwInfo()
    }

    fun loadRemoteLanguagePacks() {
        usecase.fetchRemoteLangPackList()
    }

    /**
     * maxPrompts and increment pass straight through; the prompting rules live in
     * shouldPromptAppUpdate.
     */
    fun checkUpdateAvailable(macAddress: String, currentVersion: String, maxPrompts: Int, increment: Boolean): Boolean {
        return usecase.shouldPromptAppUpdate(macAddress, currentVersion, maxPrompts, increment)
    }

    fun checkUpdateRequired(macAddress: String, currentFwVersion: String, maxPrompts: Int, increment: Boolean): Boolean {
        return usecase.shouldPromptFwUpdate(macAddress, currentFwVersion, maxPrompts, increment)
    }

    /**
     * Only forwards to saveLanguagePackages, which hands the list to the use case.
     */
    fun updateLanguagePackages(languagePackageList: List<LanguagePackage>) {
        saveLanguagePackages(languagePackageList)
    }

    fun saveLanguagePackages(value: List<LanguagePackage>) {
        usecase.setLanguagePackages(value)
    }
}
