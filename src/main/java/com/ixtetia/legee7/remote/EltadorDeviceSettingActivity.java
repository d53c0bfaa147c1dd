/*
 * Runs a device settings screen that shows model, name and firmware version, renames the device,
 * resets it to defaults, edits voice language and volume, and performs a firmware over-the-air
 * update. The update runs in this order: checkUpgradeTask fetches a JSON description,
 * checkFWVersion decides whether to offer it, DownloadTask saves the image under the app files
 * directory, otaProcess checks its length and CRC32, and an ask-download command starts the
 * transfer. After that, packets go out in answer to offset acknowledgements from the device until
 * it reports flash done or flash fail. Device replies arrive in didReceiveData and reach the main
 * thread through mHandler, whose messages carry handler_key ordinals. fwOtaPhase is the shared
 * state that tells disconnects, device-info updates and timeouts how to react. A one-shot timer
 * that is restarted for each packet turns silence from the device into an error dialog.
 */
package com.ixtetia.legee7.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.ixtetia.legee7.FileUtil;
import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.NiceProgressDialog;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.TinyDB;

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
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.windowframework.EltadorAudioControlHeader;
import tw.com.eltador.windowframework.EltadorUtils;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

/**
 * Nearly all fields are touched only on the main thread; the exceptions are the java.util.Timer
 * callbacks, which either post back to mHandler or change the tap-gesture flags.
 */
public class EltadorDeviceSettingActivity extends EltadorControlModuleBaseActivity {
    Toolbar toolbar;
    TextView dailyMaintain, tvDeviceVersion, tvDeviceVersionNum, tvReset;
    TextView tvUpdateFW, tvAudioTitle, tvAudioLanguageL, tvAudioLanguage, tvAudioVloumeL, tvRename, createVoice;
    TextView tvRobotName,tvEltadorModelL,tvEltadorModel;
    SeekBar volumeSeekbar;
    /**
     * Coarse update state. deviceDisconnected, doMainJob, updateDeviceInfo and
     * processOTADeviceTimeout each branch on it, so setting it in the wrong place changes how a
     * reboot, a drop or a timeout is handled.
     */
    FW_OTA_PHASE fwOtaPhase = FW_OTA_PHASE.FW_OTA_NONE;
    /**
     * Makes the model-based hiding in initView run only once per instance.
     */
    boolean bSetToolPosition = false;
    ImageView iv_create ;
    RelativeLayout rlRename;
    LinearLayout layout_audio;
    /**
     * versionData is refreshed from the device's hardwareVersion in updateDeviceInfo;
     * checkFWVersion replaces a null or empty value with V1.0.0 before comparing.
     */
    String modelData = "", versionData = "";
    /**
     * Filled from the update JSON in CheckUpgradeTask; otaLength, otaCRC32 and otaCheckSum hold
     * hexadecimal text that otaProcess parses with radix 16.
     */
    String otaModel = "", otaVersion = "", latestVersion = "", otaFileName = "", otaLength = "", otaCRC32 = "";
    String otaCheckSum = "", otaDate = "";
    /**
     * Numeric step marker: -1 after a timeout, 0 once the image passes its checks, 10 after a
     * flash-done or flash-fail report. The shown code only logs it otherwise.
     */
    int otaPhase = -1;
    long appcodeChksum = 0;
    int isFileValid = 0;
    boolean isResponse = false;
    Boolean isEng = false;
    int clickCount = 0;
    ProgressDialog mProgressDialog;
    int binFileLength = 0;
    /**
     * Packet count as a double: the image length divided by 1044 and rounded up, so it can be
     * compared directly with packetIndex.
     */
    double packetIndexMax = 0;
    /**
     * Zero-based index of the next packet. The device can overwrite it with the packet number it
     * asks for, which is how resends happen.
     */
    int packetIndex = 0;
    int packetLength = 0;
    /**
     * The whole firmware image held in memory; sendCurrentPacket slices packets out of it.
     */
    byte[] allBytes = null;
    boolean goNext = false;
    boolean doneConfirmed = false;
    boolean online = true;
    boolean popup = false;
    /**
     * Each flag opens a 2-second tap window for one hidden gesture; both gestures count taps in
     * the same nClickCount.
     */
    boolean bStartClick = false, bStartClickOld = false;
    int nClickCount = 0;
    NiceProgressDialog otaProgressDialog;
    /**
     * One-shot timeout timer; replaced and cancelled only under lockObj in cancelOTATimer.
     */
    Timer otaProgressTimer = null;
    /**
     * Delay in milliseconds for the next startOTATimer call: 15000 after a packet, 12000 from
     * updateTick.
     */
    int nOTATimeout = 0;
    int nRetryCount = 0;
    boolean bFWUpgradeSuccess = false;
    boolean bCheckSumSended = false;
    boolean bAutoOTA = false;
    boolean bAutoOTAFirstTime = true;
    boolean needOTA = false;
    boolean oneTime = true;
    int nOtaRetryCount = 0;
    Object lockObj = new Object();
    Object lockLogObj = new Object();
    Boolean bForceUpdateFW = false;
    /**
     * Time of the last packet send. otaProcess resets it to 0 so the first checkCommandTimimg call
     * passes.
     */
    long lastSendOtaTime = 0;
    String sOtaVersion;
    JSONObject fwUpgradeArray = null;
    /**
     * Shown after "#" in showOTAError: 2 for a bad or unreadable image, 4 for no reply during
     * packet sending, 5 for a disconnect during packet sending.
     */
    int nOtaErrorCode = 0;
    Boolean bScheduleUpdateFW = false;

    /**
     * Set when a volume command is sent, so only the reply to this screen's own command hides its
     * progress indicator.
     */
    boolean bSendAudioControl = false;
    EltadorAudioControlHeader audioControlHeader = new EltadorAudioControlHeader();
    /**
     * Makes updateAskDownloadFW act once per ask-download command, even if several device-info
     * packets carry the flag.
     */
    boolean bSendAskDownloadFW = false;
    boolean bWaitingRebootForOTA = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated instance from saved state restarts the app and returns at once, so none of
        // the screen setup below runs for it.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        // The screen stays on while this activity is visible, which matters during a long packet
        // transfer.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SDKLog.c("DeviceSettingD7Activity onCreate ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eltador_device_setting);
        initView();
        initEvent();
        initLanguage();
        // An intent extra of exactly "Y" turns on the automatic update. doMainJob then clicks the
        // update button once and checkFWVersion forces the prompt.
        String sAuto = getIntent().getStringExtra("AutoOTA");
        if (sAuto != null) {
            if (sAuto.equals("Y")) {
                bAutoOTA = true;
            }
        }
    }

    private void initLanguage() {
        toolbar_title.setText(m_app.getString("C300T01"));
        dailyMaintain.setText(m_app.getString("C300T01"));
        tvDeviceVersion.setText(m_app.getString("C300T03"));
        tvUpdateFW.setText(m_app.getString("C300T04"));
        tvReset.setText(m_app.getString("C300T06"));
        tvRename.setText(m_app.getString("C300T05"));
        tvAudioTitle.setText(m_app.getString("C300T07"));
        tvAudioLanguageL.setText(m_app.getString("C3-200T01"));
        tvAudioVloumeL.setText(m_app.getString("C300T10"));
        createVoice.setText(m_app.getString("C300T09"));
        tvEltadorModelL.setText(m_app.getString("C300T02"));
        // The model enum is turned into display text by WindowEltador, and the name comes from the
        // device object as it is.
        tvEltadorModel.setText(WindowEltador.getFullModelString(mEltadorDevice.eltadorModel));
        tvRobotName.setText(mEltadorDevice.name);
    }

    private void initView() {
        dailyMaintain = (TextView) findViewById(R.id.dailyMaintain);
        tvDeviceVersion = (TextView) findViewById(R.id.version);
        tvDeviceVersionNum = (TextView) findViewById(R.id.versionNum);
        tvUpdateFW = (TextView) findViewById(R.id.update);
        tvReset = (TextView) findViewById(R.id.reset);
        tvRename = (TextView) findViewById(R.id.tvRename);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        tvAudioTitle = (TextView) findViewById(R.id.tvAudioTitle);
        tvAudioLanguageL = (TextView) findViewById(R.id.tvAudioLanguageL);
        tvAudioLanguage = (TextView) findViewById(R.id.tvAudioLanguage);
        tvAudioVloumeL = (TextView) findViewById(R.id.tvAudioVloumeL);
        tvRobotName = (TextView) findViewById(R.id.tvRobotName);
        tvEltadorModelL = (TextView) findViewById(R.id.tvEltadorModelL);
        tvEltadorModel = (TextView) findViewById(R.id.tvEltadorModel);
        volumeSeekbar = (SeekBar) findViewById(R.id.volumeSeekbar);
        createVoice = (TextView) findViewById(R.id.createVoice);
        iv_create = (ImageView) findViewById(R.id.iv_create);
        layout_audio = (LinearLayout) findViewById(R.id.layout_audio);

        rlRename = (RelativeLayout)findViewById(R.id.rlRename);
        RelativeLayout layaout_fw_version = (RelativeLayout)findViewById(R.id.layaout_fw_version);
        RelativeLayout layout_update_fw = (RelativeLayout)findViewById(R.id.layout_update_fw);
        RelativeLayout layout_reset = (RelativeLayout)findViewById(R.id.layout_reset);
        // For Model_198, Model_288 and Model_298 the audio, version, update and reset sections are
        // hidden. Model_368 and Model_388 keep only the version row among these. Every other model
        // shows all of them.
        if (!bSetToolPosition) {
            switch (mEltadorDevice.eltadorModel) {
                case Model_198:
                case Model_288:
                case Model_298:
                    layout_audio.setVisibility(View.GONE);
                    layaout_fw_version.setVisibility(View.GONE);
                    layout_update_fw.setVisibility(View.GONE);
                    layout_reset.setVisibility(View.GONE);
                    break;
                case Model_368:
                case Model_388:
                    layout_audio.setVisibility(View.GONE);
                    layout_update_fw.setVisibility(View.GONE);
                    layout_reset.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            bSetToolPosition = true;
        }
    }

    private void initEvent() {
        tvUpdateFW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce on lastClickTime, which every debounced button shares: a tap within
                // 1000 ms of the last accepted tap on any of them is dropped. For example, taps at
                // 0 and 600 ms lead to one action; a tap at 1200 ms is accepted because the
                // baseline is still 0.
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                // The update check runs in boot mode or in manager mode. In any other mode the
                // user gets the work-mode alert and no network request is made.
                if (mEltadorDevice.isDeviceInBootMode()) {
                    checkUpgradeTask();
                } else if (!mEltadorDevice.isDeviceInManagerMode()) {
                    showWorkModeAlert();
                } else {
                    checkUpgradeTask();
                }
            }
        });
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                // The reset command is sent only after the user confirms in the dialog.
                showResetDefaultConfirm();
            }
        });
        rlRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                // The row and the label both open the same rename dialog, each behind the shared
                // debounce.
                showRename();
            }
        });
        tvRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                showRename();
            }
        });
        // toolbar back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only the finger release sends a command, so one drag produces one audio-control command
        // with the final position.
        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendCommandAudioControl();
            }
        });
        tvAudioLanguageL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                // The language picker is a separate screen; when this screen resumes, the base
                // view-state machine runs again.
                Intent it = new Intent(EltadorDeviceSettingActivity.this , EltadorAudioSettingActivity.class );
                startActivity(it);
            }
        });
        createVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                showCreateVoice();
            }
        });
        iv_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastClickTime > 1000) {
                    lastClickTime = currentTimeMillis;
                    Log.d("Nice7", "perform click!!!");
                } else {
                    return;
                }
                showCreateVoice();
            }
        });

        dailyMaintain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden gesture: the first tap opens a 2-second window and resets the counter,
                // and later taps increment it. More than 3 increments means at least five taps in
                // the window, which mails the app log. The timer runs on its own thread, so the
                // action is sent through mHandler.
                if (!bStartClick) {
                    bStartClick = true;
                    nClickCount = 0;
                    final Timer mtimer = new Timer();
                    mtimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer is cancelled from inside its only task so that its
                            // background thread ends after one run.
                            mtimer.cancel();
                            bStartClick = false;
                            if (nClickCount > 3) {
                                mHandler.sendEmptyMessage(handler_key.MAIL_APP_LOG.ordinal());
                            }
                            nClickCount = 0;
                        }
                    }, 2000);
                } else {
                    nClickCount++;
                }
            }
        });
        tvAudioTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same five-tap gesture on the audio title. A stored EltadorEngineeringModeNew
                // of 1 opens engineering mode directly; otherwise the password dialog appears
                // first.
                if (!bStartClickOld) {
                    bStartClickOld = true;
                    nClickCount = 0;
                    final Timer mtimer = new Timer();
                    mtimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mtimer.cancel();
                            bStartClickOld = false;
                            if (nClickCount > 3) {
                                if (new TinyDB(EltadorDeviceSettingActivity.this).getInt("EltadorEngineeringModeNew") == 1) {
                                    mHandler.sendEmptyMessage(handler_key.DIRECT_SHOW_Engineering_MODE.ordinal());
                                } else {
                                    mHandler.sendEmptyMessage(handler_key.SHOW_Engineering_MODE.ordinal());
                                }
                            }
                            nClickCount = 0;
                        }
                    }, 2000);
                } else {
                    nClickCount++;
                }
            }
        });
    }

    public void showCreateVoice() {
        // Recording a new voice needs manager mode, the same condition the update button checks.
        if (mEltadorDevice.isDeviceInManagerMode()) {
            Intent i = new Intent(this, EltadorVoiceRecordActivity.class);
            startActivity(i);
        } else {
            showWorkModeAlert();
        }
    }

    @Override
    protected void onResume() {
        Log.d("Nice7", "6666 ::onResume>>");
        super.onResume();
        // Each resume restarts the base view-state machine at the phone Bluetooth check, which is
        // what eventually leads to doMainJob.
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        processViewState();
        Log.d("Nice7", "6666 ::onResume<<");
    }

    @Override
    protected void onPause() {
        Log.d("Nice7", "6666::onPause>>");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("Nice7", "6666::onDestroy>>");
        super.onDestroy();
    }

    @Override
    public void doMainJob() {
        // The auto-update click is posted only on the first doMainJob, so later runs of the state
        // machine do not start the update again.
        if (bAutoOTA) {
            if (bAutoOTAFirstTime) {
                bAutoOTAFirstTime = false;
                mHandler.sendEmptyMessage(handler_key.AUTO_OTA.ordinal());
                return;
            }
        }
        // Waiting for boot mode means the device is reconnecting after its reboot for the update,
        // so the audio query is skipped and the state is marked done.
        if (fwOtaPhase == FW_OTA_PHASE.FW_OTA_WAITING_BOOT_MODE) {
            Log.d("Nice7", "重開好了 doMainJob fwOtaPhase==FW_OTA_WAITING_BOOT_MODE");
            view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
        } else {
            // Devices without audio support skip the query and finish initialisation at once; the
            // others finish when updateAudioControl sees the reply.
            if (mEltadorDevice.isSupportAudio()) {
                queryAudioControl();
            } else {
                view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
            }
        }
    }

    @Override
    protected void updateUIByDevice() {
        tvDeviceVersionNum.setText(mEltadorDevice.hardwareVersion);
    }

    public void showRename() {
        // Each dialog here uses the same pattern: an AlertDialog is shown first and its window
        // content is then replaced by a custom layout at full width with a transparent background.
        // The layout must be set after show(), because the dialog window is filled in when it is
        // shown.
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.rename_robot_layout_eltador);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvName = (TextView) window.findViewById(R.id.tvName);
        final TextView tvMsg = (TextView) window.findViewById(R.id.tvMsg);
        final EditText et = (EditText) window.findViewById(R.id.name_edit);
        tvName.setText(m_app.getString("A5-300A46"));
        et.setText(mEltadorDevice.name);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation order: an empty name only shows a message, and a name that
                // WindowEltadorManager reports as existing, given this device's MAC, shows a
                // duplicate message. Otherwise the name is stored, shown and saved, and the dialog
                // closes. It stays open in the first two cases.
                String inputName = et.getText().toString();
                if (inputName.length() == 0) {
                    tvMsg.setText(m_app.getString("A5-300A47"));
                } else if (WindowEltadorManager.getInstance().isNameExist(inputName, mEltadorDevice.getMacAddress())) {
                    tvMsg.setVisibility(View.VISIBLE);
                    tvMsg.setText(m_app.getString("A607A04"));
                } else {
                    mEltadorDevice.name = inputName;
                    tvRobotName.setText(mEltadorDevice.name);
                    // Persists the device list so that the new name survives a restart.
                    WindowEltadorManager.getInstance().saveDevice();
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
        });
    }


    public void showResetDefaultConfirm() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.err_message);
        m.setText(m_app.getString("C300T12"));

        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        initOkCancel(window);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress indicator has a 3000 value passed to showProgress. The reset reply
                // is handled in didReceiveData, which hides it and queries the audio settings
                // again.
                dialog.cancel();
                showProgress("resetToDefaultCommand,\u8acb\u7a0d\u5019....", 3000);
                mEltadorDevice.resetToDefaultCommand();
            }
        });
    }

    @Override
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int packetType) {
        // Device callbacks can arrive on any thread. On the main thread the UI is updated
        // directly; otherwise an UPDATE_UI message moves the work to mHandler.
        if(android.os.Looper.myLooper()==android.os.Looper.getMainLooper()) {
            android.util.Log.d("OTA"," didReceiveData = mainthread");
            updateUI();
        }
        else{
            android.util.Log.d("OTA"," didReceiveData = not mainthread");
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
        // After a reset, the audio settings are queried again so that the language and volume
        // controls show the device's new values.
        if (device.isResetToDefauleUpdate()) {
            hideProgress();
            queryAudioControl();
        }
    }

    private void updateUI() {
        // Each device flag is checked separately, so one incoming packet can trigger several of
        // these handlers in this fixed order.
        if (mEltadorDevice.isAskDownloadFwUpdate()) {
            updateAskDownloadFW();
        }
        if (mEltadorDevice.isOTAMcuUpdate()) { // for ota download progress
            processOTAMcuUpdate();
        }
        if (mEltadorDevice.isDeviceInfoUpdate()) {
            updateDeviceInfo();
        }
        if (mEltadorDevice.isAudioControlUpdate()) {
            updateAudioControl();
        }
        if (mEltadorDevice.isSetAudioControlUpdate()) {
            updateSetAudioControl();
        }
    }

    public void updateSetAudioControl() {
        // Only a reply to this screen's own volume command hides the progress. The query that
        // follows always runs, so the controls show what the device actually applied.
        if (bSendAudioControl) {
            doHideProgress();
            bSendAudioControl = false;
        }
        queryAudioControl();
    }

    public void updateAudioControl() {
        // The view state is Query_Audio_Control only while queryAudioControl is waiting. The first
        // reply hides its progress and completes initialisation.
        if (view_state == Eltador_Control_View_State.Eltador_Control_Query_Audio_Control) {
            SDKLog.c("Setting::updateAudioControl>>");
            hideProgress();
            view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
        }
        // The header parses the raw audio-control bytes. A parse failure or a zero audio count
        // leaves the controls as they were.
        if (audioControlHeader.parserData(mEltadorDevice.data_status_audio_control)) {
            if (audioControlHeader.nAudioCount > 0) {
                updateAudioControlUI();
            }
        }
    }

    public void updateAudioControlUI() {
        List<String> m_dataList = new ArrayList<>();
        // Language codes start at byte offset 4, two bytes each, and are printed as four hex
        // digits. For example, bytes 0x00,0x01 give "0001", which becomes the string key
        // "A5-3030001".
        int k = 4;
        for (int i = 0; i < audioControlHeader.nAudioCount; i++) {
            m_dataList.add(String.format(Locale.ENGLISH, "%02X%02X", mEltadorDevice.data_status_audio_control[k] & 0xff, mEltadorDevice.data_status_audio_control[k + 1] & 0xff));
            k += 2;
        }
        // nSelectLanguage is 1-based. A value of 0 maps to -1 and leaves the label unchanged, and
        // a value past the list is also ignored.
        int selectLanguage = audioControlHeader.nSelectLanguage - 1;
        if (selectLanguage != -1 && selectLanguage < m_dataList.size()) {
            String tts = String.format("A5-303%s", m_dataList.get(selectLanguage));
            tvAudioLanguage.setText(m_app.getString(tts));
        }
        volumeSeekbar.setProgress(audioControlHeader.nVolumeLevel);
    }

    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");
        Intent it = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes the
        // activities above it instead of stacking a new copy; this one then finishes.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(it);
        finish();
    }

    @Override
    public void deviceDisconnected() {
        // A drop while packets are being sent fails the update with code 5 and stops its timer.
        // While waiting for boot mode the drop is expected because the device reboots, so nothing
        // happens. In any other phase the screen goes to the main control page.
        if (fwOtaPhase == FW_OTA_PHASE.FW_OTA_SEND_PACKET) { // in OTA process
            fwOtaPhase = FW_OTA_PHASE.FW_OTA_FAIL;
            nOtaErrorCode = 5;
            cancelOTATimer();
            otaProgressDialog.dismiss();
            showOTAError();
        } else if (fwOtaPhase != FW_OTA_PHASE.FW_OTA_WAITING_BOOT_MODE) {
            swapToMainControlPage();
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one timeout is ever pending. java.util.Timer
     * fires on its own thread, so the timeout is posted to the main looper before it touches
     * dialogs.
     */
    public void startOTATimer() {
        Log.d("Nice7", " startOTATimer");
        cancelOTATimer();
        otaProgressTimer = new Timer();
        otaProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("Nice7", "startOTATimer on timeout");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        otaProcessTimeout();
                    }
                });
            }
        }, nOTATimeout);
    }

    public void cancelOTATimer() {
        Log.d("Nice7", " cancelOTATimer");
        // Cancelling and replacing the timer is done under lockObj, so the two steps happen
        // together.
        synchronized (lockObj) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }

    public void otaProcessTimeout() {
        Log.d("Nice7", " otaProcessTimeout otaPhase=" + otaPhase);
        cancelOTATimer();
        // processOTADeviceTimeout always dismisses the update dialog, but it reports an error only
        // if the phase is still sending packets.
        processOTADeviceTimeout();
    }

    public void processOTADeviceTimeout() {
        Log.d("Nice7", " processOTADeviceTimeout otaPhase=" + otaPhase);
        SDKLog.c(" processOTADeviceTimeout otaPhase=" + otaPhase);
        otaProgressDialog.dismiss();
        // A timeout in any other phase only closes the progress dialog. During packet sending it
        // sets code 4, resets otaPhase to -1 and shows the error through mHandler.
        if (fwOtaPhase == FW_OTA_PHASE.FW_OTA_SEND_PACKET) {
            nOtaErrorCode = 4;
            otaPhase = -1;
            mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
        }
    }

    /**
     * Shows a caller-supplied message with a single OK button; mHandler uses it for the OTA_ERR
     * and LOG_DEVICE_NOT_RESPONSE texts.
     */
    public void showOTAError(String s) {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.err_message);
        m.setText(s);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    public void showOTAError() {
        // The generic update-error text is followed by "#" and the current code, for example
        // "...#4" after a packet timeout.
        String sDisplyMsg = m_app.getString("C301A06") + "#" + nOtaErrorCode;
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.err_message);
        m.setText(sDisplyMsg);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Pushes a progress refresh and re-arms the timeout with a 12-second delay instead of the 15
     * seconds used after a packet.
     */
    public void updateTick() {
        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        nOTATimeout = 12000;
        startOTATimer();
    }

    private void sendPacket() {
        // bSending stops a nested call from sending twice. packetIndex is clamped to 0 in case a
        // reported offset was negative.
        if (bSending) return;
        bSending = true;
        if (packetIndex < 0) packetIndex = 0;
        nPacketDp = 0;
        bSending = true;
        // The outer check allows packetIndex equal to the maximum, but sendCurrentPacket sends
        // nothing in that case. The timeout is re-armed for 15 seconds either way.
        if (packetIndex <= packetIndexMax) {
            sendCurrentPacket();
            nOTATimeout = 15000;
            startOTATimer();
        }
        // The progress refresh and the send timestamp are updated even when no packet was built.
        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        bSending = false;
        lastSendOtaTime = System.currentTimeMillis();
    }

    private void sendCurrentPacket() {
        if (packetIndex < packetIndexMax) {
            try {
                Log.d("Nice7", "packetIndex=" + packetIndex);
                // The wall-clock time is logged only for the first and last packet, which brackets
                // how long the transfer took.
                if (packetIndex == 0 || packetIndex == packetIndexMax - 1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String strDate = sdf.format(new Date());
                    Log.d("SendPacket", "start time=" + strDate);
                }
                // Bytes still left from this packet's offset, capped at ELTADOR_OTA_MAX_PACKET, so
                // the last packet carries only the remainder of the image.
                packetLength = binFileLength - packetIndex * WindowEltador.ELTADOR_OTA_MAX_PACKET;
                if (packetLength > WindowEltador.ELTADOR_OTA_MAX_PACKET) packetLength = WindowEltador.ELTADOR_OTA_MAX_PACKET;
                // Frame layout: 0x55 0xBB, a two-byte big-endian length, 0xD0 0x01, two zero
                // bytes, a two-byte big-endian packet index, the payload from offset 10, and one
                // checksum byte at the end. That is 11 bytes of overhead around the payload.
                byte[] bytesToSend = new byte[11 + packetLength];
                // The length field covers the two command bytes, the four index bytes and the
                // payload. For a 1024-byte payload it is 1030, written as high byte 4 and low byte
                // 6.
                int nPKLen = 2 + 4 + packetLength;
                bytesToSend[0] = 0x55;
                bytesToSend[1] = (byte) 0xbb;
                bytesToSend[2] = (byte) (nPKLen / 256);
                bytesToSend[3] = (byte) (nPKLen % 256);
                bytesToSend[4] = (byte) 0xd0;
                bytesToSend[5] = (byte) 0x01;
                bytesToSend[6] = 0;
                bytesToSend[7] = 0;
                bytesToSend[8] = (byte) (packetIndex / 256);
                bytesToSend[9] = (byte) (packetIndex % 256);
                // Copies exactly packetLength bytes, because the frame length minus the 11
                // overhead bytes equals the payload size.
                System.arraycopy(allBytes, packetIndex * WindowEltador.ELTADOR_OTA_MAX_PACKET, bytesToSend, 10, bytesToSend.length - 11);
                // The checksum byte is computed by EltadorUtils over every byte before it, so it
                // must be written after all other fields are filled.
                bytesToSend[bytesToSend.length - 1] = (byte) EltadorUtils.getCheckSumByte(bytesToSend, bytesToSend.length - 1);
                sendBinaryCommand(bytesToSend,0);
                // The index moves forward only after a successful send; an exception is logged and
                // leaves the index where it was.
                ++packetIndex;
            } catch (Exception e) {
                Log.d("GG", "GG=");
            }
        }
    }

    /**
     * Forwards the frame to the device object; wDelayTime does not take part in the call.
     */
    public void sendBinaryCommand(byte[] bytes, int wDelayTime) {
        mEltadorDevice.sendBinaryCommand(bytes);
    }

    boolean bSending = false;

    /**
     * Allows a send only when no send is in progress and more than 400 ms have passed since the
     * last one. A true result also moves the timestamp to now, so the next check waits again.
     */
    public boolean checkCommandTimimg() {
        if (bSending) return false;
        long now = System.currentTimeMillis();
        if (now - lastSendOtaTime > 400) {
            lastSendOtaTime = now;
            return true;
        } else {
            SDKLog.c("timetest checkCommandTimimg now - lastSendOtaTime " + (now - lastSendOtaTime));
            return false;
        }
    }

    protected void updateProgress() {
        // Percent done from packets sent. For example, 2 of 3 packets gives 200 / 3.0 = 66.6,
        // shown as 66.
        int nTmp = (int) ((packetIndex * 100) / packetIndexMax);
        otaProgressDialog.setProgress(nTmp);
    }

    protected void showFWUpgradeSuccess() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.message);
        m.setText(m_app.getString("A5-300A36"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        // Confirming the success message also closes this settings screen.
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                finish();
            }
        });
    }

    protected void processOTAMcuUpdate() {
        // The device's update status code decides the next step. Flash done and flash fail end the
        // transfer and stop the timer. An offset acknowledgement names the packet the device wants
        // next, which drives the packet loop.
        switch (mEltadorDevice.data_ota_mcu) {
            case WindowEltador.ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE:
                cancelOTATimer();
                SDKLog.c("ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE <<" + mEltadorDevice.data_ota_mcu);
                otaProgressDialog.dismiss();
                // Both final results set otaPhase to 10. Only flash done sets the app-wide success
                // flag, which other screens can read.
                otaPhase = 10;
                fwOtaPhase = FW_OTA_PHASE.FW_OTA_SUCCESS;
                bFWUpgradeSuccess = true;
                m_app.bDoOTASuccess = true;
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
                break;
            case WindowEltador.ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL:
                cancelOTATimer();
                fwOtaPhase = FW_OTA_PHASE.FW_OTA_FAIL;
                otaPhase = 10;
                bFWUpgradeSuccess = false;
                otaProgressDialog.dismiss();
                SDKLog.c("OTA_MCU_ACK_PACKAGE_FAIL <<" + mEltadorDevice.data_ota_mcu);
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_FAIL.ordinal());
                break;
            // The device's reported packet number replaces packetIndex, so a lost packet is resent
            // and the next one is sent on the normal path. sendPacket also re-arms the 15-second
            // timeout.
            case WindowEltador.ELTADOR_FW_OTA_MCU_ACK_OFFSET:
                Log.d("Nice7", "ELTADOR_FW_OTA_MCU_ACK_OFFSET Resend current packet" + mEltadorDevice.data_packet_no);
                fwOtaPhase = FW_OTA_PHASE.FW_OTA_SEND_PACKET;
                packetIndex = mEltadorDevice.data_packet_no;
                sendPacket();
                goNext = false;
                break;
        }
    }

    protected void showUpgradeFail() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.err_message);
        m.setText(m_app.getString("A5-300A38"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    int nPacketDp = 0;
    /**
     * Messages carry a handler_key ordinal in msg.what, and values()[key] turns it back into the
     * constant. A what value outside the enum range would throw, so senders must always use an
     * ordinal.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int key = msg.what;
            handler_key values = handler_key.values()[key];
            switch (values) {
                case TICK_TIME:
                    updateProgress();
                    break;
                case FW_UPGRADE_SUCCESS:
                    showFWUpgradeSuccess();
                    break;
                case FW_UPGRADE_FAIL:
                    showUpgradeFail();
                    break;
                case PROCESS_VIEW_STATE:
                    processViewState();
                    break;
                case OTA_DEVICE_NOT_RESPONSE:
                    // The update dialog may already have been closed by the timeout path, so it is
                    // dismissed only if still showing before the error appears.
                    if (otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                    }
                    showOTAError();
                    break;
                case AUTO_OTA:
                    // The automatic update goes through the button's own click handler, so it gets
                    // the same mode checks and debounce as a manual tap.
                    tvUpdateFW.performClick();
                    break;
                case SHOW_Engineering_MODE:
                    gotoEngineeringMode();
                    break;
                case DIRECT_SHOW_Engineering_MODE:
                    onEngineeringMode();
                    break;
                case UPDATE_UI:
                    updateUI();
                    break;
                case OTA_ERR:
                    showOTAError(m_app.getString("A5-300A27"));
                    break;
                case LOG_DEVICE_NOT_RESPONSE:
                    showOTAError(m_app.getString("A5-300A74"));
                    break;
                case MAIL_APP_LOG:
                    mailAppLog();
                    break;
                case MAIL_APP_LOG_OLD:
                    mailAppLogOld();
                    break;
                case KEEP_SCREEN_ON:
                    // Re-applies the keep-screen-on flag when an update begins.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
            }
        }
    };

    /**
     * Resets the transfer state left over from any earlier attempt before fetching the update
     * description.
     */
    public void checkUpgradeTask() {
        binFileLength = 0;
        packetIndexMax = 0;
        packetIndex = 0;
        packetLength = 0;
        allBytes = null;
        goNext = false;
        doneConfirmed = false;
        CheckUpgradeTask checkUpgradeTask = new CheckUpgradeTask();
        // Devices that the app marks as being in firmware test mode fetch the test description
        // instead of the regular one.
        String file = m_app.isFWTestMode(mEltadorDevice.macAddress)? mEltadorDevice.getTestFWUpgradeFile() :mEltadorDevice.getFWUpgradeFile();
        checkUpgradeTask.execute(new String[]{file});
    }

    protected void checkFWVersion() {
        // A missing version is treated as V1.0.0 so that the substring and integer conversion
        // below always have text to work on.
        if (versionData == null) versionData = "V1.0.0";
        if (versionData.equals("")) versionData = "V1.0.0";
        bForceUpdateFW = false;
        sOtaVersion = otaVersion;
        int nServerVersion = mEltadorDevice.getFwversionInt(otaVersion);
        int nDeviceVersion = mEltadorDevice.getFwversionInt(versionData);
        // An automatic or scheduled update skips the version comparison. It clears both triggers
        // and sets bForceUpdateFW, so declining the prompt returns to the main page.
        if (bAutoOTA || bScheduleUpdateFW) {
            bAutoOTA = false;
            bScheduleUpdateFW = false;
            bForceUpdateFW = true;
            showAskUpgradeNewFW();
        } else {
            if (m_app.isFWTestMode(mEltadorDevice.macAddress)) {
                showAskUpgradeNewFW();
            } else if (!m_app.isFWTestMode(mEltadorDevice.macAddress)&& versionData.substring(0, 1).toLowerCase().equals("t")) {
                showAskUpgradeNewFW();
            } else if (nDeviceVersion >= nServerVersion) {
                showDeviceFWisNew();
            } else if (nServerVersion > nDeviceVersion) {
                showAskUpgradeNewFW();
            }
        }
    }

    protected void showAskUpgradeNewFW() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.err_message);
        m.setText(m_app.getString("A5-300A30"));
        initOkCancel(window);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Declining a forced update leaves this screen for the main page; declining a
                // normal one only closes the dialog.
                if (bForceUpdateFW) {
                    backMainPage();
                }
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startDownloadFW();
            }
        });
    }

    protected void showDeviceFWisNew() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message_d8);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView m = (TextView) window.findViewById(R.id.message);
        m.setText(m_app.getString("A5-300A28"));
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    protected void startDownloadFW() {
        // Both methods pass straight through to downloadOTAFile.
        doStartDownloadFW();
    }

    protected void doStartDownloadFW() {
        downloadOTAFile();
    }

    private class CheckUpgradeTask extends AsyncTask<String, Void, Boolean> {
        int errType = 0;
        String sJsonTxt = "";

        @Override
        protected void onPreExecute() {
            // progressDialog here is inherited, not the mProgressDialog used by the download.
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String myURL = params[0];
            try {
                // setFollowRedirects is a static setting, so it turns off redirect following for
                // every HttpURLConnection created later in the process, not only this request.
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(myURL);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                // The body is read line by line with a newline added back after each, which keeps
                // it valid text for the JSON parser.
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine + "\n");
                }
                in.close();
                sJsonTxt = sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
            }
            // Any failure, including a malformed URL or a network error, returns false, and
            // onPostExecute shows the generic error text.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.hide();
            if (result) {
                try {
                    // All seven keys are required. A missing key ends with only a log entry, and
                    // checkFWVersion is not reached.
                    fwUpgradeArray = new JSONObject(sJsonTxt);
                    otaModel = fwUpgradeArray.getString("Model");
                    otaVersion = fwUpgradeArray.getString("Version");
                    otaDate = fwUpgradeArray.getString("Date");
                    otaLength = fwUpgradeArray.getString("Length");
                    otaCRC32 = fwUpgradeArray.getString("CRC32");
                    otaCheckSum = fwUpgradeArray.getString("Chksum");
                    otaFileName = fwUpgradeArray.getString("Filename");
                    checkFWVersion();
                } catch (JSONException ex) {
                    Log.e("JSONException", "Error: " + ex.toString());
                }
            } else {
                Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams wl = window.getAttributes();
                wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(wl);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                TextView m = (TextView) window.findViewById(R.id.err_message);
                m.setText(m_app.getString("A5-300A27"));
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                initOk(window);
                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                });
            }
        }

        /**
         * Parses one "key:value" line: the key is trimmed and matched without regard to case, and
         * the value is the trimmed text after the first colon up to any second one.
         */
        void parseInfo(String info) {
            String[] str = info.split(":");

            switch (str[0].trim().toLowerCase()) {
                case "model":
                    otaModel = str[1].trim();
                    break;
                case "version":
                    otaVersion = str[1].trim();
                    break;
                case "date":
                    otaDate = str[1].trim();
                    break;
                case "length":
                    otaLength = str[1].trim();
                    break;
                case "crc32":
                    otaCRC32 = str[1].trim();
                    break;
                case "chksum":
                    otaCheckSum = str[1].trim();
                    break;
                case "filename":
                    otaFileName = str[1].trim();
                    break;
            }
        }
    }

    /**
     * Streams the firmware image to a file under the app files directory. It returns null on
     * success and an error or cancel string otherwise, and onPostExecute branches only on null.
     */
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
            // A partial wake lock keeps the CPU running while the screen is off so the download
            // continues. Every path through onPostExecute or onCancelled releases it.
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
                // The file name from the update description goes through resolveOtaFile, so a name
                // that points outside the files directory fails here as an IOException and is
                // returned as text.
                File file = resolveOtaFile(otaFileName);
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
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
                // The exception text becomes the result; any non-null result shows the
                // download-failed dialog.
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
            // A cancelled download releases the wake lock and drops the dialog reference;
            // otaProcess is never called.
            mWakeLock.release();
            mProgressDialog = null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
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
            if (result != null) {
                Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Window window = dialog.getWindow();
                window.setContentView(R.layout.alert_msg_d8);
                WindowManager.LayoutParams wl = window.getAttributes();
                wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(wl);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                TextView m = (TextView) window.findViewById(R.id.err_message);
                m.setText(m_app.getString("A5-300A27"));
                LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
                initOk(window);
                llSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else {
                // Only a completed download moves on to validating and sending the image.
                otaProcess(otaFileName);
            }
        }
    }

    private void downloadOTAFile() {
        mProgressDialog = new ProgressDialog(EltadorDeviceSettingActivity.this);
        mProgressDialog.setMessage(m_app.getString("A5-300A26"));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);
        // The download URL is the device's base update URL with the file name from the JSON
        // appended directly.
        String Url = mEltadorDevice.sFWUpgradeURL + otaFileName;
        final DownloadTask downloadTask = new DownloadTask(this);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // A cancelable progress dialog, so backing out of it cancels the task
                // cooperatively.
                downloadTask.cancel(false);
            }
        });
        downloadTask.execute(new String[]{Url});
    }

    /**
     * Resolves the name against the canonical files directory and requires the canonical result to
     * sit inside it. For example, "fw.bin" is accepted, while "../fw.bin" or "." resolves to a
     * path without the directory plus separator prefix and throws.
     */
    private File resolveOtaFile(String fname) throws IOException {
        File base = getFilesDir().getCanonicalFile();
        File f = new File(base, fname).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + fname);
        }
        return f;
    }

    private void otaProcess(String fname) {
        try {
            // App-wide flags mark that an update is running and not yet successful; nOtaRetryCount
            // and lastSendOtaTime start from zero for this attempt.
            m_app.bDoOTA = true;
            m_app.bDoOTASuccess = false;
            nOtaRetryCount = 0;
            lastSendOtaTime = 0;
            File f = resolveOtaFile(fname);
            InputStream is = new FileInputStream(f);

            otaProgressDialog = new NiceProgressDialog(this);
            otaProgressDialog.setMessage(m_app.getString("A5-300A35") + "\n");
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);

            mHandler.sendEmptyMessage(handler_key.KEEP_SCREEN_ON.ordinal());
            // The buffer is sized from the file length and filled by one read call; binFileLength
            // is taken from the buffer size.
            allBytes = new byte[(int) f.length()];
            is.read(allBytes);
            binFileLength = allBytes.length;
            // For example, a 3000-byte image gives 3000 / 1044 = 2.87, rounded up to 3 packets.
            // round() then only removes the fraction from a value that is already whole.
            packetIndexMax = allBytes.length / 1044.0;
            packetIndexMax = Math.ceil(packetIndexMax);
            packetIndexMax = Math.round(packetIndexMax);
            // The expected size is hexadecimal text, so "BB8" means 3000. Any mismatch stops the
            // update with code 2 before the device is contacted.
            int nOtaFileLength = Integer.parseInt(otaLength, 16);

            if (nOtaFileLength != binFileLength) { // file size wrong
                nOtaErrorCode = 2;
                otaProgressDialog.dismiss();
                showOTAError();
                return;
            }

            // The expected CRC32 is also hex and is compared with java.util.zip.CRC32 over the
            // whole image; a mismatch also gives code 2.
            long otaLongcrc = Long.parseLong(otaCRC32, 16);
            Checksum checksum = new CRC32();
            checksum.update(allBytes, 0, allBytes.length);
            if (otaLongcrc != checksum.getValue()) {
                Log.d("UpgradeFW", "Wrong CRC32");
                nOtaErrorCode = 2;
                otaProgressDialog.dismiss();
                showOTAError();
                return;
            }

            try {
                // A checksum that does not parse as hex is only logged, and no ask-download
                // command is sent.
                appcodeChksum = Long.parseLong(otaCheckSum, 16);
                isFileValid = 1;
                otaPhase = 0;
                nRetryCount = 0;
                bFWUpgradeSuccess = false;
                bCheckSumSended = false;
                // The heartbeat is stopped before the ask-download command and is not restarted in
                // this code.
                stopHeartbeat();
                sendAskDownloadFWCommand();
            } catch (Exception e) {
                Log.d("Excetption in UpgradeFW", "exception=" + e.toString());
            }
        } catch (IOException e) {
            // An unreadable file or a rejected name reports code 2; the update dialog is not
            // created in that case.
            e.printStackTrace();
            nOtaErrorCode = 2;
            showOTAError();
        }
    }

    /**
     * Shows a progress indicator, records the ask phase and sends the command. The reply sets the
     * ask-download flag, which updateAskDownloadFW handles.
     */
    public void sendAskDownloadFWCommand() {
        showProgress("sendAskDownloadFWCommand,\u8acb\u7a0d\u5019....", 3000);
        fwOtaPhase = FW_OTA_PHASE.FW_OTA_ASK_START_DOWNLOAD_OTA_FILE;
        String cmd = "";
        // The command is 16 hex digits: the command id and then the image length, each zero-padded
        // to eight. A 3000-byte image ends in "00000BB8".
        cmd = String.format(Locale.ENGLISH, "%08X%08X", WindowEltador.INT_Eltador_Ask_Start_Download_FW, binFileLength);
        mEltadorDevice.sendUserCommand(cmd);
        bSendAskDownloadFW = true;
    }

    public void updateAskDownloadFW() {
        if (bSendAskDownloadFW) {
            bSendAskDownloadFW = false;
            hideProgress();
            // A device already in boot mode waits for its first packet request. Otherwise it is
            // expected to reboot into boot mode, and the disconnect during that reboot is ignored.
            if (mEltadorDevice.isDeviceInBootMode()) {
                fwOtaPhase = FW_OTA_PHASE.FW_OTA_WAITING_ASK_PACKET;
            } else {
                fwOtaPhase = FW_OTA_PHASE.FW_OTA_WAITING_BOOT_MODE;
                bWaitingRebootForOTA = true;
            }
        }
    }

    public void updateDeviceInfo() {
        tvDeviceVersionNum.setText(mEltadorDevice.hardwareVersion);
        // versionData follows every device-info update, so checkFWVersion compares against the
        // latest reported version.
        versionData = mEltadorDevice.hardwareVersion;
        if (fwOtaPhase == FW_OTA_PHASE.FW_OTA_WAITING_BOOT_MODE) {
            // After the reboot, a version whose first letter is "b" (in any case) shows the device
            // is in boot mode, so the ask-download command is sent again. Until that happens,
            // device-info updates only refresh the label.
            if (versionData != null && !versionData.equals("") && versionData.substring(0, 1).toLowerCase().equals("b")) {
                bWaitingRebootForOTA = false;
                stopHeartbeat();
                sendAskDownloadFWCommand();
            }
        }
    }

    public void onEngineeringMode() {
        // Storing 1 makes later five-tap gestures skip the password dialog and open engineering
        // mode directly.
        new TinyDB(EltadorDeviceSettingActivity.this).putInt("EltadorEngineeringModeNew", 1);
        Intent intent = new Intent(this, EltadorEngineeringActivity.class);
        startActivity(intent);
    }

    void gotoEngineeringMode() {
        Dialog dialog = new AlertDialog.Builder(EltadorDeviceSettingActivity.this).setView(new EditText(EltadorDeviceSettingActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.password_confirm);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView incorrectpwd = (TextView) window.findViewById(R.id.incorrectpwd);
        final EditText pwdEdit = (EditText) window.findViewById(R.id.pwd_edit);
        LinearLayout llNo = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) window.findViewById(R.id.llSure);
        incorrectpwd.setVisibility(View.INVISIBLE);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is lower-cased before it is compared with each of two accepted
                // passwords. Each one stores a different ELTADOR_SUPER_KEY value, 0 or 1, before
                // opening engineering mode. Any other entry shows the incorrect-password label and
                // keeps the dialog open.
                if (pwdEdit.getText().toString().toLowerCase().equals("eltador")) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    new TinyDB(EltadorDeviceSettingActivity.this).putInt("ELTADOR_SUPER_KEY", 0);
                    onEngineeringMode();
                } else if (pwdEdit.getText().toString().toLowerCase().equals("hobotsuper")) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                    new TinyDB(EltadorDeviceSettingActivity.this).putInt("ELTADOR_SUPER_KEY", 1);
                    onEngineeringMode();
                } else {
                    incorrectpwd.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void mailAppLog() {
        // The log is copied first; if the expected file still does not exist, no share sheet is
        // shown.
        FileUtil.copyLogFile(this);
        String sFile = FileUtil.getFileAbsolutePath(this,"nicesoft.txt");
        File file = new File(sFile);
        if (!file.exists())
            return;

        Uri u = getFileUri(sFile);
        String sText = getSystmInfo();
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("message/rfc822");
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{" log.contact@mail.example"});
        it.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("C301T01"), mEltadorDevice.name));
        it.putExtra(Intent.EXTRA_TEXT, sText);
        it.putExtra(Intent.EXTRA_STREAM, u);
        // The second setType replaces the first, so the chooser is offered the share with type
        // text/plain.
        it.setType("text/plain");
        // The read grant lets the receiving app open the content URI that getFileUri produced.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(it, "send"));
    }

    public void mailAppLogOld() {
        FileUtil.copyLogFile(this);
        // The same flow as mailAppLog, but for the older log file and with a different subject
        // text.
        String sFile = FileUtil.getFileAbsolutePath(this,"nicesoft-old.txt");
        File file = new File(sFile);
        if (!file.exists())
            return;

        Uri u = getFileUri(sFile);
        String sText = getSystmInfo();
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("message/rfc822");
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{" log.contact@mail.example"});
        it.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("A5-300A66"), mEltadorDevice.name));
        it.putExtra(Intent.EXTRA_TEXT, sText);
        it.putExtra(Intent.EXTRA_STREAM, u);
        it.setType("text/plain");
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(it, "send"));
    }


    @Override
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model string already begins with it. Otherwise a
        // maker "acme" and model "X1" give "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter after the start or after any whitespace and leaves every other
     * character as it is. For example, "hello big world" becomes "Hello Big World"; a leading "1x"
     * stays "1X" because the first letter, not the first character, is capitalised.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }


    public Uri getFileUri(String sFile) {
        Uri attachedUri = Uri.fromFile(new File(sFile));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (attachedUri != null) {
                String uriString = attachedUri.toString();
                if (uriString.startsWith("file:///")) {
                    attachedUri = FileProvider.getUriForFile(this.getApplicationContext(),
                            "tw.com.eltador.remote.FileProvider", new File(attachedUri.getPath()));
                }
            }
        }
        return attachedUri;
    }

    public void queryAudioControl() {
        showProgress("queryAudioControl,\u8acb\u7a0d\u5019....", 3000);
        // The query view state lets updateAudioControl tell the reply to this query apart and hide
        // its progress.
        view_state = Eltador_Control_View_State.Eltador_Control_Query_Audio_Control;
        mEltadorDevice.sendQueryAudioControl();
    }

    public void sendCommandAudioControl() {
        showProgress("\u57f7\u884csendCommandAudioControl,\u8acb\u7a0d\u5019....", 2000);
        // Reads the slider, then sends volume, mute and language as two lowercase hex digits each.
        // For example, volume 10, mute 0 and language 2 give "0a0002". Mute and language keep the
        // values from the last parsed reply.
        audioControlHeader.nVolumeLevel = volumeSeekbar.getProgress();
        String cmd = String.format(Locale.ENGLISH, "%02x%02x%02x", audioControlHeader.nVolumeLevel, audioControlHeader.nMute, audioControlHeader.nSelectLanguage);
        mEltadorDevice.sendAudioControlCommand(cmd);
        bSendAudioControl = true;
    }



    /**
     * Only the ordinal travels in a Message, so the sender and mHandler must use this same enum.
     * Constants without a case in handleMessage are ignored if sent.
     */
    private enum handler_key {
        UPDATE_UI, TOCONTROL, DISCONNECT, TOAST, SHOW_Engineering_MODE,
        TICK_TIME, FW_UPGRADE_SUCCESS, FW_UPGRADE_FAIL, AUTO_OTA,
        OTA_DEVICE_NOT_RESPONSE, OTA_ERR, PROCESS_VIEW_STATE,
        SEND_CLEAN_SENSOR_COMMAND, LOG_DEVICE_NOT_RESPONSE, LOG_UPDATE_TICK, START_LOG_DATA, MAIL_APP_LOG, MAIL_APP_LOG_OLD,
        ASK_UPLOAD_LOG, KEEP_SCREEN_ON, KEEP_SCREEN_NORMAL, DO_MAIN_FW_UPDATE, PROCESS_WIFI_UPDATE, DIRECT_SHOW_Engineering_MODE, SHOW_WITCH_WIFI_RESULT
    }

    /**
     * Update phases in the order the flow usually moves through them. The shown code sets NONE,
     * ASK_START_DOWNLOAD_OTA_FILE, WAITING_BOOT_MODE, WAITING_ASK_PACKET, SEND_PACKET, SUCCESS and
     * FAIL.
     */
    public enum FW_OTA_PHASE {
        FW_OTA_NONE, FW_OTA_WAITING_MANAGER_MODE, FW_OTA_DOWNLOAD_OTA_FILE, FW_OTA_ASK_START_DOWNLOAD_OTA_FILE,
        FW_OTA_WAITING_BOOT_MODE, FW_OTA_WAITING_ASK_PACKET, FW_OTA_SEND_PACKET, FW_OTA_WAITING_RESULT, FW_OTA_SUCCESS, FW_OTA_FAIL
    }
}
