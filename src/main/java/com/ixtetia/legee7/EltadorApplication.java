/*
 * Keeps the app-wide state of the Java screens: the parsed content file, the section of it for the
 * current language, and the chosen language and region indexes. onCreate sets up the BLE library,
 * then loads the content and picks the language, then the region. loadContent fills content, and
 * selectWords points words at one language's section of it, so every string lookup reads whatever
 * those two last set. Saved choices go through SharePreference, while flags and counters go
 * through TinyDB.
 */
package com.ixtetia.legee7;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.ixtetia.legee7.receiver.EltadorAlarmReceiver;
import com.ixtetia.legee7.remote.WindowEltadorBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;
import tw.com.eltador.windowframework.BleRssiDevice;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

/**
 * The application class the manifest names; it serves the Java screens (com.ixtetia.legee7) on top
 * of the Kotlin app's application: the string table of the content file (EltadorContent.txt, the
 * downloaded copy in the files dir, else the shipped asset) with its languages and regions, the
 * user's saved choices, the test flags, the upgrade prompt counts and the robots in use.
 */
public class EltadorApplication extends tw.com.eltador.remote.EltadorApplication {
    /**
     * The same name is used for the downloaded copy in the files dir and for the shipped asset.
     */
    public static final String CONTENT_FILE = "EltadorContent.txt";
    /** A suggested upgrade (app or firmware) is offered this many times per version or robot. */
    public static final int MAX_HIT_UPGRADE = 3;
    /**
     * The key of the English section; it is also the ext returned when a LanguageExt_n entry is
     * missing.
     */
    private static final String FALLBACK_LANGUAGE = "en_us";

    public WindowEltador activeEltadorDevice;
    public WindowEltador activeAddWindowEltador;
    public WindowEltador.EltadorModel eltadorAddModel = WindowEltador.EltadorModel.Model_2S;
    public WindowEltador.EltadorModel helpModel;
    public Context mainControlContext;
    public WindowEltadorBaseActivity activeViewController;

    public boolean bDoOTA, bDoOTASuccess, bEnterBackground, bExitApp, bGotoMain, bLanguageChange;
    public boolean bNoneNetworkBack, bForTestApi, bContentTest, bFWTestMode;
    public int nCurrentLanguageIndex, nCurrentRegionIndex, nDeleteSelect, nFWTestIndex;
    public String sAppVersion = "", sAppSuggestVersion = "", sWebContentVersion = "", sContentVersion = "0";
    public String uid, token;

    /**
     * content is the whole parsed file and is never null, since loadContent falls back to an empty
     * object; words is the current language's section, set only by selectWords.
     */
    private JSONObject content = new JSONObject();
    private JSONObject words = new JSONObject();
    private Activity currentActivity;
    private NetworkChangeReceiver networkChangeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service and characteristic ids are 16-bit short forms that UuidUtils widens to full
        // 128-bit UUIDs, and the factory makes a BleRssiDevice for each device the library
        // reports.
        Ble.options()
                .setUuidService(UUID.fromString(UuidUtils.uuid16To128("fff0")))
                .setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("fff2")))
                .setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128("fff1")))
                .setFactory(BleRssiDevice::new)
                .create(this);
        // Gives the manager the application context, so its reads outlive any activity.
        WindowEltadorManager.getInstance().mContext = this;
        // The language must be read first: it is what loads content, and readRegionData would
        // otherwise count zero regions and stay at index 0.
        readLanguageSelect(this);
        readRegionData(this);
    }

    public void setContent(Activity activity) {
        currentActivity = activity;
    }

    // ---- the string table ----

    /** The word for key in the current language, else in English, else the key itself. */
    public String getString(String key) {
        // Traced: a key missing from the current section but present in en_us yields the English
        // word, and a key missing from both yields the key itself, so a missing string shows as
        // its id rather than as null.
        String word = words.optString(key, null);
        if (word == null) {
            JSONObject fallback = content.optJSONObject(FALLBACK_LANGUAGE);
            word = fallback != null ? fallback.optString(key, null) : null;
        }
        return word != null ? word : key;
    }

    /**
     * The same path is read by loadContent and written by parserDownloadContentToDoc.
     */
    private File downloadedContent() {
        return new File(getFilesDir(), CONTENT_FILE);
    }

    /** The downloaded content file when there is one that parses, else the shipped one. */
    private void loadContent(Context context) {
        JSONObject loaded = null;
        File file = downloadedContent();
        try {
            // Without a downloaded file, or when reading or parsing it fails, loaded stays null
            // and the shipped asset is used; if that fails too, the table is empty and every
            // lookup returns its key.
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    loaded = new JSONObject(readText(in));
                }
            }
        } catch (IOException | JSONException e) {
            loaded = null;
        }
        if (loaded == null) {
            try (InputStream in = context.getAssets().open(CONTENT_FILE)) {
                loaded = new JSONObject(readText(in));
            } catch (IOException | JSONException e) {
                loaded = new JSONObject();
            }
        }
        content = loaded;
        // A file without a Version field reports "0".
        sContentVersion = content.optString("Version", "0");
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are gathered until end of stream and decoded only once, so a UTF-8 character split
        // across two buffers is still decoded whole.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** A newer content file downloaded: kept in the files dir, and its words replace the old ones. */
    public void parserDownloadContentToDoc(String json) {
        try {
            // This trial parse rejects text that is not a JSON object, and it does so before the
            // old file is overwritten.
            new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        // The stream truncates and replaces the file; a failed write returns before the flag is
        // cleared, so ContentNeedUpdate keeps its old value.
        try (FileOutputStream out = new FileOutputStream(downloadedContent())) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        // The current language index is kept, not looked up again: selectWords takes whatever ext
        // the new file lists at that index.
        new TinyDB(this).putBoolean("ContentNeedUpdate", false);
        loadContent(this);
        selectWords();
    }

    // ---- languages ----

    private int languageCount() {
        // A missing count reads as 0, and then every language list below is empty.
        return content.optInt("LanguageCount", 0);
    }

    public String getLanguageExtByIndex(int index) {
        // An index past the listed languages, for example 5 when only 0 to 2 exist, yields en_us.
        return content.optString("LanguageExt_" + index, FALLBACK_LANGUAGE);
    }

    public String getCurrentLanguageExt() {
        return getLanguageExtByIndex(nCurrentLanguageIndex);
    }

    /** The device's language as the content file names languages, e.g. "en_us". */
    public String getLoaclISOCode() {
        Locale locale = Locale.getDefault();
        // For example, English in the US gives "en_us", while a locale with no country gives a
        // trailing underscore, such as "de_", which matches no ext.
        return (locale.getLanguage() + "_" + locale.getCountry()).toLowerCase(Locale.US);
    }

    /** Each language's name in the language ext, else in its own words. */
    public ArrayList<String> getLanguageNameByExt(String ext) {
        // Traced for ext "fr_fr": each LanguageName_i is taken from the fr_fr section when
        // present, else from the top-level LanguageName_i; if there is no fr_fr section at all,
        // every name is the top-level one.
        JSONObject in = content.optJSONObject(ext);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < languageCount(); i++) {
            String self = content.optString("LanguageName_" + i);
            names.add(in != null ? in.optString("LanguageName_" + i, self) : self);
        }
        return names;
    }

    public ArrayList<String> getCurrentLanguageNameList() {
        return getLanguageNameByExt(getCurrentLanguageExt());
    }

    public ArrayList<String> getCurrentLanguageSelfNameList() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < languageCount(); i++) names.add(content.optString("LanguageName_" + i));
        return names;
    }

    private int languageIndex(String ext) {
        // The match ignores case; a null ext or an ext that is not listed returns -1.
        for (int i = 0; ext != null && i < languageCount(); i++) {
            if (ext.equalsIgnoreCase(getLanguageExtByIndex(i))) return i;
        }
        return -1;
    }

    /** Loads the content and points at the saved language, else the device's, else the first. */
    public void readLanguageData(Context context) {
        loadContent(context);
        // The saved ext wins, then the device locale, then English; when none is listed, Math.max
        // turns -1 into 0, the first language.
        int index = languageIndex(SharePreference.getInstance(context).getSystemLanguage());
        if (index < 0) index = languageIndex(getLoaclISOCode());
        if (index < 0) index = languageIndex(FALLBACK_LANGUAGE);
        nCurrentLanguageIndex = Math.max(index, 0);
        selectWords();
    }

    public void readLanguageSelect(Context context) {
        readLanguageData(context);
    }

    private void selectWords() {
        JSONObject selected = content.optJSONObject(getCurrentLanguageExt());
        words = selected != null ? selected : new JSONObject();
    }

    /**
     * This saves the ext at nCurrentLanguageIndex, so the caller must set that index before
     * calling; selectWords then switches the words at once.
     */
    public void saveLanguageSelect(String displayName) {
        SharePreference sh = SharePreference.getInstance(this);
        sh.setSystemLanguage(getCurrentLanguageExt());
        sh.setSystemLanguageName(displayName);
        selectWords();
    }

    public String getLanguageName() {
        String name = SharePreference.getInstance(this).getSystemLanguageName();
        // A saved display name wins over the list entry for the current index.
        return name != null ? name : getCurrentLanguageNameList().get(nCurrentLanguageIndex);
    }

    // ---- regions ----

    private int regionCount() {
        return content.optInt("RegionCount", 0);
    }

    public void readRegionData(Context context) {
        String saved = SharePreference.getInstance(context).getRegion();
        nCurrentRegionIndex = 0;
        // The saved value is a region id, as written by saveRegionSelect, compared as text. For
        // example, RegionID_2 = 7 and a saved "7" give index 2; no match, or nothing saved, leaves
        // index 0.
        for (int i = 0; saved != null && i < regionCount(); i++) {
            if (saved.equals(content.optString("RegionID_" + i))) nCurrentRegionIndex = i;
        }
    }

    /** The regions' names in the language ext ("" for the current one), else in English. */
    public ArrayList<String> getRegionNameByExt(String ext) {
        // The lookup for each name goes from the asked language, to English, to the bare region
        // id.
        JSONObject in = content.optJSONObject(ext == null || ext.isEmpty() ? getCurrentLanguageExt() : ext);
        JSONObject fallback = content.optJSONObject(FALLBACK_LANGUAGE);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < regionCount(); i++) {
            String name = in != null ? in.optString("RegionName_" + i, null) : null;
            if (name == null && fallback != null) name = fallback.optString("RegionName_" + i, null);
            names.add(name != null ? name : content.optString("RegionID_" + i));
        }
        return names;
    }

    /** The id of the chosen region (the banner and ad files list regions by id). */
    public int getCurrentRegIndex() {
        // When the entry is missing, the index itself stands in as the id.
        return content.optInt("RegionID_" + nCurrentRegionIndex, nCurrentRegionIndex);
    }

    public void saveRegionSelect() {
        SharePreference sh = SharePreference.getInstance(this);
        // The agreement and privacy addresses are saved as the current language resolves them, so
        // getPrivcyFilenameFromSave returns the value from the moment of this save.
        sh.setRegion(String.valueOf(getCurrentRegIndex()));
        sh.setAgreementFilename(getAgreementFilename());
        sh.setPrivcyFilename(getPrivcyFilename());
    }

    /** The agreement page: the content's for the language, else the shipped one. */
    public String getAgreementFilename() {
        String url = words.optString("AgreementURL", "");
        // An empty or missing AgreementURL falls back to the page shipped in the assets.
        return url.isEmpty() ? "file:///android_asset/eu_a.html" : url;
    }

    public String getPrivcyFilename() {
        String url = words.optString("PrivacyURL", "");
        return url.isEmpty() ? "file:///android_asset/eu_p.html" : url;
    }

    public String getPrivcyFilenameFromSave() {
        // The address saved with the region wins over the one the current language would give.
        String saved = SharePreference.getInstance(this).getPrivcyFilename();
        return saved != null ? saved : getPrivcyFilename();
    }

    public boolean isHasPrivcy() {
        return true;
    }

    public String getBannerURL() {
        // The query carries the current language ext and the region id, not the region index.
        return "https://www.vendor.example/banner.php?language=" + getCurrentLanguageExt() + "&region=" + getCurrentRegIndex();
    }

    // ---- test flags ----

    public boolean isD7App() {
        return PublicDef.getInstance().isD7App();
    }

    public boolean isContenTestMode() {
        return new TinyDB(this).getBoolean("ContentTestMode");
    }

    /** Engineering's content-test switch: a change fetches the content file of the new mode. */
    public void saveContentTestFlag() {
        TinyDB db = new TinyDB(this);
        // ContentNeedUpdate is raised only when the stored mode differs from bContentTest; saving
        // the same mode again leaves it alone.
        if (db.getBoolean("ContentTestMode") != bContentTest) db.putBoolean("ContentNeedUpdate", true);
        db.putBoolean("ContentTestMode", bContentTest);
    }

    public boolean isContenNeedUpdate() {
        return new TinyDB(this).getBoolean("ContentNeedUpdate");
    }

    public boolean isFWTestMode(String mac) {
        // Each robot has its own flag, keyed by its MAC, and an unknown robot reads as false.
        return new TinyDB(this).getBoolean("FWTestMode-" + mac);
    }

    public void saveFWTestFlag(String mac) {
        new TinyDB(this).putBoolean("FWTestMode-" + mac, bFWTestMode);
    }

    public void saveFWTestIndex(String mac) {
        new TinyDB(this).putInt("FWTestIndex-" + mac, nFWTestIndex);
    }

    public boolean isAudioTestMode(String mac) {
        return new TinyDB(this).getBoolean("AudioTestMode-" + mac);
    }

    // ---- upgrade prompts ----

    public void addHitUpgradeAppCount() {
        // Counts against the running app version.
        addHitUpgradeAppCount(sAppVersion);
    }

    public void addHitUpgradeAppCount(String ver) {
        TinyDB db = new TinyDB(this);
        // This is a read, then an add, then a write on one per-version key, so a first call stores
        // 1.
        db.putInt("HitUpgradeApp-" + ver, db.getInt("HitUpgradeApp-" + ver) + 1);
    }

    public boolean isNeedHitUpgradeApp(String ver) {
        // Counts 0, 1 and 2 allow the prompt; after the third add the count is 3 and it stops.
        return new TinyDB(this).getInt("HitUpgradeApp-" + ver) < MAX_HIT_UPGRADE;
    }

    public void addHitUpgradeFWCount(String mac) {
        TinyDB db = new TinyDB(this);
        db.putInt("HitUpgradeFW-" + mac, db.getInt("HitUpgradeFW-" + mac) + 1);
    }

    public boolean isNeedHitUpgradeFW(String mac) {
        return new TinyDB(this).getInt("HitUpgradeFW-" + mac) < MAX_HIT_UPGRADE;
    }

    // ---- robots, network, reminder ----

    public void setActiveEltadorDevice(WindowEltador device) {
        activeEltadorDevice = device;
    }

    @SuppressWarnings("deprecation")
    public void setNetworkListener(NetworkListener listener) {
        // The receiver is registered once for connectivity changes; later calls only swap the
        // listener it reports to.
        if (networkChangeReceiver == null) {
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        networkChangeReceiver.setNetworkListener(listener);
    }

    /** The charge reminder, a day after the start that sets it; every day after when repeat. */
    public void registerPendingIntent(boolean repeat) {
        Intent intent = new Intent(this, EltadorAlarmReceiver.class).setAction(EltadorAlarmReceiver.ACTION);
        // The reminder text is looked up when the alarm is set, so it is in the language current
        // at that moment.
        intent.putExtra("text", getString("C100T16"));
        // The fixed request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a new call
        // replaces the earlier alarm and its text instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Elapsed time keeps counting while the device sleeps, and the WAKEUP type wakes the
        // device when the alarm fires.
        long at = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY;
        if (repeat) {
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, AlarmManager.INTERVAL_DAY, pending);
        } else {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending);
        }
    }
}
