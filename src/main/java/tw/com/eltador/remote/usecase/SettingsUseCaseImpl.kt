/*
 * Wraps a DataRepository2 for settings. Getters read stored device, volume and language values on
 * each access, and the put methods write single key/value pairs back. Fetches for app info,
 * firmware config and remote language packs run as coroutines in this scope. Each one posts a
 * Resource into a private MutableLiveData that is exposed read-only. fetchAppInfo needs a
 * LocalDevice from setLocalDevice first. Two counters keep a JSON record per MAC and version to
 * limit update prompts.
 */
package tw.com.eltador.remote.usecase

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import tw.com.eltador.remote.Logger
import tw.com.eltador.remote.data.DataRepository2
import tw.com.eltador.remote.data.Resource
import tw.com.eltador.remote.data.dto.LanguagePackage
import tw.com.eltador.remote.data.dto.LocalDevice
import tw.com.eltador.remote.data.dto.RemoteLanguagePack
import tw.com.eltador.remote.data.dto.Voice
import tw.com.eltador.remote.data.remote.dto.AppInfo
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Launched work runs in the given coroutineContext, so the owner of that context controls when it
 * is cancelled.
 */
class SettingsUseCaseImpl(private val repository: DataRepository2, override val coroutineContext: CoroutineContext) : CoroutineScope {

  val deviceName: String? get() = repository.getDeviceName()
  val deviceMac: String? get() = repository.getDeviceId()
  val deviceVersion: String? get() = repository.getString("LastFwVersion", "")
  val permissionDenyEver: Boolean get() = repository.getBoolean("PermissionDenyEver", false)
  val volume: Int get() = repository.getVolume()
  val languagePackages: List<LanguagePackage> get() = repository.getLanguagePacks()
  val deviceLanguage: Int get() = repository.getInt("DeviceCurrentLanguage", 0)

  fun setLanguagePackages(value: List<LanguagePackage>) {
    repository.saveLanguagePacks(value)
  }

  private val appInfoData = MutableLiveData<Resource<AppInfo>?>()
  val appInfo: LiveData<Resource<AppInfo>?> = appInfoData
  private val fwInfoData = MutableLiveData<Resource<JSONObject>?>()
  val fwInfo: LiveData<Resource<JSONObject>?> = fwInfoData
  private val remoteLangPacksData = MutableLiveData<Resource<List<RemoteLanguagePack>>?>()
  val remoteLangPacks: LiveData<Resource<List<RemoteLanguagePack>>?> = remoteLangPacksData

  private val voiceListData = MutableLiveData<Resource<List<Voice>>?>()
  
  private val localDeviceData = MutableLiveData<LocalDevice?>()
  val localDevice: LiveData<LocalDevice?> = localDeviceData

  /**
   * The value is posted, so localDevice.value changes only after the main thread handles the post.
   */
  fun setLocalDevice(device: LocalDevice?) {
    Logger.d("updateLocalDevice")
    localDeviceData.postValue(device)
  }

  /**
   * Saves on the IO dispatcher and returns before the write completes.
   */
  fun updateVoiceList(voiceList: List<Voice>) {
    this.launch(Dispatchers.IO) {
      repository.saveVoiceList(voiceList)
    }
  }

  fun fetchAppInfo() {
    // Does nothing while no device is set, including one posted just before that the main thread
    // has not yet applied.
    localDevice.value?.let { device ->
      appInfoData.postValue(Resource.Loading())
      this.launch(Dispatchers.Default) {
        // The model is uppercased with the default locale before the lookup.
        appInfoData.postValue(repository.fetchAppInfo(device.model!!.uppercase(Locale.getDefault())))
      }
    }
  }

  fun fetchFwInfo() {
    // Loading is set (on the main thread, the caller's) before the launch, so observers see it
    // before any result from this request; a posted one could be replaced by a fast result.
    fwInfoData.value = Resource.Loading()
    this.launch(Dispatchers.Default) {
      fwInfoData.postValue(repository.fetchConfig())
    }
  }

  fun fetchRemoteLangPackList() {
    remoteLangPacksData.postValue(Resource.Loading())
    this.launch(Dispatchers.Default) {
      // The repository's voice list fetch supplies the remote pack list.
      remoteLangPacksData.postValue(repository.fetchVoiceList())
    }
  }

  // The prompt count per device is stored as JSON and reset whenever the version changes
  fun shouldPromptAppUpdate(macAddress: String, currentVersion: String, maxPrompts: Int, increment: Boolean): Boolean {
    // The MAC is part of the key, so each device keeps its own count.
    val key = "app_update_count_$macAddress"
    val defaultJson = "{\"count\": 0, \"version\": \"$currentVersion\"}"
    // A stored value that cannot be parsed falls back to count 0 for the current version.
    val prevCount: JSONObject = try {
      JSONObject(repository.getString(key, defaultJson))
    } catch (e: Exception) {
      JSONObject(defaultJson)
    }
    var shouldPrompt = true
    // With maxPrompts 3 and stored {count 3, version "1.2"}, current "1.2" returns false. Current
    // "1.3" resets the count to 0 and returns true.
    if (prevCount.optString("version") == currentVersion) {
      val count = prevCount.optInt("count", 0)
      if (count >= maxPrompts) shouldPrompt = false
    } else {
      prevCount.put("version", currentVersion)
      prevCount.put("count", 0)
    }
    // The count goes up after the decision is made, so the result reflects calls made before this
    // one.
    if (increment) {
      val count = prevCount.optInt("count", 0)
      prevCount.put("count", count + 1)
    }
    // Saved even without increment, so a version change still resets the stored count.
    repository.saveString(key, prevCount.toString())
    return shouldPrompt
  }
  
  /**
   * Applies the same rules as shouldPromptAppUpdate, using its own key prefix so firmware and app
   * counts stay separate.
   */
  fun shouldPromptFwUpdate(macAddress: String, currentFwVersion: String, maxPrompts: Int, increment: Boolean): Boolean {
    val key = "fw_update_count_$macAddress"
    val defaultJson = "{\"count\": 0, \"version\": \"$currentFwVersion\"}"
    val prevCount: JSONObject = try {
      JSONObject(repository.getString(key, defaultJson))
    } catch (e: Exception) {
      JSONObject(defaultJson)
    }
    var shouldPrompt = true
    if (prevCount.optString("version") == currentFwVersion) {
      val count = prevCount.optInt("count", 0)
      if (count >= maxPrompts) shouldPrompt = false
    } else {
      prevCount.put("version", currentFwVersion)
      prevCount.put("count", 0)
    }
    if (increment) {
      val count = prevCount.optInt("count", 0)
      prevCount.put("count", count + 1)
    }
    repository.saveString(key, prevCount.toString())
    return shouldPrompt
  }

  fun putBoolean(key: String, value: Boolean) {
    repository.saveBoolean(key, value)
  }

  fun putInt(key: String, value: Int) {
    repository.saveInt(key, value)
  }

  fun putString(key: String, value: String) {
    repository.saveString(key, value)
  }

  /**
   * A null info clears the value to null rather than posting an error resource.
   */
  fun setAppInfo(info: AppInfo?) {
    if (info != null) appInfoData.postValue(Resource.Success(info))
    else appInfoData.postValue(null)
  }
}
