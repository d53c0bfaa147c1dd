/*
 * Implements DataRepository2 by forwarding each call either to the network-backed RemoteRepository
 * or to the on-device LocalRepository, both injected through the constructor. Preference reads and
 * writes, device records, language packs and voices go to the local side. App info and config come
 * only from the remote side. fetchVoiceList is the only method that uses both, falling back to
 * stored packs when the server gives nothing usable. The class keeps no state of its own beyond
 * the two repositories.
 */
package tw.com.eltador.remote.data

import androidx.lifecycle.LiveData
import org.json.JSONObject
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.local.LocalRepository
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.remote.RemoteRepository
import tw.com.eltador.remote.data.remote.dto.AppInfo

class DataRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository
): DataRepository2 {
    /**
     * Any Resource variant other than ApiResultError or Success is returned unchanged, so those
     * failures still reach the caller without a local fallback.
     */
    override suspend fun fetchVoiceList(): Resource<List<RemoteLanguagePack>> {
        // On an API error or an empty remote list, serve the locally stored packs instead
        return when (val response = remoteRepository.fetchVoiceList()) {
            is Resource.ApiResultError, is Resource.Success<List<RemoteLanguagePack>> -> {
                // ApiResultError and Success share one branch, so this check separates them; only
                // a Success has data to inspect.
                if (response is Resource.Success) {
                    if (response.data.isNullOrEmpty()) {
                        // The return exits fetchVoiceList directly, so a Success whose data is
                        // null or empty is replaced by a Success holding the local packs.
                        return Resource.Success(localRepository.fetchLocalLanguagePacks())
                    }
                    // A non-empty remote list is returned as the same Resource object, without
                    // merging it with the local packs.
                    return response
                }
                // Reached only for ApiResultError, which is turned into a Success, so the caller
                // sees no error at all.
                Resource.Success(localRepository.fetchLocalLanguagePacks())
            }
            else -> response
        }

    }

    /**
     * A null version asks for an empty device folder, which the server answers with an error.
     */
    override suspend fun fetchAppInfo(version: String?): Resource<AppInfo> {
        // orEmpty() means the remote call never receives null.
        return remoteRepository.fetchAppInfo(version.orEmpty())
    }

    override suspend fun fetchConfig(): Resource<JSONObject> {
        // The firmware-info result is passed through as is, with no local fallback, unlike
        // fetchVoiceList.
        return remoteRepository.fetchFwInfo()
    }

    /**
     * This and the other getters and savers below forward their arguments unchanged; any
     * defaulting or persistence happens in LocalRepository.
     */
    override fun getString(key: String, defaultValue: String?): String? {
        return localRepository.getString(key, defaultValue)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return localRepository.getBoolean(key, defaultValue)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return localRepository.getInt(key, defaultValue)
    }

    override fun getDeviceId(): String {
        return localRepository.getDeviceId()
    }

    /**
     * Null arguments are passed through as they are; this class does no validation.
     */
    override suspend fun saveDeviceInfo(id: String?, name: EltadorDevice.DeviceName?, info: String?) {
        localRepository.saveDeviceInfo(id, name, info)
    }

    override fun getDeviceName(): String {
        return localRepository.getDeviceName()
    }

    override fun getCurrentLanguage(): String {
        return localRepository.getCurrentLanguage()
    }

    override fun saveBoolean(key: String, value: Boolean) {
        localRepository.saveBoolean(key, value)
    }

    override fun getDefaultVoiceId(): Int {
        return localRepository.getDefaultVoiceId()
    }

    override fun saveString(key: String, value: String?) {
        localRepository.saveString(key, value)
    }

    override fun saveInt(key: String, value: Int) {
        localRepository.saveInt(key, value)
    }

    override fun isFirstLaunch(): Boolean {
        return localRepository.isFirstLaunch()
    }

    override fun getVolume(): Int {
        return localRepository.getVolume()
    }

    override suspend fun saveLocalDevice(device: LocalDevice?) {
        localRepository.saveLocalDevice(device)
    }

    override suspend fun removeLocalDevice(device: LocalDevice?) {
        localRepository.removeLocalDevice(device)
    }

    override suspend fun findLocalDevice(id: String?): LocalDevice? {
        return localRepository.findLocalDevice(id)
    }

    /**
     * The LiveData comes straight from the local store, so observers see changes made through
     * saveLocalDevice and removeLocalDevice.
     */
    override fun observeLocalDevices(): LiveData<List<LocalDevice>> {
        return localRepository.observeLocalDevices()
    }

    override fun getLanguagePacks(): List<LanguagePackage> {
        return localRepository.getLanguagePacks()
    }

    override fun saveLanguagePacks(value: List<LanguagePackage>) {
        localRepository.saveLanguagePacks(value)
    }

    override suspend fun saveVoiceList(voices: List<Voice>?) {
        localRepository.saveVoiceList(voices)
    }
}
