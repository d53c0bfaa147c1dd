/*
 * Holds one voice slot of a device, parsed from a byte record, and keeps its encoded data, decoded
 * PCM and derived WAV file in step with a stored timestamp. The constructor and updateTimeStamp
 * read the record's flags and date fields. loadLastTimeStamp and saveLastTimeStamp keep the last
 * timestamp in TinyDB under a key built from the MAC and the slot index. isNeedUpdateVoiceData
 * compares the two timestamps and checks the local .nuo file, and setVoicedata stores new data,
 * saves the timestamp and writes the WAV file.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.util.Log;

import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.publicfile.TinyDB;

public class VoiceObj {

    public Context m_Context = null;
    byte[] nuoData, pcmData = null;
    public int nID;
    public int bExist;
    public int nEnable;
    public int nYear;
    public int nMonth;
    public int nDay;
    public  int nHour;
    public  int nMin;
    public String sMac;
    public int nVoiceIndex;
    public String sTimeStamp;
    public String sName;
    /**
     * info must hold at least 9 bytes: exists flag, ID, enable flag, a two-byte year, then month,
     * day, hour and minute, each read as unsigned.
     */
    public VoiceObj(byte[] info, String _sMac, int _index, Context _context){


        bExist = info[0] & 0xff;
        nID = info[1] & 0xff;
        nEnable = info[2] & 0xff;
        nYear = info[3] & 0xff;
        // The year is little-endian: info[3]=0x34 and info[4]=0x12 give 0x1234.
        nYear = nYear + ((info[4] & 0xff) << 8);

        nMonth = info[5] & 0xff;
        nDay = info[6] & 0xff;
        nHour = info[7] & 0xff;
        nMin = info[8] & 0xff;

        byte[] tempByte = new byte[6];
        // Bytes 3 to 8, the year through the minute, become a hex string used to detect changes.
        System.arraycopy(info, 3, tempByte, 0, 6);
        sTimeStamp = HexStrUtils.bytesToHexString(tempByte);

        sMac = _sMac;
        // Colons are stripped so the MAC can be used in preference keys and file names.
        sMac = sMac.replace(":", "");
        nVoiceIndex = _index;

        m_Context = _context;
    }

    public String loadLastTimeStamp() {
        TinyDB tinyDB = new TinyDB(m_Context);
        String sRet = tinyDB.getString("Voice-" + sMac + nVoiceIndex);


        if(sRet == null)
            return null;

       if(sRet.length() == 0)
           return null;


        return sRet;
    }

    public void saveLastTimeStamp(){
        TinyDB tinyDB = new TinyDB(m_Context);

        tinyDB.putString("Voice-" + sMac + nVoiceIndex , sTimeStamp);
    }


    public void updateTimeStamp(byte[] info){
        nYear = info[3] & 0xff;
        nYear = nYear + ((info[4] & 0xff) << 8);

        nMonth = info[5] & 0xff;
        nDay = info[6] & 0xff;
        nHour = info[7] & 0xff;
        nMin = info[8] & 0xff;


        byte[] tempByte = new byte[6];
        System.arraycopy(info, 3, tempByte, 0, 6);
        sTimeStamp = HexStrUtils.bytesToHexString(tempByte);

        // Because the stamp is saved here, a later isNeedUpdateVoiceData on the same record
        // reports an update only if the .nuo file cannot be read.
        saveLastTimeStamp();

        bExist = 1;
        nEnable = 1;
    }


    public boolean isNeedUpdateVoiceData(){

        if(isVoiceExisted() == false)
            return false;

        String sSavedTimeStamp = loadLastTimeStamp();

        if(sSavedTimeStamp == null)
            return true;

        if(sTimeStamp.compareTo(sSavedTimeStamp) !=0)
            return true;

        // Also fills nuoData and pcmData as a side effect when the file loads.
        if(loadNuoFile() == false)
            return true;


        return false;
    }


    public boolean isVoiceExisted()
    {
        if( bExist == 1)
            return true;

        return false;
    }

    public boolean loadNuoFile()
    {

        String sTemp = getNuoFilename();
        nuoData = FileUtil.NicesoftReadVoiceData(m_Context, sTemp);

        if(nuoData != null)
            pcmData = FileUtil.VoiceDecode(nuoData);

        return nuoData != null;
    }

    public void saveNuoFile(){

        String sTemp = getNuoFilename();
        if(nuoData != null)
            FileUtil.NicesoftWriteVoiceData(m_Context, sTemp,  nuoData);
    }


    public void setVoicedata(byte[] data){
        // Copied so that later changes to the caller's array do not affect the stored data.
        nuoData = new byte[data.length];

        System.arraycopy(data, 0 , nuoData ,0, data.length);

        pcmData = FileUtil.VoiceDecode(nuoData);

        saveNuoFile();
        // The timestamp is saved after the data file, matching isNeedUpdateVoiceData's check of
        // both.
        saveLastTimeStamp();

        String sWavFilename = getWavFilename();
        if(FileUtil.createWavFromPcmData(m_Context, sWavFilename, pcmData)){

            Log.d("OTA", "Wav create success!");
        }
        else {

            Log.d("OTA", "Wav create error!");
        }

    }

    public byte[] getWavFileData(){
        String sWavFilename = getWavFilename();

        return FileUtil.NicesoftReadVoiceData(m_Context, sWavFilename);
    }

    public String getWavFilename(){
        // Uses the same "Voice-MAC-index" stem as the .nuo file, so both files belong to the same
        // slot.
        return String.format("Voice-%s-%d.wav", sMac, nVoiceIndex);
    }


    public String getNuoFilename(){
        return String.format("Voice-%s-%d.nuo", sMac, nVoiceIndex);
    }


    public boolean convertWavToNuo(){
        String sWav = getWavFilename();
        String sNuo = getNuoFilename();

        return FileUtil.createNuoFromWavFile(m_Context, sWav, sNuo);
    }


}
