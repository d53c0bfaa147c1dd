package tw.com.eltador.remote.data.local

import android.content.Context
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tw.com.eltador.remote.core.EltadorDevice
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.room.AppDatabase

/**
 * The phone's own data: settings in the preferences file "default" (shared with LocalizeManager)
 * and the saved robots and voices in Room.
 */
class LocalRepository(context: Context, database: AppDatabase) {
    private val prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE)
    private val deviceDao = database.appInfoDao
    private val voiceDao = database.languagePackDao
    private val gson = Gson()

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    /**
     * apply() writes to disk in the background, and reads on these prefs see the new value at
     * once.
     */
    fun saveString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun saveBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun saveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    /**
     * An unsaved id reads as "", never null.
     */
    fun getDeviceId(): String = prefs.getString(KEY_DEVICE_ID, "") ?: ""

    /** The robot's name as the remote screen saves it under "LastDeviceName". */
    fun getDeviceName(): String = prefs.getString(KEY_DEVICE_NAME, "") ?: ""

    /**
     * A null argument removes its key, since putString with null clears it. The name is saved as
     * defaultName.
     */
    fun saveDeviceInfo(id: String?, name: EltadorDevice.DeviceName?, info: String?) {
        prefs.edit().putString(KEY_DEVICE_ID, id).putString(KEY_DEVICE_NAME, name?.defaultName)
            .putString(KEY_DEVICE_INFO, info).apply()
    }

    /** The UI language key LocalizeManager saves, "" until the user has chosen one. */
    fun getCurrentLanguage(): String = prefs.getString(KEY_CURRENT_LANGUAGE, "") ?: ""

    /**
     * True until a UI language is saved; removing that key makes it true again.
     */
    fun isFirstLaunch(): Boolean = getCurrentLanguage().isEmpty()

    fun getDefaultVoiceId(): Int = prefs.getInt(KEY_DEFAULT_VOICE_ID, 0)

    fun getVolume(): Int = prefs.getInt(KEY_VOLUME, 0)

    /** Saving a device with the id of a saved one replaces it. */
    suspend fun saveLocalDevice(device: LocalDevice?) {
        // A null device is ignored. The DAO runs on Dispatchers.IO because Room refuses queries on
        // the main thread.
        if (device != null) withContext(Dispatchers.IO) { deviceDao.insert(device) }
    }

    suspend fun removeLocalDevice(device: LocalDevice?) {
        if (device != null) withContext(Dispatchers.IO) { deviceDao.delete(device) }
    }

    /** The saved device with this MAC address. */
    suspend fun findLocalDevice(id: String?): LocalDevice? {
        // A null id finds nothing, without running a query.
        return if (id == null) null else withContext(Dispatchers.IO) { deviceDao.findByMac(id) }
    }

    /**
     * Not wrapped in withContext, because Room's LiveData runs its query off the main thread
     * itself.
     */
    fun observeLocalDevices(): LiveData<List<LocalDevice>> = deviceDao.observeAll()

    fun getLanguagePacks(): List<LanguagePackage> {
        // Nothing saved reads as an empty list.
        val json = prefs.getString(KEY_LANGUAGE_PACKS, null) ?: return emptyList()
        // The TypeToken keeps the element type, so Gson builds LanguagePackage objects instead of
        // maps.
        return gson.fromJson(json, object : TypeToken<List<LanguagePackage>>() {}.type)
    }

    fun saveLanguagePacks(value: List<LanguagePackage>) = saveString(KEY_LANGUAGE_PACKS, gson.toJson(value))

    suspend fun saveVoiceList(voices: List<Voice>?) {
        if (voices != null) withContext(Dispatchers.IO) { voiceDao.insertAll(voices) }
    }

    /** No pack list is kept on the phone, so there is nothing to offer without the server. */
    fun fetchLocalLanguagePacks(): List<RemoteLanguagePack> = emptyList()

    companion object {
        private const val KEY_DEVICE_ID = "DeviceId"
        private const val KEY_DEVICE_NAME = "LastDeviceName"
        private const val KEY_DEVICE_INFO = "DeviceInfo"
        private const val KEY_CURRENT_LANGUAGE = "CurrentLanguage"
        private const val KEY_DEFAULT_VOICE_ID = "DefaultVoiceId"
        private const val KEY_VOLUME = "Volume"
        private const val KEY_LANGUAGE_PACKS = "LanguagePacks"
    }
}
