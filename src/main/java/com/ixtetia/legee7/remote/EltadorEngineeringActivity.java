/*
 * Runs an engineering screen that pulls diagnostic logs from the connected device, shows them,
 * keeps a realtime log stream open and writes everything into a text file to share by mail. Each
 * query sends a hex command and sets view_state. The device's reply arrives in didReceiveData, is
 * moved to the main thread, and is routed by UpdateUI to a handler that parses it and sends the
 * next query. On R3 devices the chain runs startup log, power-on log, manufacture log, server log,
 * then opens the realtime log; 2S devices skip the manufacture step. Server and VF logs are bulk
 * transfers fetched packet by packet into one shared buffer, with each request guarded by a timer
 * and shown in a progress HUD.
 */
package com.ixtetia.legee7.remote;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixtetia.legee7.FileUtil;
import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.HWCheckDataR3;
import tw.com.eltador.windowframework.HWCheckLis2S;
import tw.com.eltador.windowframework.EltadorUtils;
import tw.com.eltador.windowframework.StartupCheck2S;
import tw.com.eltador.windowframework.StartupCheckR3;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Extends the control-module base activity, using its view_state, mEltadorDevice, m_app and
 * progress helpers, and overrides its hooks didReceiveData, doMainJob, deviceDisconnected and
 * backMainPage.
 */
public class EltadorEngineeringActivity extends EltadorControlModuleBaseActivity {

    public static final String LOGCAT = "EltadorEngineering";

    protected String logFileName;
    TextView tv_hardware;
    TextView tv_startup_register;
    TextView tv_manufacture;
    TextView tv_server_log;
    CheckBox cbContentTest;
    CheckBox cbFWTest;
    TextView tv_realtime_log;
    Toolbar toolbar;
    RelativeLayout realtime_log_layout;
    TextView tv_realTime_log_full;

    /**
     * Byte count the device announces for the current bulk transfer (VF or server log); the
     * transfer ends once nVfReceiveBytes reaches it.
     */
    int binFileLength = 0;
    /**
     * Number of 1024-byte packets, used only for progress: 2500 bytes gives ceil(2.44) = 3. It is
     * a double so updateProgress divides in floating point.
     */
    double packetIndexMax = 0;
    /**
     * Index of the next packet to request; it is sent as four hex digits and advanced only after a
     * packet's payload has been copied.
     */
    int packetIndex = 0;
    int packetLength = 0;
    /**
     * Receive buffer sized to binFileLength when a transfer is accepted; the VF and server log
     * transfers both reuse it and replace each other's content.
     */
    byte[] vf_binary_data=null;
    /**
     * Per-packet timeout timer; it is started and cancelled under the activity's lock because its
     * task runs on a Timer thread.
     */
    Timer otaProgressTimer = null;
    /**
     * Delay in milliseconds for the next startOTATimer call; set to 15000 before each packet
     * request.
     */
    int nOTATimeout=0;
    int nRetryCount = 0;
    boolean bFWUpgradeSuccess = false;

    /**
     * Each realtime log chunk in arrival order, so the report file can list them one per line.
     */
    ArrayList<String> logData = new ArrayList<>();
    /**
     * The whole realtime log as one string for the full-screen view.
     */
    StringBuilder realTimeString = new StringBuilder();

    KProgressHUD hud=null;

    ImageView iv_close_full;
    ImageView iv_open_full;
    ImageView iv_mail_log;
    /**
     * Bytes already copied into vf_binary_data; also the offset where the next packet's payload is
     * written.
     */
    int nVfReceiveBytes=0;

    /**
     * Separate startup and hardware-check parsers per device model; the R3 or 2S one is chosen on
     * each reply.
     */
    StartupCheckR3 startupCheckR3 = new StartupCheckR3();
    StartupCheck2S startupCheck2S = new StartupCheck2S();
    HWCheckDataR3 hwCheckDataR3 = new HWCheckDataR3();
    HWCheckLis2S hwCheckLis2S = new HWCheckLis2S();
    private ScrollView mConversationViewScroller;
    /**
     * Display texts are cached so the report file can be rebuilt after each log is shown; each
     * starts empty, so a log never received gives an empty report section.
     */
    private String hwCheckRegisterText = "";
    private String startupRegisterText = "";
    private String serveLogDisplayString = "";
    private String manufactureText = "";
    private String vfLogDisplayString = "";

    /**
     * Report file name resolved through FileUtil; the file is deleted and rewritten on each mail.
     */
    String LOG_FILE = "EltadorLog.txt";

    /**
     * Message codes for mHandler. The ordinal travels as Message.what and is turned back into a
     * constant on receipt, so the order of the constants matters to both sides; SEND_ENG_CMD and
     * TOAST fall to the default branch.
     */
    private enum handler_key{
        UPDATE_UI,
        SEND_ENG_CMD,
        TICK_TIME,
        TOAST
    }
    /**
     * Read once in onCreate. When set, realtime chunks are also shown on screen and the servo and
     * realtime logs go into the report.
     */
    boolean bSuperMode=false;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity; device callbacks from other threads use it to hand work to that
     * thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what must be a valid ordinal; any other value throws
            // ArrayIndexOutOfBoundsException.
            handler_key key = handler_key.values()[msg.what];
            switch (key) {
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated; the app is restarted instead of
        // restored, and none of the setup below runs.
        if (savedInstanceState != null) {
            // Restart the app instead of restoring from a saved state
            EltadorAppCompatActivity.doRestart(this);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_engineering_r3);
            TinyDB tinyDB = new TinyDB(this);
            // Any non-zero stored value turns super mode on.
            bSuperMode = (tinyDB.getInt("ELTADOR_SUPER_KEY") != 0);
            initDevice();
            initView();
            // initEvent attaches listeners to views looked up in initView, so it must run after
            // it.
            initEvent();
            // Gives hideProgressPage and updateProgress a HUD before the first transfer;
            // showUloadProgressPage replaces it for each transfer.
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE).setMaxProgress(100);
        }
    }

    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tv_hardware = (TextView) findViewById(R.id.tv_hardware);
        tv_startup_register = (TextView) findViewById(R.id.tv_startup_register);
        tv_manufacture = (TextView) findViewById(R.id.tv_manufacture);

        tv_server_log = (TextView) findViewById(R.id.tv_server_log);
        tv_realtime_log = (TextView) findViewById(R.id.tv_realtime_log);
        // Scrolling movement lets these text views scroll their own content.
        tv_server_log.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_realtime_log.setMovementMethod(ScrollingMovementMethod.getInstance());
        LinearLayout layout_manufacture = (LinearLayout) findViewById( R.id.layout_manufacture);
        // Manufacture data is queried only for R3 devices, so the section is hidden on 2S.
        if (mEltadorDevice.is2S()) {
            layout_manufacture.setVisibility(View.GONE);
        }

        cbContentTest = (CheckBox) findViewById( R.id.checkBox_content);
        cbFWTest =  (CheckBox) findViewById( R.id.checkBox_fw);

        // Checkbox states come from app-level flags; the firmware test flag is looked up by the
        // device MAC address.
        cbContentTest.setChecked(m_app.isContenTestMode());

        realtime_log_layout = (RelativeLayout) findViewById( R.id.realtime_log_layout);
        tv_realTime_log_full =  (TextView) findViewById( R.id.tv_realTime_log_full);
        iv_close_full = (ImageView) findViewById( R.id.iv_close_full);
        iv_open_full = (ImageView) findViewById( R.id.iv_open_full);
        iv_mail_log  = (ImageView)findViewById( R.id.iv_mail_log);
        tv_realTime_log_full.setMovementMethod(ScrollingMovementMethod.getInstance());

        //韌體測試模式
        cbFWTest.setChecked(m_app.isFWTestMode(mEltadorDevice.macAddress));

    }

    @Override
    public void didReceiveData(WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int packetType){
        // Replies may arrive off the UI thread. On the main thread UpdateUI runs directly;
        // otherwise an UPDATE_UI message defers it to mHandler.
        boolean bMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (bMainThread) {
            Log.d("OTA", " didReceiveData = mainthread");
            UpdateUI();
        }
        else {
            Log.d("OTA", " didReceiveData = not mainthread");
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    private void UpdateUI(){

        // Both checks run on every reply, so a reply flagged as both kinds is handled by both
        // paths.
        if (mEltadorDevice.isUserCommandUpdate()) {
            processUserCommandUpdate();
        }
        if (mEltadorDevice.isOTAMcuUpdate()) {
            processOTAMcuUpdate();
        }
   }

    public void processOTAMcuUpdate(){

        // data_ota_mcu selects the kind of upload acknowledgement. Each bulk branch acts only
        // while view_state matches its transfer, so packets arriving in another state are ignored.
        switch(mEltadorDevice.data_ota_mcu){
            case WindowEltador.ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET:
                Log.d(LOGCAT, "這裡 ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET packet no." + String.valueOf(packetIndex));
                if(view_state==Eltador_Control_View_State.Eltador_Get_Server_Log){
                    // A packet is a 2-byte header followed by payload. It is taken only if it is
                    // longer than 4 bytes and its payload fits the space left: with a 2500-byte
                    // buffer holding 2048 bytes, a 454-byte packet carries 452 bytes and fills it
                    // exactly.
                    if(mEltadorDevice.binaryData.length>4 && vf_binary_data != null
                            && mEltadorDevice.binaryData.length - 2 <= vf_binary_data.length - nVfReceiveBytes) {
                        // The pending timeout is cancelled before askServerLogData arms a new one
                        // for the next packet.
                        cancelOTATimer();
                        System.arraycopy(mEltadorDevice.binaryData, 2, vf_binary_data, nVfReceiveBytes, mEltadorDevice.binaryData.length - 2);
                        nVfReceiveBytes += mEltadorDevice.binaryData.length - 2;
                        packetIndex += 1;
                        askServerLogData();
                    }
                    else{
                        // On a bad packet the transfer is abandoned and the chain moves on to the
                        // realtime log through getSeverLogFinished, without parsing what was
                        // received.
                        cancelOTATimer();
                        Log.d(LOGCAT, "這裡 Error decoding server log");
                        hideProgressPage();
                        showMessage("這裡 Error decoding server log");
                        getSeverLogFinished();
                    }
                }
                break;
            case WindowEltador.ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET:
                Log.d(LOGCAT, "ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET packet no." + String.valueOf(packetIndex));
                if(view_state==Eltador_Control_View_State.Eltador_Get_VF_Log){
                    if(mEltadorDevice.binaryData.length>4 && vf_binary_data != null
                            && mEltadorDevice.binaryData.length - 2 <= vf_binary_data.length - nVfReceiveBytes){
                        cancelOTATimer();
                        System.arraycopy(mEltadorDevice.binaryData,2,vf_binary_data,nVfReceiveBytes,mEltadorDevice.binaryData.length-2);
                        nVfReceiveBytes+=mEltadorDevice.binaryData.length-2;
                        packetIndex +=1;
                        askVFLogData();
                    }
                    else{
                        // A failed VF transfer reopens the realtime log directly and skips the
                        // mail step.
                        cancelOTATimer();
                        Log.d(LOGCAT, "Error when fetching VFLog");
                        hideProgressPage();
                        showMessage("Error when fetching VFLog");
                        queryRealTimeLog();
                    }
                }
                break;
            case WindowEltador.ELTADOR_REAL_TIME_LOG_UPLOAD_ACK:
                Log.d(LOGCAT, "ELTADOR_REAL_TIME_LOG_UPLOAD_ACK");
                // The first realtime chunk also acknowledges queryRealTimeLog: it clears the
                // progress and returns view_state to idle.
                if(view_state==Eltador_Control_View_State.Eltador_Get_Open_Realtime_Log) {
                    hideProgress();
                    view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
                }
                String str=mEltadorDevice.getRealTimeString();
                // Chunks are always recorded for the report but shown on screen only in super
                // mode.
                realTimeString.append(str);
                logData.add(str);
                if (bSuperMode) {
                    addTextToTextView(str);

                    // The full-screen view is reset to the whole accumulated text each time rather
                    // than appended to.
                    tv_realTime_log_full.setText(realTimeString);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends text and keeps the last line in view.
     */
    private void addTextToTextView(final String text){
        tv_realtime_log.append(text);
        final Layout layout = tv_realtime_log.getLayout();
        // Before the first layout pass there is no Layout, so the text is appended but not
        // scrolled.
        if (layout == null)
            return;
        // getLineTop(lineCount) is the bottom of the last line, and subtracting the view height
        // gives the offset that puts that line at the bottom edge. 900 px of text in a 300 px view
        // scrolls to 600; text shorter than the view scrolls back to 0.
        final int scrollAmount = layout.getLineTop(tv_realtime_log.getLineCount()) - tv_realtime_log.getHeight();
        if (scrollAmount > 0)
            tv_realtime_log.scrollTo(0, scrollAmount);
        else
            tv_realtime_log.scrollTo(0, 0);
    }

    public void processUserCommandUpdate(){
        // nReceiveUserCommand is the command the device answered. Each case passes the reply
        // payload to its handler, which usually sends the next query of the chain.
        switch(mEltadorDevice.nReceiveUserCommand){
            case WindowEltador.INT_Request_VF_Log_To_Mobile: // VF log
            {
                vfLogUpdate(mEltadorDevice.data_user_command);
            }
            break;
            case WindowEltador.INT_Request_Servo_Log: // server log
            {
                serverLogUpdate(mEltadorDevice.data_user_command);
            }
            break;
            case WindowEltador.INT_Machine_Startup_Log: // machine startup log
            {
                machineStartupLogUpdate(mEltadorDevice.data_user_command);
            }
            break;
            case WindowEltador.INT_Manufacture_Log: // manufacture log
            {
                manufactureLogUpdate(mEltadorDevice.data_user_command);
            }
            break;
            case WindowEltador.INT_PowerOn_Log: // power-on log
            {
                powerOnLogUpdate(mEltadorDevice.data_user_command);
            }
            break;
            case WindowEltador.INT_Close_Realtime_Log: // close realtime log
            {
                // The close acknowledgement only clears the progress and returns view_state to
                // idle.
                hideProgress();
                view_state= Eltador_Control_View_State.Eltador_Control_Init_Done;
            }
            break;
            default:
                break;
        }
    }


    /**
     * Starts the VF log download once the device answers queryVFLog.
     */
    public void vfLogUpdate(byte[] data) {
        Log.d(LOGCAT, "vfLogUpdate");
        // Replies arriving in any other state are dropped.
        if(view_state!=Eltador_Control_View_State.Eltador_Get_VF_Log){
            Log.d(LOGCAT, "view_state!=Eltador_Get_VF_Log");
            return;
        }
        hideProgress();

        // A first payload byte of 1 means the request was accepted, and nUploadAudioSize gives the
        // size. A size of 0 gives an empty buffer, so askVFLogData completes at once and mails an
        // empty VF log.
        if(data.length>0 && data[0]==1 && mEltadorDevice.nUploadAudioSize>=0){
            binFileLength=mEltadorDevice.nUploadAudioSize;
            packetIndexMax = Math.ceil((double) binFileLength / 1024);
            packetIndexMax = Math.round(packetIndexMax);
            // Counters and the write offset restart from zero so progress and copying begin at the
            // first packet.
            packetIndex = 0;
            nRetryCount = 0;
            bFWUpgradeSuccess = false;
            vf_binary_data = new byte[binFileLength];
            nVfReceiveBytes=0;

            showUloadProgressPage();
            askVFLogData();
        }
        else
        {
            // When the device refuses, the report is mailed without VF data.
            Log.d(LOGCAT, "vfog 被拒絕");
            hideProgressPage();
            doMailLog();
        }
    }

    /**
     * Server log counterpart of vfLogUpdate, with the same acceptance test and buffer setup. A
     * refusal shows a fixed text and moves on to the realtime log.
     */
    public void serverLogUpdate(byte[] data){
        Log.d("LOG_TAG", "serverLogUpdate");
        if(view_state!=Eltador_Control_View_State.Eltador_Get_Server_Log){
            Log.d("LOG_TAG", "view_state!=Eltador_Get_Server_Log");
            return;
        }
        hideProgress();

        if(data.length>0 && data[0]==1 && mEltadorDevice.nUploadAudioSize>=0){
            binFileLength=mEltadorDevice.nUploadAudioSize;
            packetIndexMax = Math.ceil((double) binFileLength / 1024);
            packetIndexMax = Math.round(packetIndexMax);
            packetIndex = 0;
            nRetryCount = 0;
            bFWUpgradeSuccess = false;
            vf_binary_data = new byte[binFileLength];
            nVfReceiveBytes=0;
            showUloadProgressPage();
            Log.d("LOG_TAG", "binFileLength="+binFileLength+",packetIndexMax="+packetIndexMax);
            askServerLogData();
        }
        else
        {
            Log.d("LOG_TAG", "vfog 被拒絕");
            serveLogDisplayString = "Serve log refused";
            hideProgressPage();
            tv_server_log.setText(serveLogDisplayString);
            getSeverLogFinished();
        }
    }

    /**
     * Startup log reply: parse and show it, then query the power-on log.
     */
    public void machineStartupLogUpdate(byte[] data) {
        Log.d("LOG_TAG", "machineStartupLogUpdate");
        hideProgress();
        parserStartupLog(data);
        queryPowerOnLog();
    }

    /**
     * R3 and 2S devices use different parsers for the hardware check register; the text is cached
     * for the report.
     */
    public void parserStartupLog(byte[] data){
        if( mEltadorDevice.isR3()){
            hwCheckDataR3.parserData(data);
            hwCheckRegisterText =  hwCheckDataR3.getDisplayString();
        }else {
            hwCheckLis2S.parserData(data);
            hwCheckRegisterText = hwCheckLis2S.getDisplayString();
        }
        tv_hardware.setText(hwCheckRegisterText);
    }

    /**
     * Manufacture reply (queried only on R3): parse it, then query the server log.
     */
    public void manufactureLogUpdate(byte[] data) {
        Log.d("LOG_TAG", "manufactureLogUpdate");
        hideProgress();
        parserManufacture(data);
        queryServerLog();
    }

    /**
     * Decodes a fixed 128-byte record: a 16-byte serial number, a 16-byte model name, three groups
     * of eight 2-byte words at offsets 32, 48 and 64, a 32-byte QR code in two 16-byte halves from
     * offset 80, and eight more words from 112. Any other length yields empty text.
     */
    public void parserManufacture(byte[] manufacture) {
        StringBuilder builder = new StringBuilder();
        if (manufacture.length == 128) {
            // S/N
            byte[] range = Arrays.copyOfRange(manufacture, 0, 16);
            // Text fields are padded with 0xFF bytes, which are stripped before UTF-8 decoding.
            byte[] range_trim_ff = trimFFAtTheEnd(range);
            String serialNumber = new String(range_trim_ff, StandardCharsets.UTF_8);
            builder.append("S/N: ").append(serialNumber).append("\n");
            // Model Name
            range = Arrays.copyOfRange(manufacture, 16, 32);
            range_trim_ff = trimFFAtTheEnd(range);
            String modelName = new String(range_trim_ff, StandardCharsets.UTF_8);
            builder.append("Model Name: ").append(modelName).append("\n");
            // Peripheral check
            builder.append("Peripheral check: ");
            for (int i = 0; i < 8; i++) {
                range = Arrays.copyOfRange(manufacture, 32 + i * 2, 32 + i * 2 + 2);
                // Each pair prints as four hex digits in byte order: bytes 0x01 0x2A print as
                // "012A".
                builder.append(hexEncodedStringForData(range)).append(" ");
            }
            // Cal Ver-1
            builder.append("\nCal Ver-1: ");
            for (int i = 0; i < 8; i++) {
                range = Arrays.copyOfRange(manufacture, 48 + i * 2, 48 + i * 2 + 2);
                builder.append(hexEncodedStringForData(range)).append(" ");
            }
            // Cal Ver-2
            builder.append("\nCal Ver-2: ");
            for (int i = 0; i < 8; i++) {
                range = Arrays.copyOfRange(manufacture, 64 + i * 2, 64 + i * 2 + 2);
                builder.append(hexEncodedStringForData(range)).append(" ");
            }

            byte[] range_left = Arrays.copyOfRange(manufacture, 80, 80 + 16);
            byte[] range_right = Arrays.copyOfRange(manufacture, 80 + 16, 80 + 16 + 16);
            byte[] range_left_trim_ff = trimFFAtTheEnd(range_left);
            byte[] range_right_trim_ff = trimFFAtTheEnd(range_right);
            String left = new String(range_left_trim_ff, StandardCharsets.UTF_8);
            String right = new String(range_right_trim_ff, StandardCharsets.UTF_8);
            // QR code
            builder.append("\nQRCode: ").append(left).append(right);
            // Check PCB Status
            builder.append("\nCheck PCB Status: ");
            for (int i = 0; i < 8; i++) {
                range = Arrays.copyOfRange(manufacture, 112 + i * 2, 112 + i * 2 + 2);
                builder.append(hexEncodedStringForData(range)).append(" ");
            }
        }
        manufactureText = builder.toString();

        tv_manufacture.setText(manufactureText);
    }

    /**
     * Returns the prefix up to the last byte that is not 0xFF: {0x31,0x32,0xFF,0xFF} gives the
     * first two bytes, and input that is empty or all 0xFF gives an empty array.
     */
    public byte[] trimFFAtTheEnd(byte[] data) {
        int last_index = 0;
        for (int i = data.length; i >= 1; i--) {
            byte[] range = Arrays.copyOfRange(data, i - 1, i);
            String hexEncodedString =hexEncodedStringForData(range);
            // Comparing against the hex text "FF" works because hexEncodedStringForData prints a
            // byte's unsigned value.
            if (hexEncodedString.equals("FF")) {
                continue;
            }
            else {
                last_index = i;
                break;
            }
        }

        byte[] result = Arrays.copyOf(data, last_index);
        return result;
    }

    /**
     * Each byte becomes two upper-case hex digits. Formatter prints a negative byte as its
     * unsigned value, so (byte)0xFF gives "FF" rather than a sign-extended form, and {0x0A, 0xFF}
     * gives "0AFF".
     */
    public  String hexEncodedStringForData(byte[] source) {

        StringBuilder output = new StringBuilder(source.length * 2);
        for (int i = 0; i < source.length; i++) {
            byte v = source[i];
            output.append(String.format("%02X", v));
        }
        return output.toString();
    }

    /**
     * Replaces the HUD with a new determinate one at 0 percent for each bulk transfer;
     * updateProgress and hideProgressPage act on the HUD this created last.
     */
    public void showUloadProgressPage(){

        hud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE).setMaxProgress(100);
        hud.show();
        hud.setProgress(0);
    }

    /**
     * Power-on reply: parse it, then go to the manufacture log on R3 or straight to the server log
     * on 2S.
     */
    public void powerOnLogUpdate(byte[] data) {
        Log.d("LOG_TAG", "powerOnLogUpdate");
        hideProgress();
        parserPowerOnString(data);
        if( mEltadorDevice.isR3()) {
            queryManufactureLog();
        }else {
            queryServerLog();
        }
    }

    /**
     * Same model split as parserStartupLog; the result is cached in startupRegisterText.
     */
    public void parserPowerOnString(byte[] data) {
        if( mEltadorDevice.isR3()) {
            startupCheckR3.parserData(data);
            startupRegisterText = startupCheckR3.getDisplayString();
        }else
        {
            startupCheck2S.parserData(data);
            startupRegisterText = startupCheck2S.getDisplayString();
        }
        tv_startup_register.setText(startupRegisterText);
    }

    /**
     * Every branch calls queryRealTimeLog, so after the server log step, whether the log was
     * received, refused or failed, the realtime log is opened.
     */
    public void getSeverLogFinished(){
        if( mEltadorDevice.isR3()) {
            if (mEltadorDevice.isDeviceInManagerMode()) {
                queryRealTimeLog();
            } else {
                queryRealTimeLog();
            }
        }else {
            queryRealTimeLog();
        }

    }

    /**
     * Requests the next server log packet, or finishes once the buffer is full.
     */
    public void askServerLogData(){
        Log.d("LOG_TAG", "這裡  askServerLogData nVfReceiveBytes="+nVfReceiveBytes+",binFileLength="+binFileLength);
        if (nVfReceiveBytes < binFileLength) {
            // The command is the packet command as 8 hex digits followed by packetIndex as 4;
            // index 10 appends "000A".
            String strIndex = String.format(Locale.ENGLISH, "%08X%04X", WindowEltador.INT_Servo_Log_Package_N, packetIndex);
            mEltadorDevice.sendUserCommand(strIndex);
            Log.d("LOG_TAG", "這裡  askServerLogData packetIndex="+packetIndex);
            // Each request arms a 15-second timer that the packet's acknowledgement cancels.
            // TICK_TIME refreshes the progress through the handler.
            nOTATimeout=15000;
            startOTATimer();
            mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        }
        else{
            // Completion: the bytes are decoded, success or failure is reported to the device,
            // then the realtime log is opened.
            cancelOTATimer();
           Log.d("LOG_TAG", "這裡 askServerLogData self.vf_binary_data.length>binFileLength");
            hideProgressPage();
            parserServerLogData();
            getSeverLogFinished();
        }
    }

    /**
     * VF log counterpart of askServerLogData. On completion the data is decoded and mailed, and
     * the realtime log is reopened.
     */
    public void askVFLogData(){
        Log.d("LOG_TAG", "askVFLogData");
        if (nVfReceiveBytes < binFileLength) {
            String strIndex = String.format(Locale.ENGLISH, "%08X%04X", WindowEltador.INT_Read_VF_Log_Package_N_To_Mobile, packetIndex);
            mEltadorDevice.sendUserCommand(strIndex);
            nOTATimeout=15000;
            startOTATimer();
            mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        }
        else{
            cancelOTATimer();
            Log.d("LOG_TAG", "askVFLogData self.vf_binary_data.length>binFileLength");
            hideProgressPage();
            parserVfLogData();
            queryRealTimeLog();
        }
    }

    /**
     * The VF bytes are read as US-ASCII text and the mail starts at once; the R3 report includes
     * this text only in manager mode.
     */
    public void parserVfLogData() {
        vfLogDisplayString = new String(vf_binary_data, StandardCharsets.US_ASCII);
        doMailLog();
    }

    /**
     * The server log buffer is a ring. Its first 4 bytes give, little-endian, the offset where the
     * tail part begins; the bytes from there to the end are placed before the bytes from offset 4
     * up to it.
     */
    private void parserServerLogData() {
        boolean convertFail = true;
        if (vf_binary_data.length > 4) {

            // First 4 bytes: little-endian offset of the ring buffer's tail
            byte[] range = Arrays.copyOfRange(vf_binary_data, 0, 4);
            int tail_offset= (range[0]&0xFF) +((range[1]&0xFF)<<8)+((range[2]&0xFF)<<16)+((range[3]&0xFF)<<24);
            // The offset must fall inside the data area. A 1000-byte buffer starting 20 01 00 00
            // gives 288, so bytes 288–999 come first and bytes 4–287 follow. A buffer of 4 bytes
            // or fewer, or an offset out of range, reports failure.
            if (tail_offset >= 4 && tail_offset < vf_binary_data.length - 4) {
                byte[] tail_part = Arrays.copyOfRange(vf_binary_data, tail_offset, vf_binary_data.length);
                byte[] head_part = Arrays.copyOfRange(vf_binary_data, 4, tail_offset);
                byte[] totalLog = EltadorUtils.mergeByteArrays(tail_part,head_part);
                serveLogDisplayString = new String(totalLog, StandardCharsets.UTF_8);
                convertFail = false;
                // The success or failure command goes to the device before getSeverLogFinished
                // opens the realtime log.
                queryServerLogSuccess();
            }
        }
        if (convertFail){
            serveLogDisplayString = "Error decoding serve log";
            queryServerLogFailure();
        }
        tv_server_log.setText(serveLogDisplayString);
    }

    @Override
    protected void backMainPage() {
        Log.d(LOGCAT, " backMainPage");
        Intent intent = new Intent(this, MainActivity.class);
        // Clears the activities above MainActivity and reuses its existing instance instead of
        // creating another, then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void deviceDisconnected(){
        // Losing the device sends the user back to the main control page.
        swapToMainControlPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume sets view_state back to the phone Bluetooth status check and hands it to
        // processViewState.
        view_state= Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        processViewState();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void doMainJob(){
        // Start of the query chain: the machine startup log is requested first.
        queryMachineStartupLog();
    }

    public void queryPowerOnLog() {
        // Each query method shows a progress message, sets view_state to the state its reply is
        // checked against, and sends the command code as 8 upper-case hex digits.
        showProgress("queryPowerOnLog,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_PowerOn_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_PowerOn_Log);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryMachineStartupLog() {
        showProgress("queryMachineStartupLog,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_Machine_Startup_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Machine_Startup_Log);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryManufactureLog() {
        showProgress("queryManufactureLog,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_Manufacture_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Manufacture_Log);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryVFLog() {
        showProgress("queryVFLog,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_VF_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Request_VF_Log_To_Mobile);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryServerLog() {
        showProgress("這裡 queryServerLog,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_Server_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Request_Servo_Log);
        mEltadorDevice.sendUserCommand(str);
    }

    /**
     * Acknowledges a decoded server log; view_state stays on the server log state until
     * queryRealTimeLog changes it.
     */
    public void queryServerLogSuccess() {
        showProgress("queryServerLogSuccess,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_Server_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Received_Servo_Log_Success);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryServerLogFailure() {
        showProgress("queryServerLogFailure,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Get_Server_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Received_Servo_Log_Failure);
        mEltadorDevice.sendUserCommand(str);
    }

    public void queryRealTimeLog() {
        showProgress("queryRealTimeLog,請稍候....", 3000);
        ArrayList<String> array = new ArrayList<String>();
        view_state = Eltador_Control_View_State.Eltador_Get_Open_Realtime_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Open_Realtime_Log);
        // The device object is told to start collecting realtime text before the open command is
        // sent.
        mEltadorDevice.startQueryRealTimeLog();
        mEltadorDevice.sendUserCommand(str);
    }

    public void stopRealTimeLog() {
        showProgress("stopRealTimeLog,請稍候....", 3000);
        // The device's close acknowledgement, handled in processUserCommandUpdate, returns
        // view_state to idle.
        view_state = Eltador_Control_View_State.Eltador_Get_Close_Realtime_Log;
        String str = String.format(Locale.ENGLISH, "%08X", WindowEltador.INT_Close_Realtime_Log);
        mEltadorDevice.sendUserCommand(str);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back sends the raw command "03" to the device and closes the screen without calling the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            mEltadorDevice.sendUserCommand("03");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    private void initEvent() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the toolbar sends the close-realtime-log command first.
                stopRealTimeLog();
                finish();
            }
        });
        cbContentTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Test flags are written to the app object and saved at once; the firmware flag is
                // saved under the device MAC.
                m_app.bContentTest = isChecked;
                m_app.saveContentTestFlag();

            }
        });

        cbFWTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_app.bFWTestMode = isChecked;
                m_app.saveFWTestFlag( mEltadorDevice.macAddress);

            }
        });

        iv_close_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE hides the full-screen overlay but keeps its layout space; the open
                // button makes it visible again.
                realtime_log_layout.setVisibility(View.INVISIBLE);
            }
        });
        iv_open_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realtime_log_layout.setVisibility(View.VISIBLE);
            }
        });

        iv_mail_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMailItem();
            }
        });

    }
    void onSelectTestFW( int nFWTestIndex){
        // Stores the chosen firmware test index and saves it under the device MAC.
        m_app.nFWTestIndex = nFWTestIndex;
        m_app.saveFWTestIndex(mEltadorDevice.getMacAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void adjustFontScale(Configuration configuration) {
        Log.d("8888", "fontScale=" + configuration.fontScale);
        Log.d("8888", "font too big. scale down...");
        configuration.fontScale = (float) 1;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // These dp totals are only logged.
        int nTotalDP = height*DisplayMetrics.DENSITY_DEFAULT/metrics.densityDpi;
        int nTotalWidthDP=width*DisplayMetrics.DENSITY_DEFAULT/metrics.densityDpi;
        Log.d(LOGCAT, "width="+width+",height="+height+" nTotalDP="+nTotalDP
                +"nTotalWidthDP="+nTotalWidthDP);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Choose a density so the screen spans at least 620dp in height and 330dp in width
        int nNewdensityDpi=height*160/620;
        int nNewWidthDDP=width*160/330;
        // The smaller candidate wins because a lower dpi yields more dp. For 1080×2340 px the
        // candidates are 603 and 523, so 523 is used and the screen spans about 716 × 330 dp.
        if(nNewdensityDpi>=nNewWidthDDP){
            nNewdensityDpi=nNewWidthDDP;
        }
        Log.d(LOGCAT, "nNewdensityDpi="+nNewdensityDpi+"nNewWidthDDP="+width*160/nNewdensityDpi);
        configuration.densityDpi = nNewdensityDpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

    }

    /**
     * Restarts the timeout: any running timer is cancelled and replaced, so only the latest
     * request is guarded.
     */
    public void startOTATimer() {

        synchronized (this) {
            Log.d(LOGCAT, " startOTATimer");
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
                Log.d(LOGCAT, " startOTATimer !=null"+nOTATimeout);
            }
            else{
                Log.d(LOGCAT, " startOTATimer ==null"+nOTATimeout);
            }

            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOGCAT, "startOTATimer on timeout");
                    // The TimerTask runs on the Timer's own thread, so the timeout handler is
                    // posted to the main looper.
                    Handler handler =  new Handler(Looper.getMainLooper()) ;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            otaProcessTimeout();
                        }
                    });
                }
            }, nOTATimeout);
        }
    }

    /**
     * Synchronized like startOTATimer so a cancel cannot interleave with a restart; it does
     * nothing when no timer is running.
     */
    public void cancelOTATimer() {
        Log.d(LOGCAT, " cancelOTATimer");
        synchronized (this) {
            if (otaProgressTimer != null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }
    public void otaProcessTimeout(){
        Log.d(LOGCAT, " otaProcessTimeout =");
    }

    protected void updateProgress() {

        // Progress percent from requested packets: 3 of 10 gives 30. It is computed in floating
        // point because packetIndexMax is a double, then truncated.
        int nTick = (int) (packetIndex * 100 / packetIndexMax);
        Log.d(LOGCAT, "這裡  nTick="+nTick+" ,packetIndexMax="+packetIndexMax);
        hud.setProgress(nTick);
    }

    public void hideProgressPage(){
        // Dismisses only when showing, so repeated calls on completion and error paths have no
        // extra effect.
        if (hud.isShowing()) {
            hud.dismiss();
        }

    }

    /**
     * On R3 in manager mode the VF log is downloaded first, and its completion triggers the mail;
     * otherwise the mail starts at once.
     */
    public void checkMailItem(){
        if( mEltadorDevice.isR3()) {
            if (mEltadorDevice.isDeviceInManagerMode()) {
                queryVFLog();
            } else {
                doMailLog();
            }
        }else {
            doMailLog();
        }
    }

    /**
     * Rebuilds the report file from the cached texts, then offers it through a send chooser.
     */
    public void doMailLog() {
        // The old file is deleted first because the writers open it in append mode.
        removeLogFile();
        if( mEltadorDevice.isR3()) {
            createLogFileR3();
        }else {
            createLogFile2S();
        }
        String aFile = FileUtil.getFileAbsolutePath(this, LOG_FILE);
        Uri uri = Uri.fromFile(new File(aFile));
        if (Build.VERSION.SDK_INT >= 24) {
            if (uri != null && uri.toString().startsWith("file:///")) {
                uri =  FileProvider.getUriForFile(getApplicationContext(),
                        "tw.com.eltador.remote.FileProvider", new File(uri.getPath()));
            }
        }

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{" support@vendor.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.ENGLISH, "%s:%s", m_app.getString("C301T01"), mEltadorDevice.name));
        i.putExtra(Intent.EXTRA_TEXT, getSystmInfo());
        i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // This second setType replaces the first, so the chooser sees application/octet-stream.
        i.setType("application/octet-stream");
        // Grants the chosen app read access to the content URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, "send"));
    }

    public void removeLogFile(){
        File file = new File(FileUtil.getFileAbsolutePath(this, LOG_FILE));
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * R3 report: the hardware, startup and manufacture sections always; the servo and realtime
     * logs only in super mode; the VF log only in manager mode and only if one was received.
     */
    public void createLogFileR3(){
        StringBuilder builder = new StringBuilder();
        builder.append("Hardware Check Register\n");
        builder.append(hwCheckRegisterText);
        builder.append("\n\n");
        builder.append("Startup Register\n");
        builder.append(startupRegisterText);
        builder.append("\n\n");
        builder.append("Manufacture\n");
        builder.append(manufactureText);
        builder.append("\n");
        if ( bSuperMode) {
            builder.append("\nServo Ram Log\n");
            builder.append(serveLogDisplayString);
            builder.append("\n");
            builder.append("Realtime Log\n");
            for (String s : logData) {
                builder.append("\n");
                builder.append(s);
            }
        }

        if( mEltadorDevice.isDeviceInManagerMode()) {
            if(vfLogDisplayString.length() >0 ) {
                builder.append("\n\n----VFLog----\n\n");
                builder.append(vfLogDisplayString);
            }
        }
        String logString = builder.toString();
        logFileName = FileUtil.getFileAbsolutePath(this, LOG_FILE);
        try {
            // The file was removed just before in doMailLog, so append mode yields only this
            // report.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logFileName,true));
            out.write( logString);
            out.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * 2S report: the same as R3 but without the manufacture and VF sections.
     */
    public void createLogFile2S() {
        StringBuilder builder = new StringBuilder();
        builder.append("Hardware Check Register\n");
        builder.append(hwCheckRegisterText);
        builder.append("\n\n");
        builder.append("Startup Register\n");
        builder.append(startupRegisterText);
        builder.append("\n\n");
        if (bSuperMode) {
            builder.append("\nServo Ram Log\n");
            builder.append(serveLogDisplayString);
            builder.append("\n");
            builder.append("Realtime Log\n");
            for (String s : logData) {
                builder.append("\n");
                builder.append(s);
            }
        }

        String logString = builder.toString();
        logFileName = FileUtil.getFileAbsolutePath(this, LOG_FILE);
        try {
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(logFileName,true));
            out.write( logString);
            out.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
