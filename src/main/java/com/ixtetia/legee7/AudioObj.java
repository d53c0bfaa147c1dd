package com.ixtetia.legee7;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One voice-prompt pack of the server's voice list: its language code, its folder on the server
 * and the string-table key of its name; built in when the robot already holds that language.
 */
public class AudioObj {
    public int nIndex;
    public boolean bSelect;
    public String sFoldername = "";
    public String sLanguagecode = "";
    public String sNameID = "";
    private boolean bBuildIn;

    public AudioObj() {
    }

    public void parserData(JSONObject object) {
        // Upper-cased with a fixed locale so codes compare the same on any device. checkSelect
        // relies on this upper case for its exact match.
        sLanguagecode = object.optString("LanguageCode", "").toUpperCase(Locale.ENGLISH);
        sFoldername = object.optString("Folder", "");
        sNameID = object.optString("NameID", "");
    }

    /** robotCodes: the language codes the robot reports (upper case). */
    public void setAudioObjData(ArrayList<String> robotCodes) {
        bBuildIn = false;
        for (String code : robotCodes) {
            // An empty list leaves the pack not built in. The case is ignored, so robot codes in
            // any case match.
            if (code.equalsIgnoreCase(sLanguagecode)) bBuildIn = true;
        }
    }

    public boolean isBuildIn() {
        return bBuildIn;
    }

    public boolean isDownloadable() {
        // A pack with no folder has nothing to fetch.
        return !bBuildIn && !sFoldername.isEmpty();
    }

    public void checkSelect(String upperCode) {
        bSelect = upperCode != null && upperCode.equals(sLanguagecode);
    }

    public String getNameID() {
        return sNameID;
    }
}
