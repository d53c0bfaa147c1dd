/*
 * Shows the audio packages a device can use, lets the user select one, play a test clip, or copy a
 * downloadable package to the device in packets. doMainJob renders the device's audio status, then
 * posts DOWNLOAD_AUDIO_LIST; the fetched JSON becomes AudioObj entries split into built-in and
 * downloadable lists and marked against the device's selected slot. Device replies reach UpdateUI
 * on the main thread, through mHandler when they arrive elsewhere. A transfer runs confirm dialog,
 * info JSON, file download, length and CRC32 check, start command, then packets paced by device
 * offset replies and a Timer whose timeouts are posted to the main thread.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.AudioObj;
import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.NiceProgressDialog;
import com.ixtetia.legee7.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.windowframework.EltadorAudioControlHeader;
import tw.com.eltador.windowframework.EltadorUtils;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Members used here but not declared in this class, such as mEltadorDevice, m_app, view_state,
 * toolbar, toolbar_title, lastClickTime, progressDialog and dialog, are inherited from
 * EltadorControlModuleBaseActivity or its ancestors.
 */
public class EltadorAudioSettingActivity extends EltadorControlModuleBaseActivity {
    TextView tvBuildinL;
    TextView tvDownloadL;

    ListView buildInObjList;
    private BuildinAudioObjAdapter buildinAudioObjAdapter;
    ListView downloadableObjList;
    private DownlopadAudioObjAdapter downlopadAudioObjAdapter;

    /**
     * itemAll keeps every entry in JSON order. itemBuildIn and itemDownloadable hold the same
     * AudioObj instances, split by isBuildIn, so a change to bSelect is seen through both views.
     */
    ArrayList<AudioObj> itemBuildIn = new ArrayList<>();
    ArrayList<AudioObj> itemDownloadable = new ArrayList<>();
    ArrayList<AudioObj> itemAll = new ArrayList<>();
    /**
     * Four-hex-digit codes reported by the device, in slot order. The code at index i matches the
     * selection value i + 1 in eltadorAudioControlHeader.nSelectLanguage, because 0 there means
     * nothing is selected.
     */
    ArrayList<String> itemRobot = new ArrayList<>();

    /**
     * Stays null until the list JSON has been downloaded and parsed. Until then createAudioObjList
     * and processAudioObjList do nothing, so device status updates alone leave both lists empty.
     */
    JSONObject audioList = null;
    /**
     * Each flag is set when a command goes out and cleared by the first matching reply, so that
     * reply hides the progress dialog once and later replies do not.
     */
    boolean bSendAudioControl = false;
    boolean bSendAskDownloadAudio = false;

    private MediaPlayer mediaPlayer;
    /**
     * Index into itemAll, not into either visible list. It is copied from the tapped row's
     * AudioObj.nIndex, which createAudioObjList sets to the entry's position in the JSON array.
     */
    int nPlayAudioIndex = 0;

    AudioObj activeAudioObj = null;
    String sAudioOTAFolder = "";
    /**
     * Holds volume, mute and selected slot. updateAudioControl parses it from the device status,
     * and sendCommandAudioControl writes those three values back to the device.
     */
    EltadorAudioControlHeader eltadorAudioControlHeader = new EltadorAudioControlHeader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance restarts the app instead of rebuilding this screen from the saved
        // bundle, so none of the fields above ever need restoring.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_audio_setting);
        m_app = (EltadorApplication) getApplication();
        this.initDevice();
        // Keeps the display on while this activity is in front, so the screen does not sleep
        // during a long packet transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initView must run before initEvent and initLanguage, which both use toolbar and the text
        // and list views that initView looks up.
        initView();
        initEvent();
        initLanguage();
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        tvBuildinL = (TextView) findViewById(R.id.tvBuildinL);
        tvDownloadL = (TextView) findViewById(R.id.tvDownloadL);

        buildInObjList = (ListView) findViewById(R.id.list_buildin);
        buildinAudioObjAdapter = new BuildinAudioObjAdapter(this);
        buildInObjList.setAdapter(buildinAudioObjAdapter);

        downloadableObjList = (ListView) findViewById(R.id.list_download);
        downlopadAudioObjAdapter = new DownlopadAudioObjAdapter(this);
        downloadableObjList.setAdapter(downlopadAudioObjAdapter);
    }


    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buildInObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // Debounce shared by both lists through lastClickTime: a click accepted at t=5000
                // ms blocks any click at t=5800 on either list, and the next one is accepted at
                // t=6001.
                long curClickTime = System.currentTimeMillis();
                if (curClickTime - lastClickTime > 1000) {
                    lastClickTime = curClickTime;
                    Log.d("Nice7", "perform click!!!");
                    AudioObj audioObj = itemBuildIn.get(position);
                    snedSelectChange(audioObj);
                }
            }
        });

        this.downloadableObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                long curClickTime = System.currentTimeMillis();
                if (curClickTime - lastClickTime > 1000) {
                    lastClickTime = curClickTime;
                    Log.d("Nice7", "perform click!!!");
                    AudioObj audioObj = itemDownloadable.get(position);
                    // A downloadable entry starts the package transfer flow. Any other entry is
                    // already on the device and only needs a selection command.
                    if (audioObj.isDownloadable()) {
                        activeAudioObj = audioObj;
                        // The folder is kept for the transfer, because both the info JSON URL and
                        // the package file URL are built from it later.
                        sAudioOTAFolder = audioObj.sFoldername;
                        showAskDownloadAudio();
                    } else
                        snedSelectChange(audioObj);
                }
            }
        });
    }

    public void showAskDownloadAudio() {
        // The EditText given to the builder is replaced once setContentView installs
        // alert_confirm_d8 on the shown window. The width is widened to the full screen and the
        // background made transparent so the layout draws its own frame.
        final Dialog dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                .setView(new EditText(EltadorAudioSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-301A04"));
        initOkCancel(window);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // When the device is not in manager mode, nothing is downloaded here. The phase is
                // recorded as waiting and the inherited work-mode alert is shown instead.
                if (mEltadorDevice.isDeviceInManagerMode() == false) {
                    audioOtaPhase = AUDIO_OTA_PHASE.AUDIO_OTA_WAITING_MANAGER_MODE;
                    showWorkModeAlert();
                } else {
                    startDownloadAudioOTAData();
                }
            }
        });
    }

    public void sendAskDownloadAudioCommand() {
        // The progress dialog has a 2000 ms limit, and the reply handling below hides it earlier
        // through bSendAskDownloadAudio.
        showProgress("執行sendCommandAudioControl,請稍候....", 2000);
        // Two eight-digit uppercase hex fields: the command code, then the package length. A
        // 10441-byte file gives a second field of 000028C9.
        String sOTACommand = String.format(Locale.ENGLISH, "%08X%08X", WindowEltador.INT_Eltador_Ask_Start_Download_Audio, binFileLength);
        mEltadorDevice.sendUserCommand(sOTACommand);
        bSendAskDownloadAudio = true;
    }

    public void updateAskDownloadAudio() {
        if (bSendAskDownloadAudio) {
            bSendAskDownloadAudio = false;
            hideProgress();
        }
    }

    public void initFireware() {
        // Clears every value taken from a previous info JSON or package file, so a new transfer
        // cannot reuse old lengths, bytes or flags if a later step fails.
        otaModel = "";
        otaVersion = "";
        otaDate = "";
        otaLength = "";
        otaCRC32 = "";
        otaCheckSum = "";
        otaFileName = "";

        binFileLength = 0;
        packetIndexMax = 0;
        packetIndex = 0;
        packetLength = 0;
        allBytes = null;
        goNext = false;
        doneConfirmed = false;
        bOTAWaitingGetStatus = false;
    }

    public void startDownloadAudioOTAData() {
        this.initFireware();
        GetAudioOTAInfoTask getFWInfoTask = new GetAudioOTAInfoTask();
        String sAudioOTAFileName = mEltadorDevice.sAudioOTAFileName;
        // The info file URL is the base audio URL, the chosen folder, a slash and the device's
        // info file name. GetAudioOTAInfoTask reads it and continues with startDownloadFW on
        // success.
        getFWInfoTask.execute(mEltadorDevice.sAUDIOURL + sAudioOTAFolder + "/" + sAudioOTAFileName);
    }

    public void snedSelectChange(AudioObj audioObj) {
        // Picking an entry that is already selected sends nothing.
        if (audioObj.bSelect)
            return;
        // Stores the matching code's slot as index + 1. When codes repeat, the last match wins.
        // When none matches, the previous selection value stays and the command is still sent with
        // it.
        for (int i = 0; i < itemRobot.size(); i++) {
            if (itemRobot.get(i).compareTo(audioObj.sLanguagecode) == 0) {
                eltadorAudioControlHeader.nSelectLanguage = i + 1;
            }
        }
        sendCommandAudioControl();
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("A5-300T60"));
        tvBuildinL.setText(m_app.getString("A5-301T01"));
        tvDownloadL.setText(m_app.getString("A5-301T02"));
    }

    public void updateistView() {
        buildinAudioObjAdapter.notifyDataSetChanged();
        downlopadAudioObjAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen restarts the inherited view-state machine at the phone's
        // Bluetooth check before any device command is sent.
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        processViewState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateDeviceInfo() {

    }

    public void updateSetAudioControl() {
        // Hides the progress dialog only for a reply to this screen's own set command. The query
        // that follows then reloads the status, so the lists show what the device actually
        // applied.
        if (bSendAudioControl) {
            doHideProgress();
            bSendAudioControl = false;
        }
        queryAudioControl();
    }

    public void queryAudioControl() {
        // Setting view_state to the query state lets updateAudioControl recognize the next status
        // as this query's answer and close the 3000 ms progress dialog.
        showProgress("queryAudioControl,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Control_Query_Audio_Control;
        mEltadorDevice.sendQueryAudioControl();
    }

    private void UpdateUI() {
        // Each update flag is checked on its own, so one call can handle several kinds of reply,
        // in this order.
        if (mEltadorDevice.isAudioControlUpdate())
            updateAudioControl();
        if (mEltadorDevice.isSetAudioControlUpdate())
            updateSetAudioControl();
        if (mEltadorDevice.isAskDownloadAudioUpdate())
            updateAskDownloadAudio();
        if (mEltadorDevice.isDeviceInfoUpdate())
            updateDeviceInfo();
        if (mEltadorDevice.isOTAMcuUpdate()) {
            // Any packet-transfer reply also ends the wait for the start-download command, since
            // that reply means the device has started the transfer.
            if (bSendAskDownloadAudio) {
                bSendAskDownloadAudio = false;
                hideProgress();
            }
            processOTAMcuUpdate();
        }

    }

    @Override
    public void doMainJob() {
        // The lists are rendered from the current device status first. The list download is
        // posted, so it starts after this call returns.
        updateAudioControl();
        mHandler.sendEmptyMessage(handler_key.DOWNLOAD_AUDIO_LIST.ordinal());
    }

    //Mark: WindowEltador delegate
    @Override
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int packetType) {
        // The delegate may be called on any thread. Widget work happens only on the main thread,
        // so other threads go through mHandler's UPDATE_UI message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d("OTA", " didReceiveData = mainthread");
            UpdateUI();
        } else {
            Log.d("OTA", " didReceiveData = not mainthread");
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    public void processOTAOffset(byte data[]) {
        Log.d("Nice7", " processOTAOffset =" + otaPhase);
        SDKLog.c("timetest processOTAOffset bSending=" + bSending);
        // Byte 1 carries the device's retry count. It is used below to tell a new request for the
        // same offset from a duplicate of one already handled.
        int nRetryCount = (data[1] & 0xff);
        // bytes 2..5: little-endian offset reported by the device
        int packetIndexTmp = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
        // The offset is counted in 512-byte units. Bytes 00 10 00 00 give 4096, which is index 8.
        int packetIndexNew = packetIndexTmp / 512;
        // Duplicate filter: the same index with the same retry count is dropped, a lower index is
        // dropped, and a higher index or a new retry count is recorded and handled. otaProcess
        // resets both remembered values to 0 before each transfer.
        if (packetIndexNew == nLastOffsetKey) {
            if (nLastKetRepeatTimes == nRetryCount) {
                SDKLog.c("timetest nLastKetRepeatTimes == nRetryCount   nLastKetRepeatTimes=" + nLastKetRepeatTimes + "nRetryCount=" + nRetryCount);
                return;
            }
            nLastKetRepeatTimes = nRetryCount;
        } else if (packetIndexNew < nLastOffsetKey) {
            return;
        } else {
            nLastKetRepeatTimes = nRetryCount;
            nLastOffsetKey = packetIndexNew;
            SDKLog.c("timetest new offset nLastOffsetKey=" + nLastOffsetKey + " nLastKetRepeatTimes=" + nLastKetRepeatTimes);
        }
        SDKLog.c("timetest processOTAOffset nRetryCount=" + nRetryCount + " packetIndexNew=" + packetIndexNew);
        // When a send is already in progress this offset is dropped, although the filter above has
        // already recorded it.
        synchronized (this) {
            if (bSending) {
                SDKLog.c("timetest processOTAOffset bSending=true");
                return;
            }
        }
        // The pending timeout is cancelled before the resend, so an earlier packet's timer cannot
        // fire while this packet goes out. sendPacket starts a new one.
        cancelOTATimer();
        packetIndex = (data[2] & 0xff)
                + ((data[3] & 0xff) << 8)
                + ((data[4] & 0xff) << 16)
                + ((data[5] & 0xff) << 24);
        packetIndex = packetIndex / 512;
        otaPhase = 2;
        sendPacket();
        Log.d("Nice7", " processOTAOffset =" + otaPhase + "packetIndex= " + packetIndex);
    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");
        Intent intent = new Intent(EltadorAudioSettingActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top and finishes
        // the activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }

    public void downloadAudioList() {
        DownloadAudioListTask downloadAudioListTask = new DownloadAudioListTask();
        String sListFileName = mEltadorDevice.sListFileName;
        // Devices whose MAC address the application marks for audio test mode read the test list
        // file instead of the normal one.
        if (m_app.isAudioTestMode(mEltadorDevice.macAddress)) {
            sListFileName = mEltadorDevice.sListFileNameTest;
        }
        downloadAudioListTask.execute(mEltadorDevice.sAUDIOURL + sListFileName);
    }

    /**
     * Rebuilds itemAll from the "Eltador<modal>Audio" array. nIndex is the position in that array
     * and later indexes itemAll for playback. A JSON error keeps the items parsed so far, and
     * those are still split into lists.
     */
    public void createAudioObjList() {
        if (audioList != null) {
            itemAll.clear();
            JSONArray jStrings;
            try {
                // The array key includes the device model: a modal value of X1 selects the array
                // Eltador X1 Audio written without spaces.
                String sAudioObjRoot = String.format(Locale.ENGLISH, "Eltador%sAudio", mEltadorDevice.modal);
                jStrings = audioList.getJSONArray(sAudioObjRoot);
                for (int i = 0; i < jStrings.length(); i++) {
                    AudioObj audioObj = new AudioObj();
                    JSONObject object = (JSONObject) jStrings.get(i);
                    audioObj.nIndex = i;
                    audioObj.parserData(object);
                    itemAll.add(audioObj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This split also runs after a JSON error, so any entries parsed before the error
            // still appear.
            processAudioObjList();
        }

    }

    public void processAudioObjList() {
        if (audioList != null) {
            // The selected code is uppercased with a fixed English locale, so the text passed to
            // checkSelect does not depend on the phone's language setting.
            String sSelectAudioObjCode = getSelectAudioObjCode();
            if (sSelectAudioObjCode != null)
                sSelectAudioObjCode = sSelectAudioObjCode.toUpperCase(Locale.ENGLISH);
            itemBuildIn.clear();
            itemDownloadable.clear();
            for (int i = 0; i < itemAll.size(); i++) {
                AudioObj audioObj = itemAll.get(i);
                // Each entry's selection is cleared first, so only checkSelect against the current
                // device slot can mark it. Entries therefore cannot stay marked from an earlier
                // status.
                audioObj.bSelect = false;
                // Each entry gets the device's current code list before isBuildIn is read, so an
                // entry may move between the built-in and downloadable lists from one status to
                // the next.
                audioObj.setAudioObjData(itemRobot);
                if (audioObj.isBuildIn())
                    itemBuildIn.add(audioObj);
                else
                    itemDownloadable.add(audioObj);
                audioObj.checkSelect(sSelectAudioObjCode);
            }

            // Heights are measured after both lists are refilled, because setDynamicHeight asks
            // each adapter for its current rows.
            ListUtils.setDynamicHeight(buildInObjList);
            ListUtils.setDynamicHeight(downloadableObjList);
            updateistView();
        }
    }

    public String getSelectAudioObjCode() {
        // nSelectLanguage is 1-based. Value 2 with codes [0A01, 0B02] returns 0B02. Value 0, an
        // empty code list, or a value past the list's end all return null.
        int nIndex = eltadorAudioControlHeader.nSelectLanguage - 1;
        if (nIndex == -1)
            return null;
        if (itemRobot.size() == 0)
            return null;
        if (nIndex >= itemRobot.size())
            return null;
        String sSelectItem = itemRobot.get(nIndex);
        return sSelectItem;
    }

    public void updateAudioControl() {
        // Only a status that answers queryAudioControl closes the progress dialog and ends the
        // query state. Other status updates just refresh the lists.
        if (view_state == Eltador_Control_View_State.Eltador_Control_Query_Audio_Control) {
            SDKLog.c("Setting::updateAudioControl>>");
            hideProgress();
            view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
        }
        eltadorAudioControlHeader.parserData(mEltadorDevice.data_status_audio_control);
        //更新itemRobot
        itemRobot.clear();
        // Codes start at byte 4, two bytes each, printed as four uppercase hex digits. With a
        // count of 2 and bytes 01 02 0A 0B from offset 4, the list becomes 0102 and 0A0B.
        for (int i = 0, nOffset = 4; i < eltadorAudioControlHeader.nAudioCount; i++, nOffset += 2) {
            String sName = String.format("%02X%02X", mEltadorDevice.data_status_audio_control[nOffset] & 0xff,
                    mEltadorDevice.data_status_audio_control[nOffset + 1] & 0xff);
            itemRobot.add(sName);
        }
        //更新UI
        updateAudioControlUI();
    }

    public void updateAudioControlUI() {
        processAudioObjList();
    }

    public void sendCommandAudioControl() {
        showProgress("執行sendCommandAudioControl,請稍候....", 2000);
        // Three two-digit lowercase hex fields: volume 10, mute 0 and slot 2 give 0a0002.
        // bSendAudioControl lets the reply close the progress dialog.
        String sCommand = String.format(Locale.ENGLISH, "%02x%02x%02x", eltadorAudioControlHeader.nVolumeLevel, eltadorAudioControlHeader.nMute, eltadorAudioControlHeader.nSelectLanguage);
        mEltadorDevice.sendAudioControlCommand(sCommand);
        bSendAudioControl = true;
    }


    public void onPlay() {
        showProgress("onPlay,請稍候....", 2000);
        // nPlayAudioIndex indexes itemAll. The clip is played only after checkAudioTestFileExist
        // reports that the server has it; the answer comes back as an AUDIO_TEST_FILE_OK or
        // AUDIO_TEST_FILE_ERROR message.
        AudioObj audioObj = itemAll.get(nPlayAudioIndex);
        this.audioURL = String.format("%s%s/TEST.mp3", mEltadorDevice.sAUDIOURL, audioObj.sFoldername);
        checkAudioTestFileExist(this.audioURL);
    }


    public void playAudio(String sFileURL) {
        // A player is created only when none exists. killMediaPlayer nulls the field when playback
        // ends, so the next play usually starts with a new player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(sFileURL);
            // Preparation runs in the background, and the prepared listener below starts playback,
            // so this call returns before any audio is heard.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                killMediaPlayer();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
    }

    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                // reset comes before release. The field is nulled so later calls see that no
                // player exists.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*----------AudioOTA-------------------*/
    public void showOTAError(String msg) {
        // Shows the given text with a single OK button that closes the dialog. The OTA error
        // messages in mHandler use it.
        final Dialog dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                .setView(new EditText(EltadorAudioSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        final TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(msg);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.cancel();
            }
        });
    }

    protected void startDownloadFW() {
        // Builds the download dialog before the task starts; the task shows it in onPreExecute and
        // switches it from a spinner to a percentage once the file length is known.
        mProgressDialog = new ProgressDialog(EltadorAudioSettingActivity.this);
        mProgressDialog.setMessage(m_app.getString("A5-300A26"));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);

        // The package file comes from the same folder as the info JSON, under the Filename value
        // that the info JSON gave.
        String strURL = mEltadorDevice.sAUDIOURL + sAudioOTAFolder + "/" + otaFileName;
        final DownloadTask downloadTask = new DownloadTask(EltadorAudioSettingActivity.this);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // cancel(false) does not interrupt the thread. The read loop checks isCancelled
                // after each chunk and then stops with the result Cancel.
                downloadTask.cancel(false);
            }
        });
        downloadTask.execute(strURL);
    }

    ProgressDialog mProgressDialog;

    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download even if the screen
            // turns off. It is released in onPostExecute or onCancelled.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Error";
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                // resolveInFilesDir throws for a file name that leaves the files directory. The
                // catch below turns that into the task's error result.
                File file = resolveInFilesDir(otaFileName);
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return "Cancel";
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            // On cancel the wake lock is released and the dialog reference dropped. The partial
            // file stays on disk, and otaProcess is not called.
            mWakeLock.release();
            mProgressDialog = null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mWakeLock.release();
            mProgressDialog.dismiss();
            mProgressDialog = null;
            // Any non-null result, whether an HTTP error, a cancel or an exception's text, shows
            // the same generic failure message.
            if (result != null) {
                final Dialog dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                        .setView(new EditText(EltadorAudioSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(layoutParams);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                final TextView err_message = (TextView) window.findViewById(R.id.err_message);
                err_message.setText(m_app.getString("A5-300A27"));
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                initOk(window);
                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else {
                // Success hands the saved file to otaProcess, which checks it before anything is
                // sent to the device.
                otaProcess(otaFileName);
            }
        }
    }

    public void otaProcess(String fileName) {
        try {
            // Resets the retry count and the offset duplicate filter, so values from an earlier
            // transfer cannot suppress this transfer's first offset.
            nOtaRetryCount = 0;
            nLastOffsetKey = 0;
            nLastKetRepeatTimes = 0;
            File initialFile = resolveInFilesDir(fileName);
            InputStream in = new FileInputStream(initialFile);

            otaProgressDialog = new NiceProgressDialog(EltadorAudioSettingActivity.this);
            otaProgressDialog.setMessage(m_app.getString("A5-301T03"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);

            allBytes = new byte[(int) initialFile.length()];
            in.read(allBytes);
            binFileLength = allBytes.length;
            // The packet count is rounded up: a 10441-byte file gives 10441 / 1044 = 10.0009, so
            // 11 packets, and the last one carries 1 byte.
            packetIndexMax = (double) binFileLength / PACKET_BYTES;
            packetIndexMax = Math.round(Math.ceil(packetIndexMax));

            // Length and CRC32 come from the info JSON as hex text. The start command is sent only
            // when both match the downloaded bytes.
            if (Integer.parseInt(otaLength, 16) == binFileLength) {
                long nCRC32 = Long.parseLong(otaCRC32, 16);
                CRC32 crc = new CRC32();
                crc.update(allBytes, 0, allBytes.length);
                if (nCRC32 == crc.getValue()) {
                    try {
                        // A Chksum value that is not hex text throws here and is only logged.
                        // Nothing is sent, and the progress dialog remains open.
                        appcodeChksum = Long.parseLong(otaCheckSum, 16);
                        isFileValid = 1;
                        otaPhase = 0;
                        nRetryCount = 0;
                        bFWUpgradeSuccess = false;
                        bCheckSumSended = false;
                        // The heartbeat is stopped before the start command. processOTAMcuUpdate
                        // starts it again when the device reports flash done or flash failure.
                        stopHeartbeat();
                        sendAskDownloadAudioCommand();
                    } catch (Exception e) {
                        Log.d("Excetption in UpgradeFW", "exception=" + e.toString());
                    }
                } else {
                    Log.d("UpgradeFW", "Wrong CRC32");
                    // On a CRC32 or length mismatch the progress dialog is closed without any
                    // message to the user.
                    otaProgressDialog.dismiss();
                }
            } else {
                otaProgressDialog.dismiss();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File resolveInFilesDir(String fileName) throws IOException {
        // Both paths are made canonical before the prefix test. A name such as ../x, or . itself,
        // does not start with the files directory plus a separator, and so throws.
        File base = getFilesDir().getCanonicalFile();
        File file = new File(base, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    Timer otaProgressTimer = null;
    NiceProgressDialog otaProgressDialog;


    public void startOTATimer() {
        // Keeps at most one pending timeout. A running timer is cancelled and replaced, and the
        // new one fires once after nOTATimeout ms, so callers set nOTATimeout first.
        synchronized (this) {
            Log.d("Nice7", " startOTATimer");
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;

                Log.d("Nice7", " startOTATimer !=null" + nOTATimeout);
            } else {
                Log.d("Nice7", " startOTATimer ==null" + nOTATimeout);
            }
            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("Nice7", "startOTATimer on timeout");
                    // The TimerTask runs on the Timer's own thread, so the timeout handling is
                    // posted to the main looper before it touches dialogs or packet state.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            otaProcessTimeout();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }, nOTATimeout);
        }
    }

    public void cancelOTATimer() {
        Log.d("Nice7", " cancelOTATimer");
        // Synchronized with startOTATimer, because the main thread and the Timer thread both use
        // otaProgressTimer.
        synchronized (this) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }

    public void otaProcessTimeout() {
        Log.d("Nice7", " processOTADeviceTimeout otaPhase=" + otaPhase);
        SDKLog.c(" processOTADeviceTimeout otaPhase=" + otaPhase);
        // A timeout is reported only while packets are being sent. In any other phase it is logged
        // and ignored.
        if (audioOtaPhase == AUDIO_OTA_PHASE.AUDIO_OTA_SEND_PACKET) {
            otaPhase = -1;
            mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
        }
    }

    void sendPackRetry() {
        // The pre-increment allows three retries, each with a 6000 ms timer. The fourth call
        // reports that the device does not respond.
        if (++nOtaRetryCount > 3) {
            processOTADeviceTimeout();
        } else {
            nOTATimeout = 6 * 1000;
            startOTATimer();
        }
    }

    public void processOTADeviceTimeout() {
        Log.d("Nice7", " processOTADeviceTimeout otaPhase=" + otaPhase);
        // Marks the transfer as stopped and lets mHandler close the progress dialog and show the
        // error on the main thread.
        otaPhase = -1;
        mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
    }

    /**
     * Delay in milliseconds for the next startOTATimer. Callers set 15000 per packet, 6000 per
     * retry, 45000 for the offset request and 21000 for the reboot wait.
     */
    int nOTATimeout = 0;
    int nRetryCount = 0;
    boolean bFWUpgradeSuccess = false;
    boolean bCheckSumSended = false;
    boolean bAutoOTA = false;
    boolean bAutoOTAFirstTime = true;
    boolean needOTA = false;
    boolean oneTime = true;
    JSONObject fwUpgradeArray = null;
    String latestVersion = "";
    /**
     * Stays null until a confirm, offset reply or result sets it, so the phase checks in
     * otaProcessTimeout and processOTAMcuUpdate fail until then.
     */
    AUDIO_OTA_PHASE audioOtaPhase;

    // size in bytes of one firmware data packet
    private static final int PACKET_BYTES = 1044;

    protected final int PACKET_PER_TIMES = 8;

    protected final int OTA_IDLE = 0;
    protected final int OTA_ENTER_BOOT_MODE = 0x12;
    protected final int OTA_ENTER_BOOT_MODE_OK = 0x13;
    protected final int OTA_PING_BOOT_MODE = 0x14;
    protected final int OTA_PING_BOOT_MODE_OK = 0x15;
    protected final int OTA_RESULT = 6;
    protected final int OTA_RESULT_DONE = 7;
    protected final int OTA_RESULT_FAIL = 9;
    protected final int OTA_REBOOT = 0X08;

    /**
     * Reply codes for the packet transfer. processOTAMcuUpdate acts on three of them: flash
     * failure, offset and flash done.
     */
    protected final int OTA_MCU_ACK_DONE = 0x80;
    protected final int OTA_MCU_ACK_NEXT = 0x81;
    protected final int OTA_MCU_ACK_CURRENT = 0x83;
    protected final int OTA_MCU_ACK_PREVIOUS = 0x85;
    protected final int OTA_MCU_ACK_PACKAGE_FAIL = 0x87;
    protected final int OTA_MCU_ACK_CRC_FAIL = 0x89;
    protected final int OTA_MCU_ACK_FLASH_FAIL = 0x8A;
    protected final int OTA_MCU_ACK_OFFSET = 0x8D;
    protected final int OTA_MCU_RESTART_OTA = 0X8F;
    protected final int OTA_MCU_WRITE_FLASH_DONE = 0x90;
    protected final int OTA_MCU_WRITE_FLASH_ERROR = 0x91;

    /**
     * Set to -1 when the device stops responding, 2 while packets go out and 10 while waiting for
     * a reboot. showRebootFail checks it against 1 to choose its message.
     */
    int otaPhase = -1;
    String otaVersion = "";
    String otaModel = "";
    /**
     * Filled from the info JSON. Length, CRC32 and Chksum are hex text that otaProcess parses.
     */
    String otaLength = "";
    String otaDate = "";
    String otaCheckSum = "";
    String otaFileName = "";
    String otaCRC32 = "";

    long appcodeChksum = 0;
    int isFileValid = 0;
    boolean isResponse = false;
    int binFileLength = 0;
    /**
     * Holds a whole number of packets as a double, so updateProgress divides in floating point.
     */
    double packetIndexMax = 0;
    /**
     * Index of the next packet to send. sendCurrentPacket advances it after each frame, and device
     * offset replies overwrite it.
     */
    int packetIndex = 0;
    int packetLength = 0;
    byte[] allBytes = null;
    boolean goNext = false;
    boolean doneConfirmed = false;

    boolean online = true;

    protected void startWaitReboot() {
        // The reboot wait uses a 21000 ms timer against a 20000 ms progress dialog, so the
        // dialog's limit passes before the timer fires.
        otaProgressDialog.dismiss();
        otaPhase = 10;
        nOTATimeout = 20 * 1000 + 1000;
        bFWUpgradeSuccess = true;
        startOTATimer();
        showProgress("等待機器人重新開機,請稍候....", 20 * 1000);

    }

    protected void showRebootFail() {
        Log.d("Nice7", " showRebootFail");
        // The message depends on whether the transfer was still entering boot mode (phase 1) or
        // waiting for the reboot. The phase is then reset to -1.
        String sError = (otaPhase == 1) ? "進入Bootmode逾時" : "重新開機逾時";
        showFailMsg(sError);
        otaPhase = -1;
    }

    protected void updateProgress() {
        // Truncated percentage: packet 5 of 11 gives 45.45, shown as 45. After the last packet
        // packetIndex equals packetIndexMax, giving 100.
        int progressInt = (int) ((packetIndex * 100) / packetIndexMax);
        otaProgressDialog.setProgress(progressInt);
    }

    protected void showFWUpgradeSuccess() {
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = (TextView) window.findViewById(R.id.message);
        // OK re-queries the audio status, so the lists show the newly transferred package with its
        // current selection.
        message.setText(m_app.getString("C3-100A05") + m_app.getString("C301A12"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                queryAudioControl();
            }
        });
    }

    protected void deviceReadyInBootMode() {
        // Cancels any boot-mode timeout and sends from the current packetIndex, leaving otaPhase
        // at 2 for the send.
        cancelOTATimer();
        nRetryCount = 0;
        otaPhase = 2;
        sendPacket();
        goNext = false;
    }

    protected void processOTAMcuUpdate() {
        // Other reply codes are ignored. Failure and done act only while packets are being sent,
        // so a repeated report after the phase has changed does nothing.
        switch (mEltadorDevice.data_ota_mcu) {
            case OTA_MCU_ACK_FLASH_FAIL:
                if (audioOtaPhase == AUDIO_OTA_PHASE.AUDIO_OTA_SEND_PACKET) {
                    audioOtaPhase = AUDIO_OTA_PHASE.AUDIO_OTA_FAIL;
                    Log.d("Nice7", "ELTADOR_AUDIO_OTA_MCU_ACK_FLASH_FAIL");
                    cancelOTATimer();
                    if (this.otaProgressDialog != null) {
                        this.otaProgressDialog.dismiss();
                    }
                    bFWUpgradeSuccess = false;
                    startHeartbeat();
                    showUpgradeFail();
                }
                break;
            case OTA_MCU_ACK_OFFSET:
                Log.d("Nice7", "OTA_MCU_ACK_CURRENT Resend current packet" + mEltadorDevice.data_ota_mcu);
                // An offset reply always moves into the sending phase and sends the packet number
                // the device asked for, so the device paces the transfer and can request a packet
                // again.
                audioOtaPhase = AUDIO_OTA_PHASE.AUDIO_OTA_SEND_PACKET;
                packetIndex = mEltadorDevice.data_packet_no;
                sendPacket();
                goNext = false;
                break;
            case OTA_MCU_WRITE_FLASH_DONE:
                Log.d("Nice7", "ELTADOR_AUDIO_OTA_MCU_WRITE_FLASH_DONE");
                if (audioOtaPhase == AUDIO_OTA_PHASE.AUDIO_OTA_SEND_PACKET) {
                    audioOtaPhase = AUDIO_OTA_PHASE.AUDIO_OTA_SUCCESS;
                    cancelOTATimer();
                    if (this.otaProgressDialog != null) {
                        this.otaProgressDialog.dismiss();
                    }
                    bFWUpgradeSuccess = true;
                    startHeartbeat();
                    mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                }
                break;
        }

    }


    public void sendAskOffsetCommand() {
        // A 45000 ms timeout covers the device's answer to this request.
        nOTATimeout = 45 * 1000;
        startOTATimer();
        mEltadorDevice.sendUserCommand("3F77");
    }


    /**
     * Guards sendPacket from being entered again while it runs. processOTAOffset also reads it
     * under the activity's lock.
     */
    boolean bSending = false;

    private void sendPacket() {
        if (bSending)
            return;
        bSending = true;
        Log.d("Nice7", " 77777 sendPacket =" + otaPhase + "packetIndex= " + packetIndex);

        if (packetIndex < 0) {
            // A negative index is clamped, so the first packet is sent instead of reading before
            // the start of the file.
            packetIndex = 0;
        }
        nPacketDp = 0;
        // When packetIndex equals packetIndexMax, the call still reaches sendCurrentPacket. That
        // method then sends nothing, so no timer is started for that call, but TICK_TIME is still
        // posted.
        if (packetIndex <= packetIndexMax) {
            {
                sendCurrentPacket();
                nOTATimeout = 15 * 1000;
                startOTATimer();
            }
        }
        // The progress tick is posted whether or not a packet went out, so the dialog also updates
        // after the last packet.
        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        bSending = false;
    }

    int nPacketDp = 0;

    private void sendCurrentPacket() {
        // Sends nothing once packetIndex reaches packetIndexMax, leaving packetIndex unchanged.
        if (this.packetIndex < packetIndexMax) {
            {
                try {
                    if (this.packetIndex == 208) {
                        Log.d("XX", "XX");
                    }
                    Log.d("Nice7", "packetIndex=" + packetIndex);
                    if ((this.packetIndex == 0) || (this.packetIndex == packetIndexMax - 1)) {
                        Log.d("SendPacket", "start time=" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                    }
                    // The last packet carries only what remains: with 10441 bytes, packet 10 gets
                    // 10441 - 10440 = 1 byte, and earlier packets are capped at 1044.
                    this.packetLength = this.binFileLength - (packetIndex * PACKET_BYTES);

                    if (this.packetLength > PACKET_BYTES) {
                        this.packetLength = PACKET_BYTES;
                    }
                    // Frame layout: bytes 0 and 1 are 55 BB, 2 and 3 the big-endian length, 4 to 7
                    // fixed bytes, 8 and 9 the big-endian packet index, then data, then one
                    // checksum byte.
                    int nHeaderSize = 11;
                    byte[] frame = new byte[nHeaderSize + packetLength];

                    // The length field counts 2 index bytes, 4 fixed bytes and the data: 1044 data
                    // bytes give 1050, written as 04 1A.
                    int nCnoLenght = 2 + 4 + packetLength;
                    frame[0] = 0x55;
                    frame[1] = (byte) 0xbb;
                    frame[2] = (byte) (nCnoLenght / 256);
                    frame[3] = (byte) (nCnoLenght % 256);


                    frame[4] = (byte) 0xe0;
                    frame[5] = (byte) 0x01;
                    frame[6] = (byte) 0x00;
                    frame[7] = (byte) 0x00;

                    // The index field has two bytes: packet 300 is written as 01 2C.
                    frame[8] = (byte) (packetIndex / 256);
                    frame[9] = (byte) (packetIndex % 256);

                    int nOffset = packetIndex * PACKET_BYTES;
                    System.arraycopy(this.allBytes, nOffset, frame, 10, packetLength);
                    // The checksum covers every byte before the last one and is stored in that
                    // last byte.
                    frame[nHeaderSize + packetLength - 1] = (byte) EltadorUtils.getCheckSumByte(frame, nHeaderSize + packetLength - 1);
                    sendBinaryCommand(frame, 0);
                    // Advanced only after the frame is handed off. An exception skips this, so the
                    // same packet is sent again on the next call.
                    packetIndex++;
                } catch (Exception e) {
                    Log.d("GG", "GG=");
                }
            }
        }
    }

    public void sendBinaryCommand(byte[] ret, int len) {
        Log.d("Nice7", "sendBinaryCommand >>");
        mEltadorDevice.sendBinaryCommand(ret);
        Log.d("Nice7", "sendBinaryCommand <<");
    }


    protected void showUpgradeFail() {
        // Shows the transfer failure message with a single OK button. processOTAMcuUpdate calls it
        // on a flash failure.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        final TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-301A12"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        this.initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    private void showRuningHitDialog() {
        // Reuses the inherited dialog field once it exists, setting its content and listeners
        // again on each show. Confirming restarts the whole transfer from the info JSON.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                    .setView(new EditText(EltadorAudioSettingActivity.this)).create();
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initOkCancel(window);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        final TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A5-301T13"));
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                    startDownloadAudioOTAData();
                }
            }
        });
    }

    private class GetAudioOTAInfoTask extends AsyncTask<String, Void, Boolean> {

        String sJsonTxt = "";
        int errType = 0;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // setFollowRedirects is static, so turning redirects off here also affects later
                // HttpURLConnection use in this process.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String inputLine;
                StringBuilder strBuild = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined with newline characters. The text is parsed only in
                    // onPostExecute on the main thread.
                    strBuild.append(inputLine + "\n");
                }
                in.close();
                sJsonTxt = strBuild.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hide();
            if (result == true) {
                try {
                    fwUpgradeArray = new JSONObject(sJsonTxt);
                    // All seven keys must be present. A missing key throws JSONException, which is
                    // only logged, and no download starts.
                    otaModel = fwUpgradeArray.getString("Model");
                    otaVersion = fwUpgradeArray.getString("Version");
                    otaDate = fwUpgradeArray.getString("Date");
                    otaLength = fwUpgradeArray.getString("Length");
                    otaCRC32 = fwUpgradeArray.getString("CRC32");
                    otaCheckSum = fwUpgradeArray.getString("Chksum");
                    otaFileName = fwUpgradeArray.getString("Filename");
                    startDownloadFW();
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            } else {
                final Dialog dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                        .setView(new EditText(EltadorAudioSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(layoutParams);
                window.setBackgroundDrawableResource(android.R.color.transparent);

                final TextView err_message = (TextView) window.findViewById(R.id.err_message);
                err_message.setText(m_app.getString("A5-300A27"));
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                initOk(window);
                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.cancel();
                    }
                });
            }
        }
    }

    private class DownloadAudioListTask extends AsyncTask<String, Void, Boolean> {

        String sJsonTxt = "";
        int errType = 0;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String inputLine;
                StringBuilder strBuild = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    strBuild.append(inputLine + "\n");
                }
                in.close();
                sJsonTxt = strBuild.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hide();
            if (result == true) {
                try {
                    // A parse failure leaves the previous audioList in place, and only the error
                    // is logged.
                    audioList = new JSONObject(sJsonTxt);
                    createAudioObjList();
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            } else {
                final Dialog dialog = new AlertDialog.Builder(EltadorAudioSettingActivity.this)
                        .setView(new EditText(EltadorAudioSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(layoutParams);
                window.setBackgroundDrawableResource(android.R.color.transparent);

                final TextView err_message = (TextView) window.findViewById(R.id.err_message);
                err_message.setText(m_app.getString("A5-300A27"));
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                initOk(window);
                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing())
                            dialog.cancel();
                    }
                });
            }
        }
    }
    //MARK: --------------inner adapter -------------------------------

    public class DownlopadAudioObjAdapter extends BaseAdapter {
        /**
         * Lists the entries that are not built in. Rows for packages still to be downloaded use a
         * different text color from those already on the device.
         */
        private LayoutInflater mInflater;
        private EltadorAudioSettingActivity mContext;


        public DownlopadAudioObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = (EltadorAudioSettingActivity) context;
        }

        @Override
        public int getCount() {
            return itemDownloadable.size();
        }

        @Override
        public Object getItem(int arg0) {
            return itemDownloadable.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            // Recycled row views keep their Holder in the view tag, so each row looks up its child
            // views only once.
            if (convertView == null) {
                convertView = LayoutInflater.from(EltadorAudioSettingActivity.this).inflate(R.layout.audio_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            AudioObj audioObj = itemDownloadable.get(position);
            // The row keeps the entry's itemAll index, which onPlay needs, not its position in
            // this list.
            holder.nIndex = audioObj.nIndex;
            holder.getAudioNameView().setText(m_app.getString(audioObj.getNameID()));
            if (audioObj.isDownloadable()) {
                holder.getAudioNameView().setTextColor(getResources().getColor(R.color.d8t3));
            } else {
                holder.getAudioNameView().setTextColor(getResources().getColor(R.color.d8title));
            }

            if (audioObj.bSelect) {
                holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
            } else {
                holder.getSelectStatusImageView().setImageResource(R.drawable.air);
            }

            holder.play_audio = holder.getPlayAusioImageView();
            holder.play_audio.setTag(holder);

            // A new touch listener is set on every bind, replacing the one from the row's previous
            // entry, so the holder read from the tag names the current entry.
            holder.play_audio.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.voice_test_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.voice_test_n);
                            Holder hd = (Holder) v.getTag();
                            nPlayAudioIndex = hd.nIndex;
                            // The thread only posts PLAY_AUDIO. mHandler then runs onPlay on the
                            // main thread with the index stored just before.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendEmptyMessage(handler_key.PLAY_AUDIO.ordinal());
                                }
                            }).start();
                            break;
                    }
                    // Returning true consumes every touch, so the image change and the play
                    // request happen on this icon without reaching the row's click handling.
                    return true;
                }
            });
            return convertView;
        }

        class Holder {
            /**
             * Child views are found lazily on first use and then cached for the life of the row
             * view.
             */
            TextView audio_name;
            ImageView select_status;
            ImageView play_audio;
            View view;
            int nIndex;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getAudioNameView() {
                if (audio_name == null) {
                    audio_name = (TextView) view.findViewById(R.id.audio_name);
                }
                return audio_name;
            }

            public ImageView getSelectStatusImageView() {
                if (select_status == null) {
                    select_status = (ImageView) view.findViewById(R.id.select_status);
                }
                return select_status;
            }

            public ImageView getPlayAusioImageView() {
                if (play_audio == null) {
                    play_audio = (ImageView) view.findViewById(R.id.play_audio);
                }
                return play_audio;
            }
        }
    }

    public class BuildinAudioObjAdapter extends BaseAdapter {
        /**
         * Same row binding as the downloadable adapter, but over itemBuildIn and always with the
         * title text color.
         */
        private LayoutInflater mInflater;
        private EltadorAudioSettingActivity mContext;


        public BuildinAudioObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = (EltadorAudioSettingActivity) context;
        }

        @Override
        public int getCount() {
            return itemBuildIn.size();
        }

        @Override
        public Object getItem(int arg0) {
            return itemBuildIn.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Holder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(EltadorAudioSettingActivity.this).inflate(R.layout.audio_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            AudioObj audioObj = itemBuildIn.get(position);
            holder.nIndex = audioObj.nIndex;
            holder.getAudioNameView().setText(m_app.getString(audioObj.getNameID()));
            holder.getAudioNameView().setTextColor(getResources().getColor(R.color.d8title));

            if (audioObj.bSelect) {
                holder.getSelectStatusImageView().setImageResource(R.drawable.icon_selected);
            } else {
                holder.getSelectStatusImageView().setImageResource(R.drawable.air);
            }
            holder.play_audio = holder.getPlayAusioImageView();
            holder.play_audio.setTag(holder);
            holder.play_audio.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setImageResource(R.drawable.voice_test_p);
                            break;
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setImageResource(R.drawable.voice_test_n);
                            Holder hd = (Holder) v.getTag();
                            nPlayAudioIndex = hd.nIndex;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendEmptyMessage(handler_key.PLAY_AUDIO.ordinal());
                                }
                            }).start();
                            break;
                    }
                    return true;
                }
            });
            return convertView;
        }

        class Holder {
            TextView audio_name;
            ImageView select_status;
            ImageView play_audio;
            View view;
            int nIndex;

            public Holder(View view) {
                this.view = view;
            }

            public TextView getAudioNameView() {
                if (audio_name == null) {
                    audio_name = (TextView) view.findViewById(R.id.audio_name);
                }
                return audio_name;
            }

            public ImageView getSelectStatusImageView() {
                if (select_status == null) {
                    select_status = (ImageView) view.findViewById(R.id.select_status);
                }
                return select_status;
            }

            public ImageView getPlayAusioImageView() {
                if (play_audio == null) {
                    play_audio = (ImageView) view.findViewById(R.id.play_audio);
                }
                return play_audio;
            }
        }
    }

    private enum handler_key {
        /**
         * Messages carry the ordinal of one of these keys as what, and handleMessage maps it back
         * through values(), so the order here only needs to agree with itself.
         */
        UPDATE_UI,
        DISCONNECT,
        DOWNLOAD_AUDIO_LIST,
        PLAY_AUDIO,
        TICK_TIME,
        FW_UPGRADE_SUCCESS,
        AUTO_OTA,
        OTA_DEVICE_NOT_RESPONSE,
        PROCESS_VIEW_STATE,
        OTA_ERR,
        AUDIO_TEST_FILE_OK,
        AUDIO_TEST_FILE_ERROR,
        AUTO_UPDATE_FW
    }

    //MARK: Handler
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what value outside the ordinal range would throw here. Keys without a case fall to
            // default and do nothing.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case DOWNLOAD_AUDIO_LIST:
                    downloadAudioList();
                    break;
                case PLAY_AUDIO:
                    onPlay();
                    break;
                case FW_UPGRADE_SUCCESS:
                    showFWUpgradeSuccess();
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                case OTA_DEVICE_NOT_RESPONSE:
                    // The progress dialog is closed only if it is still showing, because the
                    // flash-failure path may already have dismissed it.
                    if (otaProgressDialog != null && otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                    }
                    String sError = m_app.getString("A5-301A12");
                    showOTAError(sError);
                    break;
                case OTA_ERR:
                    sError = m_app.getString("A5-300A27");
                    showOTAError(sError);
                    break;
                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                case AUDIO_TEST_FILE_OK:
                    playAudio(audioURL);
                    break;
                case AUDIO_TEST_FILE_ERROR:
                    String sErr = m_app.getString("A5-300A27");
                    showMessage(sErr);
                    break;
                case AUTO_UPDATE_FW:
                    doFWUpgrade();
                    break;
                default:
                    break;
            }
        }
    };

    public void doFWUpgrade() {
    }

    public void checkAudioTestFileExist(final String sFileURL) {
        // Sends a HEAD request on a new thread so the network call stays off the main thread. A
        // 200 reply posts AUDIO_TEST_FILE_OK, and any other code or an exception posts
        // AUDIO_TEST_FILE_ERROR.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con = (HttpURLConnection) new URL(sFileURL).openConnection();
                    con.setRequestMethod("HEAD");
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        mHandler.sendEmptyMessage(handler_key.AUDIO_TEST_FILE_OK.ordinal());
                    } else {
                        mHandler.sendEmptyMessage(handler_key.AUDIO_TEST_FILE_ERROR.ordinal());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(handler_key.AUDIO_TEST_FILE_ERROR.ordinal());
                }
            }
        }.start();
    }

    Boolean bOtaLanMode = true;
    Boolean bOTAWaitingGetStatus = false;
    int nOtaRetryCount = 0;
    /**
     * Last offset index and retry count handled by processOTAOffset's duplicate filter. otaProcess
     * resets both before each transfer.
     */
    int nLastOffsetKey = 0;
    int nLastKetRepeatTimes = 0;
    /**
     * Set by onPlay and read when AUDIO_TEST_FILE_OK arrives, so that message plays the most
     * recently requested clip.
     */
    String audioURL = "";
    String sSelectLanguageCode = "";

    @Override
    public void deviceDisconnected() {
        // Losing the device connection leaves this screen through the inherited
        // swapToMainControlPage.
        swapToMainControlPage();
    }

    //Utility
    public static class ListUtils {
        public static void setDynamicHeight(ListView listView) {
            // Sets the list's height to fit all its rows, for lists placed inside a scrolling
            // parent. Each row is measured with an unspecified height spec.
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            // 计算每个item的宽高，重新设置ListView的宽高
            int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED); // 宽度
            int height = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView); // 获取子项
                listItem.measure(width, View.MeasureSpec.UNSPECIFIED); //计算子项宽高
                height += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Height is the sum of the rows plus a divider between each pair: three 120-pixel rows
            // with a 2-pixel divider give 360 + 4 = 364.
            params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1)); // 重新设置ListView宽高
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Phases of the audio package transfer. This screen moves through waiting for manager mode and
     * sending packets to success or failure, and the phase checks in processOTAMcuUpdate and
     * otaProcessTimeout read it.
     */
    enum AUDIO_OTA_PHASE {
        AUDIO_OTA_NONE,
        AUDIO_OTA_WAITING_MANAGER_MODE,
        AUDIO_OTA_DOWNLOAD_OTA_FILE,
        AUDIO_OTA_SEND_PACKET,
        AUDIO_OTA_WAITING_RESULT,
        AUDIO_OTA_SUCCESS,
        AUDIO_OTA_FAIL
    }
}
