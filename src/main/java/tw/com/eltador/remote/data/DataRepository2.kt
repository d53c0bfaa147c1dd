/*
 * Declares one contract over the server and the phone's storage. The network fetches are suspend
 * functions whose answers come wrapped in Resource, so callers branch on its subclass instead of
 * reading raw responses. The saved-robot and voice calls suspend too, while the settings getters
 * and savers are plain calls with the same signatures as LocalRepository's.
 */
package tw.com.eltador.remote.data

import androidx.lifecycle.LiveData
import org.json.JSONObject
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.remote.dto.AppInfo

/** The app's data: the server's documents, the saved robots and voices, and the settings. */
interface DataRepository2 {
    suspend fun fetchVoiceList(): Resource<List<RemoteLanguagePack>>
    suspend fun fetchAppInfo(version: String?): Resource<AppInfo>
    suspend fun fetchConfig(): Resource<JSONObject>
    fun getString(key: String, defaultValue: String?): String?
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getDeviceId(): String
    suspend fun saveDeviceInfo(id: String?, name: EltadorDevice.DeviceName?, info: String?)
    fun getDeviceName(): String
    fun getCurrentLanguage(): String
    fun saveBoolean(key: String, value: Boolean)
    fun getDefaultVoiceId(): Int
    fun saveString(key: String, value: String?)
    fun saveInt(key: String, value: Int)
    fun isFirstLaunch(): Boolean
    fun getVolume(): Int
    /**
     * These take a nullable device or id; LocalRepository's methods of the same names do nothing,
     * or answer null, when given null.
     */
    suspend fun saveLocalDevice(device: LocalDevice?)
    suspend fun removeLocalDevice(device: LocalDevice?)
    suspend fun findLocalDevice(id: String?): LocalDevice?
    fun observeLocalDevices(): LiveData<List<LocalDevice>>
    fun getLanguagePacks(): List<LanguagePackage>
    fun saveLanguagePacks(value: List<LanguagePackage>)
    suspend fun saveVoiceList(voices: List<Voice>?)
}
