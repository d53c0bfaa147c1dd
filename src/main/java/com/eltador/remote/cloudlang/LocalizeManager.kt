/*
 * Loads a JSON language file, picks a language key, and serves translated words from that
 * language's object. The file is copied from the app's assets into the files directory when it is
 * missing. init must run first, because it sets the context and preferences that every other
 * method reads. It then loads the file and selects a language from the saved preference or the
 * system locale. switchLanguage updates the key, the matching Language entry, the word table,
 * optionally the saved preference, and the LiveData. checkForUpdate downloads a new file in the
 * background and replaces the local copy only when the downloaded version is higher.
 */
package com.eltador.remote.cloudlang

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener2
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Only the application context is stored, taken in init.
 */
@SuppressLint("StaticFieldLeak")
object LocalizeManager {
    /**
     * Null until init runs; every prefs call then does nothing and returns the defaults.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: android.content.Context? = null

    private val tag = "CloudLang"

    private var autoFollowSystem = false
    private var persistSelection = false

    /** Raised while a screen applies a language switch, so a configuration change does not switch again. */
    private var languageSwitching = false

    private var languageCount: Int = 0
    /**
     * The top level holds "Version", "LanguageCount", the "LanguageName_i"/"LanguageExt_i" pairs,
     * and one word object per language key.
     */
    private var loadedFile: JSONObject = JSONObject()

    /**
     * This stays an empty object when the selected key has no entry, so getWord returns its
     * defaults.
     */
    private var currentWords: JSONObject = JSONObject()

    // 選取語言的 key/word對應, 例如: ko_kr
    private var currentLangKey: String? = null
    var currentLanguage: Language? = null // loadedFile 中選取的語言物件
        private set


    // 所有語言
    private val languages: MutableList<Language> = mutableListOf()

    val version: String
        get() {
            return _version
        }

    private var _version: String = ""

    /**
     * Created before init, when currentLangKey is still null, so the first posted value is null.
     */
    val currentLangLiveData: MutableLiveData<String> = MutableLiveData<String>().apply {
        postValue(currentLangKey)
    }
    /**
     * Computed once on first access, so later language switches do not change it.
     */
    private val isRTL: Boolean by lazy {
        val isAr = "ar_ar" == (currentLangKey ?: "")
        return@lazy isAr
    }

    data class Language(val key: String, val name: String)

    /**
     * The order matters: the asset must be copied before loading, and loading must finish before
     * the key is chosen so detectSystemLangKey can check loadedFile. An empty saved value selects
     * the system key without saving it, so the next start detects it again.
     */
    fun init(context: android.content.Context) {
        appContext = context.applicationContext
        prefs = appContext?.getSharedPreferences("default", Context.MODE_PRIVATE)
        if (!contentFile().exists()) {
            copyAssetToFile()
        }
        loadLocalizeFile()
        var localeSetting = ""
        try {
            localeSetting = prefs?.getString("CurrentLanguage", "") ?: ""
        } catch (ex: Exception) {
            // Thrown when the stored value is not a string; it is reset to empty, so the system
            // language is used.
            if (ex is ClassCastException) {
                prefs?.edit()?.putString("CurrentLanguage", "")?.commit()
            }
        }
        if (localeSetting.isEmpty()) {
            switchLanguage(detectSystemLangKey(), true)
        } else {
            switchLanguage(localeSetting)
        }
    }

    /**
     * Returns the same list instance, and loadLocalizeFile clears and refills that list, so it
     * reflects reloads.
     */
    val allLangs: List<Language> by lazy {
        languages
    }

    fun hasSavedLanguage(): Boolean {
        val localeSetting = prefs?.getString("CurrentLanguage", "") ?: ""
        return localeSetting.isNotEmpty()
    }

    /**
     * Prefers the active key if the file has its object, and otherwise the saved key if the file
     * has it. In the saved case, only the key and LiveData change; currentWords and
     * currentLanguage stay as they were. It returns "" when neither key is usable.
     */
    fun restoreSavedLangKey(): String {
        val activeKey = currentLangKey
        if (!activeKey.isNullOrEmpty() && loadedFile.optJSONObject(activeKey) != null) {
            return activeKey
        }
        val saved = prefs?.getString("CurrentLanguage", "") ?: ""
        if (saved.isEmpty() || loadedFile.optJSONObject(saved) == null) {
            return ""
        }
        setCurrentLangKey(saved)
        return saved
    }

    fun setFollowSystemLocale(enabled: Boolean) {
        autoFollowSystem = enabled
    }

    fun setPersistSelection(keep: Boolean) {
        persistSelection = keep
    }

    fun getCurrentLangKey(): String? = currentLangKey

    fun setCurrentLangKey(value: String?) {
        currentLangKey = value
        Log.d(tag, "onCurrentLangkeyChanged : $currentLangKey")
        currentLangLiveData.postValue(currentLangKey)
    }

    /**
     * Ignored unless follow-system is on and no switch is under way; the system key is written to
     * prefs only when persistSelection is true.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        if (!autoFollowSystem || languageSwitching) {
            return
        }
        val systemKey = detectSystemLangKey()
        switchLanguage(systemKey, !persistSelection)
    }

    /**
     * block runs on a GlobalScope coroutine, not necessarily the main thread. The flow is never
     * closed, so the collector keeps waiting after the result.
     */
    fun checkForUpdate(block: (Boolean) -> Unit) {
        GlobalScope.launch {
            checkForUpdateInternal().collect { hasUpdated ->
                Log.d(tag, "collect ${hasUpdated}")
                block(hasUpdated)
            }
        }
    }

    private class DownloadCallback(private val channel: ProducerScope<Boolean>) :
        DownloadListener2() {

        /**
         * Only the first two dot-separated parts are compared. For example, a current "2.3"
         * against a new "2.4" has equal majors and 4 > 3, so the file is replaced; "3.0" against
         * "2.9" wins on the major alone. A version without a dot or with a non-numeric part throws
         * and sends false. true only means the download parsed, not that the file changed.
         */
        override fun taskEnd(task: DownloadTask, cause: EndCause, e: Exception?) {
            if ((cause == EndCause.COMPLETED) && (task.file != null)) {
                Log.d(tag, "Download COMPLETED ${task.file}")
                try {
                    val newLangFileText = task.file?.run(TextFiles::readText) ?: "{}"
                    val newLangFile = JSONObject(newLangFileText)
                    val currentVersionText = loadedFile.optString("Version")
                    val cParts = currentVersionText.split(".")
                    val nParts = newLangFile.optString("Version").split(".")
                    // 下載檔的主/次版號較新時才覆蓋本地檔
                    if (nParts[0].toInt() > cParts[0].toInt()) {
                        task.file?.copyTo(contentFile(), true)
                        loadLocalizeFile()
                    } else if (nParts[0].toInt() == cParts[0].toInt() && nParts[1].toInt() > cParts[1].toInt()) {
                        task.file?.copyTo(contentFile(), true)
                        loadLocalizeFile()
                    }
                    channel.offer(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    channel.offer(false)
                }
            } else {
                Log.d(tag, "Download failed ${task.file}")
                channel.offer(false)
            }
        }

        override fun taskStart(task: DownloadTask) {
        }
    }

    /**
     * The download is saved as a .tmp file in filesDir; without a context nothing is enqueued and
     * the flow never emits.
     */
    private fun checkForUpdateInternal(): Flow<Boolean> = callbackFlow {
        val ctx = appContext
        val files = ctx?.filesDir
        files?.let { dir ->
            DownloadTask.Builder("https://content.example/app_document/window_content.txt", dir)
                .setFilename("EltadorWindowContent.txt.tmp")
                .setMinIntervalMillisCallbackProcess(30)
                .setPreAllocateLength(false)
                .build()
                .enqueue(DownloadCallback(this))
        }
        awaitClose { }
    }

    /**
     * Does nothing when the context or the asset is unavailable.
     */
    private fun copyAssetToFile() {
        val ctx = appContext
        val assets = ctx?.assets
        assets?.open("EltadorWindowContent.txt")?.let { inputStream ->
            TextFiles.copyToFile(inputStream, contentFile())
        }
    }

    private fun contentFile(): File {
        val filesDir = appContext?.filesDir
        return File(filesDir, "EltadorWindowContent.txt")
    }

    /**
     * On a read or parse failure, it restores the asset copy and retries by calling itself.
     */
    private fun loadLocalizeFile() {
        try {
            loadedFile = JSONObject(TextFiles.readText(contentFile()) ?: "{}")
        } catch (ex: Exception) {
            ex.printStackTrace();
            copyAssetToFile()
            return loadLocalizeFile()
        }
        languages.clear()
        // The loop runs from 0 to the count inclusive, so a count of 3 checks indices 0 through 3.
        // Indices that lack either the name key or the ext key are skipped.
        languageCount = loadedFile.optString("LanguageCount", "0").toInt()
        _version = loadedFile.optString("Version", "")
        if (languageCount >= 0) {
            for (idx in 0..languageCount) {
                val hasNameKey = loadedFile.has("LanguageName_$idx")
                val hasExtKey = loadedFile.has("LanguageExt_$idx")
                if (hasNameKey && hasExtKey) {
                    val name = loadedFile.optString("LanguageName_$idx", "")
                    val key = loadedFile.optString("LanguageExt_$idx", "")
                    val entry = Language(key, name)
                    languages.add(
                        entry
                    )

                    Log.d(tag, "Language $entry")
                }
            }
        }
        // The current key is kept if the reloaded file still has it; otherwise the system key is
        // chosen without saving.
        if (!currentLangKey.isNullOrEmpty() && loadedFile.has(currentLangKey)) {
            currentWords = loadedFile.optJSONObject(currentLangKey) ?: JSONObject()
        } else {
            // 從系統語言取得一個key
            switchLanguage(detectSystemLangKey(), true)
        }
    }

    /**
     * Builds a lowercase "language_country" key, for example a Korean locale in Korea gives
     * "ko_kr". It falls back to "en_us" when the file has no such entry.
     */
    private fun detectSystemLangKey(): String {
        val locale = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            appContext?.resources?.configuration?.locales?.get(0)
        } else {
            appContext?.resources?.configuration?.locale
        }
        val key = "${locale?.language}_${locale?.country}".toLowerCase()
        return if (locale != null && loadedFile.has(key)) {
            key
        } else {
            "en_us"
        }
    }

    /**
     * currentLanguage becomes null when the key is not listed in allLangs. The preference is
     * written with commit, which is synchronous, before the word table is swapped.
     */
    fun switchLanguage(key: String, noWriteback: Boolean=false) {
        Log.d(tag, "setLangKey:${key}")
        setCurrentLangKey(key)
        currentLanguage = allLangs.find { it.key == key }
        Log.d(tag, "currentLanguage:${currentLanguage}")
        if (!noWriteback) {
            prefs?.let { prfs ->
                prfs.edit()?.putString("CurrentLanguage", key)?.commit()
            }
            Log.d(tag, "writeback to prefs:${key}, sharedPreferences exist? ${prefs}")
        }
        currentWords = loadedFile.optJSONObject(key) ?: JSONObject()
    }

    /**
     * The default is used only when the key is absent; a present non-string value is converted by
     * optString.
     */
    fun getWord(key: String, default: String=""): String {
        var result = default
        if (currentWords.has(key)) {
            result = currentWords.optString(key)
        }
        return result
    }

    /**
     * getString, localize and get all delegate to getWord; the last two always use an empty
     * default.
     */
    fun getString(key: String, default: String = ""): String = getWord(key, default)

    fun localize(key: String): String = getWord(key)

    operator fun get(key: String): String = getWord(key)

    fun getLanguageLiveData(): LiveData<String> = currentLangLiveData

    /**
     * Screens set this to true while applying a switch, so onConfigurationChanged ignores the
     * configuration change that results.
     */
    fun setLanguageSwitching(switching: Boolean) {
        languageSwitching = switching
    }
}
