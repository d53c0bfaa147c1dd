/*
 * Keeps app settings as key-value pairs in one private SharedPreferences file named SETTING_PREF,
 * reached through a single lazily created instance. Most settings have a key field plus a getter,
 * a setter and a clear method. Getters pass a fallback that is returned while the key is absent,
 * and clear methods either remove the key or overwrite it with a fixed value. Every write opens
 * its own editor and calls commit, so each call is a separate synchronous disk write and no method
 * batches several keys. All callers share the one instance, so a value written from one place is
 * what the next read sees anywhere.
 */
package com.ixtetia.legee7.publicfile;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreference {
    private static final String TAG = "SystemInformation";
    /**
     * Holds the context from the first getInstance call for as long as the singleton exists.
     */
    private Context context;
    /**
     * Built on the first getInstance call and never replaced after that.
     */
    private static SharePreference mInstance = null;
    /**
     * Handle to the SETTING_PREF file, opened once in the constructor and used by every accessor
     * below.
     */
    private SharedPreferences setting_pref;
    /**
     * Names the preferences file rather than a key; changing it points every getter at a different
     * file, so all of them return their fallbacks until values are written again.
     */
    private String SETTING_PREF = "SETTING_PREF";
    private String SHARED_MSG_AGREE = "SHARED_MSG_AGREE";
    private String SHARED_MSG_MACHINE = "SHARED_MSG_MACHINE";
    /**
     * Each key string is what is actually stored on disk, so renaming one leaves the value saved
     * under the old string unreachable.
     */
    private String SHARED_MSG_WEEK_SETTING = "SHARED_MSG_WEEK_SETTING";

    /**
     * Spray, brush and suction keys come in eight numbered groups (no suffix, then 2 to 8), each
     * holding an int whose fallback and cleared value are both 99.
     */
    private String SHARED_MSG_SPRAY = "SHARED_MSG_SPRAY";
    private String SHARED_MSG_BRUSH = "SHARED_MSG_BRUSH";
    private String SHARED_MSG_SUCTION = "SHARED_MSG_SUCTION";

    private String SHARED_MSG_SPRAY2 = "SHARED_MSG_SPRAY2";
    private String SHARED_MSG_BRUSH2 = "SHARED_MSG_BRUSH2";
    private String SHARED_MSG_SUCTION2 = "SHARED_MSG_SUCTION2";

    private String SHARED_MSG_SPRAY3 = "SHARED_MSG_SPRAY3";
    private String SHARED_MSG_BRUSH3 = "SHARED_MSG_BRUSH3";
    private String SHARED_MSG_SUCTION3 = "SHARED_MSG_SUCTION3";

    private String SHARED_MSG_SPRAY4 = "SHARED_MSG_SPRAY4";
    private String SHARED_MSG_BRUSH4 = "SHARED_MSG_BRUSH4";
    private String SHARED_MSG_SUCTION4 = "SHARED_MSG_SUCTION4";

    private String SHARED_MSG_SPRAY5 = "SHARED_MSG_SPRAY5";
    private String SHARED_MSG_BRUSH5 = "SHARED_MSG_BRUSH5";
    private String SHARED_MSG_SUCTION5 = "SHARED_MSG_SUCTION5";

    private String SHARED_MSG_SPRAY6 = "SHARED_MSG_SPRAY6";
    private String SHARED_MSG_BRUSH6 = "SHARED_MSG_BRUSH6";
    private String SHARED_MSG_SUCTION6 = "SHARED_MSG_SUCTION6";

    private String SHARED_MSG_SPRAY7 = "SHARED_MSG_SPRAY7";
    private String SHARED_MSG_BRUSH7 = "SHARED_MSG_BRUSH7";
    private String SHARED_MSG_SUCTION7 = "SHARED_MSG_SUCTION7";

    private String SHARED_MSG_SPRAY8 = "SHARED_MSG_SPRAY8";
    private String SHARED_MSG_BRUSH8 = "SHARED_MSG_BRUSH8";
    private String SHARED_MSG_SUCTION8 = "SHARED_MSG_SUCTION8";

    private String SHARED_MSG_WLK = "SHARED_MSG_WLK";

    /**
     * Territory, language and unit hold ints that read 0 when never written but -1 after their
     * clear method, so the two states read differently.
     */
    private String SHARED_MSG_TERRITORY = "SHARED_MSG_TERRITORY";
    private String SHARED_MSG_LANGUAGE = "SHARED_MSG_LANGUAGE";
    private String SHARED_MSG_UNIT = "SHARED_MSG_UNIT";
    /**
     * Reads 1 when absent, while clearSettingIndex writes 0x63, so a cleared index reads 99 rather
     * than 1.
     */
    private String SHARED_MSG_SETTING_INDEX = "SHARED_MSG_SETTING_INDEX";
    private String SHARED_MSG_VERSION = "SHARED_MSG_VERSION";
    private String SHARED_SYSTEM_LANGUAGE = "SHARED_SYSTEM_LANGUAGE";
    private String SHARED_REGION = "SHARED_REGION";

    private String SHARED_SYSTEM_LANGUAGE_NAME= "SHARED_SYSTEM_LANGUAGE_NAME";

    /**
     * The key string ends in a space, and that space is part of the stored key, so anything
     * reading this file must use the exact same string; the privacy key below has the same
     * trailing space.
     */
    private String SHARED_AGREEMENT_FILENAME = "SHARED_AGREEMENT_FILENAME ";

    private String SHARED_PRIVCY_FILENAME = "SHARED_PRIVCY_FILENAME ";

    /**
     * Private, so instances come only from getInstance; MODE_PRIVATE keeps the file readable only
     * by this app's user ID.
     */
    private SharePreference(Context mContext) {
        context = mContext;
        setting_pref = mContext.getSharedPreferences(SETTING_PREF,
                Context.MODE_PRIVATE);
    }

    /**
     * Later calls ignore the context argument and return the instance built with the first one.
     */
    public static SharePreference getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharePreference(context);
        }
        return mInstance;
    }


    /**
     * Returns null while the key is absent, which covers both a fresh install and the state after
     * clearAgree.
     */
    public String getAgree() {

        return setting_pref.getString(SHARED_MSG_AGREE, null);

    }

    public void clearAgree() {

        // Putting null into a SharedPreferences editor removes the key, so getAgree falls back to
        // null afterwards.
        setting_pref.edit().putString(SHARED_MSG_AGREE, null).commit();

    }

    public void setAgree(String s) {

        // commit blocks until the change is written, and the boolean it returns is not passed back
        // to the caller.
        setting_pref.edit().putString(SHARED_MSG_AGREE, s).commit();

    }

    /**
     * Uses the same null fallback and null-removes-key scheme as the agree accessors.
     */
    public String getMachine() {

        return setting_pref.getString(SHARED_MSG_MACHINE, null);

    }

    public void clearMachine() {

        setting_pref.edit().putString(SHARED_MSG_MACHINE, null).commit();

    }

    public void setMachine(String s) {

        setting_pref.edit().putString(SHARED_MSG_MACHINE, s).commit();

    }
    /**
     * Stored as one opaque string; any structure inside it is decoded by callers, not here.
     */
    public String getWeekSetting() {

        return setting_pref.getString(SHARED_MSG_WEEK_SETTING, null);

    }

    public void clearWeekSetting() {

        setting_pref.edit().putString(SHARED_MSG_WEEK_SETTING, null).commit();

    }

    public void setWeekSetting(String s) {

        setting_pref.edit().putString(SHARED_MSG_WEEK_SETTING, s).commit();

    }

    /**
     * For example, a fresh install reads 99, setSpray(3) then reads 3, and clearSpray returns it
     * to 99, the same as never written.
     */
    public int getSpray() {
        return setting_pref.getInt(SHARED_MSG_SPRAY, 99);
    }

    /**
     * Writes 99 rather than removing the key, so the key stays present in the file with the
     * fallback value.
     */
    public void clearSpray() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY, 99).commit();
    }

    public void setSpray(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY, i).commit();
    }

    public int getBrush() {
        return setting_pref.getInt(SHARED_MSG_BRUSH, 99);
    }

    public void clearBrush() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH, 99).commit();
    }

    public void setBrush(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH, i).commit();
    }

    /**
     * Reads the same SHARED_MSG_SUCTION key that setSuction and clearSuction write.
     */
    public int getSuctionh() {
        return setting_pref.getInt(SHARED_MSG_SUCTION, 99);
    }

    public void clearSuction() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION, 99).commit();
    }

    public void setSuction(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION, i).commit();
    }

    /**
     * Each numbered group stores under its own keys, so setSpray2(5) leaves getSpray() unchanged.
     */
    public int getSpray2() {
        return setting_pref.getInt(SHARED_MSG_SPRAY2, 99);
    }

    public void clearSpray2() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY2, 99).commit();
    }

    public void setSpray2(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY2, i).commit();
    }

    public int getBrush2() {
        return setting_pref.getInt(SHARED_MSG_BRUSH2, 99);
    }

    public void clearBrush2() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH2, 99).commit();
    }

    public void setBrush2(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH2, i).commit();
    }

    /**
     * Pairs with setSuction2 and clearSuction2 through SHARED_MSG_SUCTION2; the same pairing holds
     * for groups 3 to 8.
     */
    public int getSuctionh2() {
        return setting_pref.getInt(SHARED_MSG_SUCTION2, 99);
    }

    public void clearSuction2() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION2, 99).commit();
    }

    public void setSuction2(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION2, i).commit();
    }

    public int getSpray3() {
        return setting_pref.getInt(SHARED_MSG_SPRAY3, 99);
    }

    public void clearSpray3() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY3, 99).commit();
    }

    public void setSpray3(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY3, i).commit();
    }

    public int getBrush3() {
        return setting_pref.getInt(SHARED_MSG_BRUSH3, 99);
    }

    public void clearBrush3() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH3, 99).commit();
    }

    public void setBrush3(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH3, i).commit();
    }

    public int getSuctionh3() {
        return setting_pref.getInt(SHARED_MSG_SUCTION3, 99);
    }

    public void clearSuction3() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION3, 99).commit();
    }

    public void setSuction3(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION3, i).commit();
    }

    /**
     * Group 4 follows the same 99 fallback and 99 clear as group 1.
     */
    public int getSpray4() {
        return setting_pref.getInt(SHARED_MSG_SPRAY4, 99);
    }

    public void clearSpray4() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY4, 99).commit();
    }

    public void setSpray4(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY4, i).commit();
    }

    public int getBrush4() {
        return setting_pref.getInt(SHARED_MSG_BRUSH4, 99);
    }

    public void clearBrush4() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH4, 99).commit();
    }

    public void setBrush4(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH4, i).commit();
    }

    public int getSuctionh4() {
        return setting_pref.getInt(SHARED_MSG_SUCTION4, 99);
    }

    public void clearSuction4() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION4, 99).commit();
    }

    public void setSuction4(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION4, i).commit();
    }

    public int getSpray5() {
        return setting_pref.getInt(SHARED_MSG_SPRAY5, 99);
    }

    public void clearSpray5() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY5, 99).commit();
    }

    public void setSpray5(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY5, i).commit();
    }

    public int getBrush5() {
        return setting_pref.getInt(SHARED_MSG_BRUSH5, 99);
    }

    public void clearBrush5() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH5, 99).commit();
    }

    public void setBrush5(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH5, i).commit();
    }

    public int getSuctionh5() {
        return setting_pref.getInt(SHARED_MSG_SUCTION5, 99);
    }

    public void clearSuction5() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION5, 99).commit();
    }

    public void setSuction5(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION5, i).commit();
    }

    /**
     * Group 6 follows the same 99 fallback and 99 clear as group 1.
     */
    public int getSpray6() {
        return setting_pref.getInt(SHARED_MSG_SPRAY6, 99);
    }

    public void clearSpray6() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY6, 99).commit();
    }

    public void setSpray6(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY6, i).commit();
    }

    public int getBrush6() {
        return setting_pref.getInt(SHARED_MSG_BRUSH6, 99);
    }

    public void clearBrush6() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH6, 99).commit();
    }

    public void setBrush6(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH6, i).commit();
    }

    public int getSuctionh6() {
        return setting_pref.getInt(SHARED_MSG_SUCTION6, 99);
    }

    public void clearSuction6() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION6, 99).commit();
    }

    public void setSuction6(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION6, i).commit();
    }
    public int getSpray7() {
        return setting_pref.getInt(SHARED_MSG_SPRAY7, 99);
    }

    public void clearSpray7() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY7, 99).commit();
    }

    public void setSpray7(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY7, i).commit();
    }

    public int getBrush7() {
        return setting_pref.getInt(SHARED_MSG_BRUSH7, 99);
    }

    public void clearBrush7() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH7, 99).commit();
    }

    public void setBrush7(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH7, i).commit();
    }

    public int getSuctionh7() {
        return setting_pref.getInt(SHARED_MSG_SUCTION7, 99);
    }

    public void clearSuction7() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION7, 99).commit();
    }

    public void setSuction7(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION7, i).commit();
    }
    /**
     * Group 8 is the last numbered group; nothing here loops over groups, so each group is reached
     * only through its own methods.
     */
    public int getSpray8() {
        return setting_pref.getInt(SHARED_MSG_SPRAY8, 99);
    }

    public void clearSpray8() {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY8, 99).commit();
    }

    public void setSpray8(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SPRAY8, i).commit();
    }

    public int getBrush8() {
        return setting_pref.getInt(SHARED_MSG_BRUSH8, 99);
    }

    public void clearBrush8() {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH8, 99).commit();
    }

    public void setBrush8(int i) {
        setting_pref.edit().putInt(SHARED_MSG_BRUSH8, i).commit();
    }

    public int getSuctionh8() {
        return setting_pref.getInt(SHARED_MSG_SUCTION8, 99);
    }

    public void clearSuction8() {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION8, 99).commit();
    }

    public void setSuction8(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SUCTION8, i).commit();
    }
    /**
     * Uses the same 99 fallback and 99 clear as the spray, brush and suction groups.
     */
    public int getWlk() {
        return setting_pref.getInt(SHARED_MSG_WLK, 99);
    }

    public void clearWlk() {
        setting_pref.edit().putInt(SHARED_MSG_WLK, 99).commit();
    }

    public void setWlk(int i) {
        setting_pref.edit().putInt(SHARED_MSG_WLK, i).commit();
    }
    /**
     * A fresh install reads 0, then setTerritory(2) reads 2, and after clearTerritory it reads -1
     * instead of returning to 0.
     */
    public int getTerritory() {
        return setting_pref.getInt(SHARED_MSG_TERRITORY, 0);
    }

    /**
     * Writes -1 instead of removing the key, so getTerritory no longer returns its 0 fallback.
     */
    public void clearTerritory() {
        setting_pref.edit().putInt(SHARED_MSG_TERRITORY, -1).commit();
    }

    public void setTerritory(int i) {
        setting_pref.edit().putInt(SHARED_MSG_TERRITORY, i).commit();
    }

    /**
     * Like territory, this reads 0 when never written and -1 after clearLanguage.
     */
    public int getLanguage() {
        return setting_pref.getInt(SHARED_MSG_LANGUAGE, 0);
    }

    public void clearLanguage() {
        setting_pref.edit().putInt(SHARED_MSG_LANGUAGE, -1).commit();
    }

    public void setLanguage(int i) {
        setting_pref.edit().putInt(SHARED_MSG_LANGUAGE, i).commit();
    }

    /**
     * Like territory, this reads 0 when never written and -1 after clearUnit.
     */
    public int getUnit() {
        return setting_pref.getInt(SHARED_MSG_UNIT, 0);
    }

    public void clearUnit() {
        setting_pref.edit().putInt(SHARED_MSG_UNIT, -1).commit();
    }

    public void setUnit(int i) {
        setting_pref.edit().putInt(SHARED_MSG_UNIT, i).commit();
    }

    public int getSettingIndex() {
        return setting_pref.getInt(SHARED_MSG_SETTING_INDEX, 1);
    }

    public void clearSettingIndex() {
        setting_pref.edit().putInt(SHARED_MSG_SETTING_INDEX, 0x63).commit();
    }

    public void setSettingIndex(int i) {
        setting_pref.edit().putInt(SHARED_MSG_SETTING_INDEX, i).commit();
    }
    /**
     * The fallback and the cleared value are both the empty string. Since setVersion(null) removes
     * the key, that path also ends at the fallback, so this getter does not return null.
     */
    public String getVersion() {

        return setting_pref.getString(SHARED_MSG_VERSION, "");

    }

    public void clearVersion() {

        setting_pref.edit().putString(SHARED_MSG_VERSION, "").commit();

    }

    public void setVersion(String s) {

        setting_pref.edit().putString(SHARED_MSG_VERSION, s).commit();

    }
    /**
     * Returns null when absent; this string key is separate from the int stored by setLanguage.
     */
    public String getSystemLanguage() {

        return setting_pref.getString(SHARED_SYSTEM_LANGUAGE, null);

    }

    public void clearSystemLanguage() {

        // Removes the key, so getSystemLanguage returns null again.
        setting_pref.edit().putString(SHARED_SYSTEM_LANGUAGE, null).commit();

    }

    public void setSystemLanguage(String s) {

        setting_pref.edit().putString(SHARED_SYSTEM_LANGUAGE, s).commit();

    }
    /**
     * Returns null while absent; this string key is separate from the int stored by setTerritory.
     */
    public String getRegion() {

        return setting_pref.getString(SHARED_REGION, null);

    }

    public void clearRegion() {

        setting_pref.edit().putString(SHARED_REGION, null).commit();

    }

    public void setRegion(String s) {

        setting_pref.edit().putString(SHARED_REGION, s).commit();

    }
    /**
     * Returns null while absent; it is stored independently of getSystemLanguage, so updating one
     * does not change the other.
     */
    public String getSystemLanguageName() {

        return setting_pref.getString(SHARED_SYSTEM_LANGUAGE_NAME, null);

    }

    public void clearSystemLanguageName() {

        setting_pref.edit().putString(SHARED_SYSTEM_LANGUAGE_NAME, null).commit();

    }

    public void setSystemLanguageName(String s) {

        setting_pref.edit().putString(SHARED_SYSTEM_LANGUAGE_NAME, s).commit();

    }
    /**
     * Reads the key that includes the trailing space, and returns null while absent.
     */
    public String getAgreementFilename() {

        return setting_pref.getString(SHARED_AGREEMENT_FILENAME, null);

    }
    /**
     * Shares the trailing-space key form, and returns null while absent.
     */
    public String getPrivcyFilename() {

        return setting_pref.getString(SHARED_PRIVCY_FILENAME, null);

    }
    /**
     * Removes the agreement filename key, so getAgreementFilename returns null afterwards.
     */
    public void clearAgreementFilename() {

        setting_pref.edit().putString(SHARED_AGREEMENT_FILENAME, null).commit();

    }

    public void setAgreementFilename(String s) {

        setting_pref.edit().putString(SHARED_AGREEMENT_FILENAME, s).commit();

    }

    /**
     * Passing null removes the key, which resets getPrivcyFilename to null.
     */
    public void setPrivcyFilename(String s) {

        setting_pref.edit().putString(SHARED_PRIVCY_FILENAME, s).commit();

    }

}
