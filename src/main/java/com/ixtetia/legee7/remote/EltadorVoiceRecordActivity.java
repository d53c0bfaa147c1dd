/*
 * Drives an Android screen that lists a device's custom voice slots and lets the user record,
 * import, play, enable or delete the voice in each slot. Device replies arrive through
 * didReceiveData, which routes them to UpdateUI on the main thread through mHandler. Flags such as
 * bSendAskDownloadAudio and bDeleteVoiceAction, together with view_state set when a request goes
 * out, decide which reply handler acts. Microphone input is captured as 16 kHz mono 16-bit PCM,
 * wrapped into a WAV, converted by VoiceObj and pushed to the device one packet at a time, with
 * the device naming each packet it wants next; stored voices are pulled back packet by packet
 * before playback. Imported files are resampled by FFmpeg into the same WAV and trimmed to a
 * chosen start and length before they are sent. Shared fields such as packetIndex, packetIndexMax,
 * otaProgressTimer and player carry state across these steps, so the code expects only one
 * transfer or playback to run at a time.
 */
package com.ixtetia.legee7.remote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioSource;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.utils.HexStrUtils;
import com.ixtetia.legee7.FileUtil;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.MainActivity;
import com.ixtetia.legee7.NiceProgressDialog;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.VoiceObj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import tw.com.eltador.windowframework.EltadorUtils;
import tw.com.eltador.windowframework.WindowEltador;

/**
 * Registered as the PopupMenu listener in popUnitMenu, so onMenuItemClick receives the
 * record-or-import choice for the voice held in voiceObjRecord.
 */
public class EltadorVoiceRecordActivity extends EltadorControlModuleBaseActivity implements PopupMenu.OnMenuItemClickListener{

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reads grant results
     * only when this code comes back.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private Timer timerPlay;
    private TimerTask timerTaskPlay;
    TextView tvTimeLabelPlay;
    ProgressBar progressBarPlay;
    MediaCodec mediaCodec;
    /**
     * Works out to 8 * 64 = 512 bytes for MAX_PACKET.
     */
    protected final int PACKET_PER_TIMES = 8;
    protected final int MAX_PACKET = PACKET_PER_TIMES*64;
    /**
     * Messages sent to mHandler carry the ordinal of one of these constants in msg.what, and
     * handleMessage maps it back through values(). Any what value outside 0..count-1 would throw
     * there. Constants with no case in the switch, such as DISCONNECT or SAVE_VOICE_SUCCESS, fall
     * to default and do nothing.
     */
    private enum handler_key {
        UPDATE_UI,
        DISCONNECT,
        PLAY_VOICE,
        RECORD_TIME_FINISH,
        RECORE_UPDATE_TICK,
        RECORE_UPDATE_IMAGE,
        TICK_TIME,
        FW_UPGRADE_SUCCESS,
        OTA_DEVICE_NOT_RESPONSE,
        PLAY_UPDATE_TICK,
        START_PLAY,
        SAVE_VOICE_SUCCESS,
        SAVE_VOICE_FAIL,
        FILE_FORMAT_NOT_SUPPORT,
        CONVERT_PCM_WAV,
        CONVERT_NUO,
        CONVERT_WAV_FINISH,
        START_DECODE,
        ENTER_CREATE_VOICE_PAGE,
        EXIT_CREATE_VOICE_PAGE,
        QUERY_VOICE_LIST,
    };

    /**
     * Integer range filter for text input: it accepts a keystroke only when the parsed text lies
     * inside the bounds.
     */
    public class MinMaxFilter implements InputFilter {

        private int mIntMin,mIntMax;

        public MinMaxFilter(int minValue,int maxValue) {
            this.mIntMin = minValue;
            this.mIntMax = maxValue;
        }

        public MinMaxFilter(String minValue,String maxValue) {
            this.mIntMin = Integer.parseInt(minValue);
            this.mIntMax = Integer.parseInt(maxValue);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try
            {
                // The candidate value is the existing text with the new characters appended, not
                // spliced at dstart. With bounds 1..10, existing "1" plus typed "5" parses to 15
                // and is rejected, while "1" plus "0" gives 10 and is kept.
                int input = Integer.parseInt(dest.toString() + source.toString());
                if (isInRange(mIntMin, mIntMax, input))
                    return null;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            return "";
        }

        /**
         * Inclusive range test that accepts the bounds in either order, so MinMaxFilter(10, 1)
         * behaves like MinMaxFilter(1, 10).
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    TextView tvTitleRecord, tvMsg,tvTimeLabel,tvAudioStartL,tvAudioLenL,tvTitlePlay;
    TextView tvTitleSelectFile,tvFileName, tvFileMsg,tvAudioStart,tvAudioLen;
    TextView tv_File_ok,tv_File_cancel;
    Button btnSelectFile;
    ImageView ivRecordBtn, ivPlayBtn,ivDecStart,ivIncStart,ivDecLen,ivIncLen;
    ImageView ivPlayFile;
    SeekBar seekBar;
    LinearLayout ivOkBtn, ivCancelBtn,ivFileOkBtn, ivFileCancelBtn;
    ProgressBar progressBarRecord;
    TextView tv_ok, tv_cancel;
    ListView buildInObjList;
    MediaExtractor mediaExtractor;
    MediaFormat mediaFormat;
    private VoiceObjAdapter voiceObjAdapter;
    ArrayList<VoiceObj> voiceObjArray = new ArrayList<VoiceObj>();
    ArrayList<VoiceObj> voiceObjDeleteArray = new ArrayList<VoiceObj>();
    /**
     * Stays -1 until a play icon is released in the list. playVoice, uploadVoiceFile and
     * addVoiceData then index voiceObjArray with it.
     */
    int nPlayIndex = -1;
    /**
     * Slot index handed to deleteVoice. It is set by onDeleteVoice, onDeleteAllVoice and
     * deleteActionUpdate, and becomes -1 when the delete queue runs empty.
     */
    int nDeleteIndex = -1;
    /**
     * Slot whose audio is being pulled from the device; addVoiceData stores the assembled bytes
     * into it.
     */
    VoiceObj voiceObjUpload = null;
    /**
     * Slot being recorded or imported into. It is set by a list tap or the delete icon before
     * popUnitMenu, and read by showRecordPage, the conversion methods and
     * sendDownloadVoiceCommand.
     */
    VoiceObj voiceObjRecord = null;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Shared by two timers. The record timer counts 100 ms ticks, so 25 means 2.5 s recorded;
     * startPlayTimer resets it and counts 500 ms ticks during playback.
     */
    private int currentPosition;
    /**
     * Frame counter for the recording animation, wrapped to 0..74 by updateRecordImage.
     */
    private int nImageIndex=0;
    boolean bAskVoiceFileData = false;
    boolean bUploadVoiceForPlay = false;
    boolean bSendAskDownloadAudio = false;
    NiceProgressDialog otaProgressDialog;
    int binFileLength = 0;
    /**
     * Number of 1024-byte frames in the current transfer, rounded up. It is kept as a double so
     * updateProgress divides in floating point.
     */
    double	packetIndexMax = 0;
    int packetIndex = 0;
    int packetLength = 0;
    /**
     * Whole converted voice file read by otaProcess; sendCurrentPacket slices each packet out of
     * it.
     */
    byte[] allBytes = null;
    boolean goNext = false;
    boolean doneConfirmed = false;
    boolean online = true;
    Timer otaProgressTimer = null;
    int nOTATimeout = 0;
    int nRetryCount = 0;
    boolean bFWUpgradeSuccess = false;
    boolean bCheckSumSended = false;
    int nOtaRetryCount	 = 0;
    int nPacketDp = 0;
    int otaPhase = 0;
    String ROBOT_VOICE = "RobotSound.wav";
    String ROBOT_PCM = "RobotSound.pcm";
    String FILE_PCM = "FileSound.pcm";
    protected String pcmFileName;
    String srcPath = null;
    private String dstPath = null;
    Dialog dialogPlay = null;
    /**
     * Capture settings shared by getMinBufferSize and the AudioRecord constructor in doRecord:
     * microphone, 16000 Hz, one channel, 16-bit PCM. The FFmpeg command in
     * generateAudioEncodeScript targets the same rate and layout.
     */
    private int     audioInput      = AudioSource.MIC;
    private int     audioSampleRate = 16000;
    private int     audioChannel    = AudioFormat.CHANNEL_IN_MONO;
    private int     audioEncode     = AudioFormat.ENCODING_PCM_16BIT;
    private int     bufferSizeInBytes = 0;
    private int lastVolumn = 0;
    MediaPlayer player = new MediaPlayer();
    enum RecordState {
        Idle,
        Record,
        Play,
    }
    /**
     * Read in a loop by the recording thread in recordToFile and changed on the main thread, so
     * volatile makes the change to Idle visible and ends that loop.
     */
    volatile RecordState state = RecordState.Idle;

    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};
    int nLastOffsetKey = 0;
    int nLastKetRepeatTimes = 0;
    String modelData = "";
    String versionData = "";
    boolean bStopUpdate = false;

    boolean bFromList = false;
    String sPlayVoiceName = "";
    boolean bDeleteVoiceAction = false;
    boolean bDownloadfromFile = false;
    boolean bSelectFile = false;
    /**
     * Trim window for imported files, in whole seconds. showFilePage resets the length to 5,
     * updateFileBtnState keeps it between 1 and 10, and audioDuration is the decoded length in
     * seconds, with 0 meaning no file loaded yet.
     */
    int nAudioStart = 0 ;
    int nAudioLen = 10;
    int audioDuration = 0;
    boolean bAskVoiceFileInfo = false;
    /**
     * Buffer sized by setVoiceFileConfig to the length the device reports. Upload acknowledgements
     * fill it in order, and nReceiveBytes counts how much of it is filled.
     */
    byte[] voice_binary_data = null;
    int nReceiveBytes = 0;
    /**
     * Phases of a voice transfer. otaProcessTimeout acts only while audioOtaPhase is
     * CREATE_VOICE_OTA_SEND_PACKET, so a timeout before the first packet acknowledgement is
     * ignored.
     */
    enum CREATE_VOICE_OTA_PHASE{
        CREATE_VOICE_OTA_NONE,
        CREATE_VOICE_OTA_WAITING_MANAGER_MODE,
        CREATE_VOICE_OTA_DOWNLOAD_OTA_FILE,
        CREATE_VOICE_OTA_SEND_PACKET,
        CREATE_VOICE_OTA_WAITING_RESULT,
        CREATE_VOICE_OTA_SUCCESS,
        CREATE_VOICE_OTA_FAIL,
        CREATE_VOICE_ASK_UPLOAD_PACKET,
    }
    CREATE_VOICE_OTA_PHASE audioOtaPhase  = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_NONE;
    ImageView btndel;
    /**
     * Runs every queued job on the looper it was created with; the activity's field initializer
     * places it on the main thread. Background timers, the recording thread and the FFmpeg
     * callback post here before touching views.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            handler_key key = handler_key.values()[msg.what];
            switch (key){
                case UPDATE_UI:
                    UpdateUI();
                    break;
                case START_PLAY:
                    startPlay();
                    break;
                case PLAY_VOICE:
                    playVoice();
                    break;
                case RECORD_TIME_FINISH:
                    onRecord();
                    break;
                case RECORE_UPDATE_TICK:
                    updateTimeTick();
                    break;
                case RECORE_UPDATE_IMAGE:
                    updateRecordImage();
                    break;
                case FW_UPGRADE_SUCCESS:
                    updateistView();
                    showFWUpgradeSuccess();
                    break;
                case ENTER_CREATE_VOICE_PAGE:
                    askEnterCreateVoicePage();
                    break;
                case QUERY_VOICE_LIST:
                    queryVoiceList();
                    break;
                case TICK_TIME:
                    updateProgress();
                    break;
                case PLAY_UPDATE_TICK:
                    updateTimeTickPlay();
                    break;
                case OTA_DEVICE_NOT_RESPONSE:
                    // A transfer timeout or flash failure may fire while the progress dialog is
                    // up, so the dialog is closed before the error dialog is shown.
                    if(otaProgressDialog.isShowing()) {
                        otaProgressDialog.dismiss();
                    }
                    showOTAError(m_app.getString("A5-301A12"));
                    break;
                case SAVE_VOICE_FAIL:
                    showOTAError(m_app.getString("A5-4-3-300A07"));
                    break;
                case FILE_FORMAT_NOT_SUPPORT:
                    selectFileisNotSupport();
                    showOTAError("The File Format is Not Supported");
                    break;
                case START_DECODE:
                    encodeAudioToWav();
                    break;
                case CONVERT_PCM_WAV:
                    ConvertPcmToWav();
                    break;
                case CONVERT_NUO:
                    convertWavToNuo();
                    break;
                case CONVERT_WAV_FINISH:
                    convertWavFinish();
                    break;
                case EXIT_CREATE_VOICE_PAGE:
                    askExitCreateVoicePage();
                    break;
                default:
                    break;
            }
        }
    };

    boolean		isFinish;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hobotvoice_record);
        m_app = (EltadorApplication) getApplication();
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        if(extras.getString("bFromList")!=null) {
            bFromList = true;
        }
        initDevice();
        initView();
        initEvent();
        initLanguage();
    }

    /**
     * The record timer ticks every 100 ms, so the label shows whole seconds: a position of 57
     * displays "00:05", while the progress bar gets the raw tick count.
     */
    public void updateTimeTick() {
        progressBarRecord.setProgress(currentPosition);
        tvTimeLabel.setText(String.format("00:%02d", currentPosition / 10));
    }
    public void updateTimeTickPlay() {
        if(player!=null) {
            long currentDuration = player.getCurrentPosition();
            // Playback progress in percent from milliseconds: 2500 ms into a 5000 ms clip gives
            // 100 * 2500 / 5000 = 50.
            int progress = (int) (100L * currentDuration / player.getDuration());
            progressBarPlay.setProgress(progress);
            tvTimeLabelPlay.setText(String.format(Locale.ENGLISH,"00:%02d", currentDuration / 1000));
        }

    }
    /**
     * Advances the recording animation by one frame per 100 ms tick and cycles through 75 frames.
     * The code relies on those frames having consecutive drawable ids starting at
     * voice_icon_record1.
     */
    public void updateRecordImage(){
        nImageIndex++;
        if(nImageIndex>74) {
            nImageIndex = 0;
        }
        int nImg = nImageIndex+R.drawable.voice_icon_record1;
        ivRecordBtn.setImageResource(nImg);
    }
    /**
     * Plays the slot at nPlayIndex. When the local copy is stale it first pulls the audio from the
     * device, with bUploadVoiceForPlay set so addVoiceData starts playback once the last packet
     * arrives.
     */
    public void playVoice() {
        VoiceObj voiceObj = voiceObjArray.get(nPlayIndex);
        if(voiceObj.isNeedUpdateVoiceData()) {
            bUploadVoiceForPlay = true;
            // Resets the retry counter that doProcessJobTimeout compares against nMaxRetryCount
            // for this new request.
            nGetMapRetry = 0;
            Log.d("Nice7", "4321 uploadVoiceFile");
            uploadVoiceFile();
        }else {
            doPlayVoice(nPlayIndex);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    public void initEvent(){
        // A tap on a row picks that slot as the recording target and opens the record-or-import
        // menu anchored to the row.
        buildInObjList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                long currentTime = System.currentTimeMillis();
                // One lastClickTime serves every debounced control on this screen, so a tap
                // anywhere blocks further taps on any of them for one second.
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    voiceObjRecord = voiceObjArray.get(pos);

                    popUnitMenu(view);
                }
            }
        });
        // The toolbar back arrow leaves the screen only when isCanCancelProgress allows it; see
        // backprocess.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backprocess();
            }
        });
        // Clears every slot that holds a voice, one device request at a time; see
        // onDeleteAllVoice.
        btndel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    onDeleteAllVoice();
                }
            }
        });
    }
    /**
     * Binds the main list to voiceObjAdapter, which reads voiceObjArray directly, so updateistView
     * after a change to that list is enough to redraw.
     */
    private void initView(){
        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = findViewById(R.id.toolbar_title);
        buildInObjList = findViewById(R.id.voice_list_view);
        voiceObjAdapter = new VoiceObjAdapter(this);
        buildInObjList.setAdapter(voiceObjAdapter);
        btndel = findViewById(R.id.btndel);
    }

    /**
     * Titles longer than 40 characters drop to 16 sp so they fit the toolbar.
     */
    private void initLanguage() {
        String title = m_app.getString("A5-301T14");
        toolbar_title.setText(title);
        if(title.length()>40){
            toolbar_title.setTextSize(16);
        }
    }
    /**
     * Each record dialog replaces these view fields, so updateBtnState and the timers always act
     * on the most recently opened dialog.
     */
    private void initRecordView(Window window) {
        tvTitleRecord = window.findViewById(R.id.tvTitleRecord);
        tvMsg = window.findViewById(R.id.tvMsg);
        tvTimeLabel = window.findViewById(R.id.tvTimeLabel);
        ivRecordBtn = window.findViewById(R.id.ivRecord);
        ivPlayBtn = window.findViewById(R.id.play_record_voice);
        ivOkBtn = window.findViewById(R.id.llSure);
        ivCancelBtn = window.findViewById(R.id.llNo);
        progressBarRecord = window.findViewById(R.id.progressBarRecord);
        tv_cancel = window.findViewById(R.id.tv_cancel);
        tv_ok = window.findViewById(R.id.tv_ok);
    }
    private void initRecordLanguage() {
        tvTitleRecord.setText("");
        tvMsg.setText(m_app.getString("A5-301A16"));
        tvTimeLabel.setText("");
        tv_cancel.setText(m_app.getString("A202A04"));
        tv_ok.setText(m_app.getString("A202A03"));
    }
    /**
     * The record button toggles between starting and stopping through onRecord. The play button
     * appears only once a recording file exists; see updateBtnState.
     */
    public void initRecordEvent(){
        ivRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    onRecord();
                }
            }
        });
        ivPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    onPlayRecordVoice();
                }
            }
        });
    }
    private void initPlayView(Window window) {
        tvTitlePlay = window.findViewById(R.id.tvTitlePlay);
        tvTimeLabelPlay = window.findViewById(R.id.tvTimeLabelPlay);
        progressBarPlay = window.findViewById(R.id.progressBarPlay);
    }
    private void initPlayLanguage() {
        tvTitlePlay.setText("Playing");
        tvTimeLabelPlay.setText("00:00");
    }
    /**
     * Plays back the fresh recording from app-specific external storage and locks the dialog
     * buttons while it plays; completion returns to Idle through finishPlay.
     */
    public void onPlayRecordVoice() {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        File mediaStorageDir = getExternalFilesDir(null);
        File mediaFile = new File(mediaStorageDir, ROBOT_VOICE);
        String path = mediaFile.getAbsolutePath();
        try {
            // releasePlayer nulls the player after each playback, so a new MediaPlayer is created
            // here for the next one.
            if(player == null) player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlay();
                }
            });
            player.prepare();
            player.start();
            state = RecordState.Play;
            updateBtnState();
        } catch (Exception e) {
            System.out.println("play is wrong");
        }
    }

    /**
     * Completion handler for playing a recording: frees the player, stops the play timer, and
     * re-enables the record dialog buttons.
     */
    public void finishPlay() {
        releasePlayer();
        state = RecordState.Idle;
        updateBtnState();
    }

    /**
     * Deletes both the raw PCM capture and the WAV built from it. Because the OK button is enabled
     * only while the WAV exists, this also disables it.
     */
    public void removeRecordVoiceFile(){
        File mediaFile1 = new File(FileUtil.getFileAbsolutePath(this, ROBOT_PCM));
        if (mediaFile1.exists()){
            mediaFile1.delete();
        }
        File mediaFile2 = new File(FileUtil.getFileAbsolutePath(this, ROBOT_VOICE));
        if (mediaFile2.exists()){
            mediaFile2.delete();
        }
    }
    /**
     * Sets the record dialog controls from state. In Record the record button stays enabled so it
     * can stop the capture; Idle enables OK and shows the play button only when a WAV recording
     * exists.
     */
    public void updateBtnState() {
        switch (state){
            case Idle:{
                ivCancelBtn.setEnabled(true);
                ivRecordBtn.setEnabled(true);
                progressBarRecord.setProgress(0);
                if(FileUtil.hasExternalStoragePrivateFile(this, ROBOT_VOICE)) {
                    ivOkBtn.setEnabled(true);
                    ivPlayBtn.setVisibility(View.VISIBLE);
                }else {
                    ivOkBtn.setEnabled(false);
                    ivPlayBtn.setVisibility(View.INVISIBLE);
                }
            }
            break;
            case Play:{
                ivOkBtn.setEnabled(false);
                ivCancelBtn.setEnabled(false);
                ivRecordBtn.setEnabled(false);
            }
            break;
            // Record leaves the record button alone so the same button can end the capture.
            case Record:{
                ivOkBtn.setEnabled(false);
                ivCancelBtn.setEnabled(false);
                ivPlayBtn.setVisibility(View.INVISIBLE);
            }
            break;
        }
        // Colours follow the enabled flags just set, so this call has to come after the switch.
        setOkBtnState();
    }

    /**
     * Shows the OK and Cancel enabled states through colours on the custom layout.
     */
    public void setOkBtnState(){
        if(ivOkBtn.isEnabled()){
            tv_ok.setTextColor(0xffffffff);
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8title));
        }else {
            tv_ok.setTextColor(getResources().getColor(R.color.d8disable));
            ivOkBtn.setBackgroundColor(getResources().getColor(R.color.d8bk));
        }
        if(ivCancelBtn.isEnabled()){
            tv_cancel.setTextColor(getResources().getColor(R.color.d8title));
        }else {
            tv_cancel.setTextColor(getResources().getColor(R.color.d8disable));
        }
    }
    /**
     * Opens the record dialog only once RECORD_AUDIO is granted on API 23 and later. When it is
     * missing, the user sees either an explanation dialog leading to app settings or the system
     * request, whose answer reaches onRequestPermissionsResult.
     */
    public void askPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            boolean state = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Permission is missing and must be requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    showAskMessage();
                } else {
                    ActivityCompat.requestPermissions(this, permissions,REQUEST_RECORD_AUDIO_PERMISSION);
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                showRecordPage();
            };
        }else {
            showRecordPage();
        }
    }
    /**
     * Explains the missing microphone permission; OK sends the user to this app's system settings
     * page, where it can be granted by hand.
     */
    public void	showAskMessage(){
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView tvTitle 	= (TextView) window.findViewById(R.id.tvTitle);
        TextView message	= (TextView) window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A5-301A19"));
        tvTitle.setText("");
        initOkCancel(window);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok 	= (LinearLayout) window.findViewById(R.id.llSure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent =  new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }
    /**
     * Opens the recording dialog for voiceObjRecord, which must already be set. Any earlier
     * recording is deleted first, so OK stays disabled until a recording of at least one second
     * exists.
     */
    public void	showRecordPage(){
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.record_voice_page_eltador);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initRecordView(window);
        initRecordLanguage();
        initRecordEvent();
        // Clearing the files before updateBtnState makes the dialog open with OK disabled and the
        // play button hidden.
        removeRecordVoiceFile();
        tvTitleRecord.setText(String.format(Locale.ENGLISH, "%s%s ", m_app.getString("A5-301A18"), voiceObjRecord.sName));
        tvTimeLabel.setText("");
        progressBarRecord.setProgress(0);
        state = RecordState.Idle;
        updateBtnState();
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok 	= (LinearLayout) window.findViewById(R.id.llSure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // OK clears bDownloadfromFile so startDownloadAudioOTAData sends the whole recording
        // rather than a trimmed range.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bDownloadfromFile = false;
                startDownloadAudioOTAData();
            }
        });
    }
    /**
     * Reuses the shared dialog field and creates it only on first use. OK starts the transfer only
     * if the dialog is still showing, which ignores a second tap after it has closed.
     */
    private void showRuningHitDialog(){
        if(dialog==null) {
            dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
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
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok 	= (LinearLayout) window.findViewById(R.id.llSure);
        TextView message	= (TextView) window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A5-301T13"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(dialog.isShowing()) {
                   dialog.cancel();
                   startDownloadAudioOTAData();
               }
            }
        });
    }
    /**
     * Chooses the conversion: an imported file is trimmed to nAudioStart and nAudioLen seconds,
     * while a microphone recording is converted whole. Both paths end in startDownloadVoiceFile.
     */
    public void startDownloadAudioOTAData() {
        if(bDownloadfromFile){
            convertRangeWavToNuo(nAudioStart, nAudioLen);
        }else {
            convertWavToNuo();
        }
    }
    public void updateistView(){
        voiceObjAdapter.notifyDataSetChanged();
    }
    /**
     * Each return to the screen starts again from the Bluetooth status check in processViewState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        view_state = Eltador_Control_View_State.Eltador_Control_Check_Phone_BLE_Status;
        processViewState();
    }

    /**
     * Each device reply is checked against every update kind, and each matching handler reads the
     * same data_user_command buffer. The ask-download and OTA branches act only while
     * bSendAskDownloadAudio is set.
     */
    private void	UpdateUI(){
        if (mEltadorDevice.isAskVoiceObjInfoUpdate()){
            addVoiceObjData(mEltadorDevice.data_user_command);
        }
        if (mEltadorDevice.isAskEnterCreateVoicePageUpdate()){
            askEnterCreateVoicePageUpdate(mEltadorDevice.data_user_command);
        }
        if (mEltadorDevice.isAskExitCreateVoicePageUpdate()){
            askExitCreateVoicePageUpdate(mEltadorDevice.data_user_command);
        }
        if (mEltadorDevice.isAskVoiceFileInfoUpdate()){
            setVoiceFileConfig(mEltadorDevice.data_user_command);
        }
        // Only the reply to sendDownloadVoiceCommand matters here, so the flag keeps late or
        // unrelated replies of this kind from closing the progress display.
        if (mEltadorDevice.isSendVoiceFileUpdate()){
            if(bSendAskDownloadAudio) {
                updateAskDownloadAudio(mEltadorDevice.data_user_command);
            }
        }
        if (mEltadorDevice.isVoiceActionUpdate()){
            voiceActionUpdate(mEltadorDevice.data_user_command);
        }
        // An OTA packet message also clears a pending download request, since the device answering
        // with a packet request implies it accepted the download.
        if(mEltadorDevice.isOTAMcuUpdate()){
            if(bSendAskDownloadAudio){
                bSendAskDownloadAudio =false;
                hideProgress();
            }
            processOTAMcuUpdate();
        }
    }

    /**
     * After a file is picked, bSelectFile is still set and srcPath is checked for a readable audio
     * track before the FFmpeg conversion is queued. On every other call the screen asks the device
     * to enter create-voice mode.
     */
    @Override
    public void doMainJob() {
        if(bSelectFile){
            bSelectFile = false;
            if(srcPath!=null) {
                showProgress("check Voice file", 10000);
                // A file without a duration or without an audio track skips the conversion and
                // goes straight to the unsupported-format message.
                if(initMediaDecode(srcPath)){
                    mHandler.sendEmptyMessage(handler_key.START_DECODE.ordinal());
                }else {
                    hideProgress();
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
                }
            }
        }else {
            mHandler.sendEmptyMessage(handler_key.ENTER_CREATE_VOICE_PAGE.ordinal());
        }
    }

    /**
     * Device callbacks can come from another thread, so off the main thread the update is queued
     * to mHandler instead of touching views directly.
     */
    @Override
    public void didReceiveData(final WindowEltador device, ConcurrentHashMap<String, Object> dataMap, int packetType) {
        if (Looper.myLooper() == Looper.getMainLooper()){
            Log.d("OTA", " didReceiveData = mainthread");
            UpdateUI();
        }else {
            Log.d("OTA", " didReceiveData = not mainthread");
            mHandler.sendEmptyMessage(handler_key.UPDATE_UI.ordinal());
        }
    }

    /**
     * Returns to an existing MainActivity instance, clearing the activities above it, and closes
     * this screen.
     */
    @Override
    protected void backMainPage() {
        Log.d("Nice7", " backMainPage");
        Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void deviceIsReadyForControl() {
        Log.d("Nice7", " MainControlActivity:deviceIsReadyForControl");
        super.deviceIsReadyForControl();
    }
    /**
     * Progress dialog for pulling a voice from the device. updateProgress feeds it packet counts
     * as a percentage of 100.
     */
    public void	showUloadProgressPage(){
        otaProgressDialog = new NiceProgressDialog(this);
        otaProgressDialog.setMessage(m_app.getString("A5-301A15"));
        otaProgressDialog.setMax(100);
        otaProgressDialog.show();
        otaProgressDialog.setCancelable(false);
    }

    /**
     * Starts pulling a voice once the device reports its size. The size is split into 1024-byte
     * frames, the receive buffer is sized to match, and packet 0 is requested.
     */
    public void setVoiceFileConfig(byte[] dataArray){
        Log.d("Nice7", " setVoiceFileConfig ");
        hideProgress();
        bAskVoiceFileInfo = false;
        binFileLength = mEltadorDevice.nUploadAudioSize;
        // Rounds up, so a 5000-byte voice gives 5000 / 1024 = 4.88, counted as 5 packets; exactly
        // 2048 bytes gives 2.
        packetIndexMax = binFileLength /1024.0;
        packetIndexMax = Math.round(Math.ceil(packetIndexMax));
        packetIndex = 0;
        nRetryCount = 0;
        nReceiveBytes = 0;
        bFWUpgradeSuccess	= false;
        showUloadProgressPage();
        voice_binary_data = new byte[binFileLength];
        askVoiceFileData();
    }

    /**
     * Requests the next upload packet and arms a 15-second timeout. Once packetIndex reaches
     * packetIndexMax the timer is cancelled, the dialog closes and the assembled bytes go to
     * addVoiceData.
     */
    public void askVoiceFileData(){
        Log.i("askVoiceFileData","");
        Log.d("Nice7", " askVoiceFileData packetIndex="+packetIndex);
        if(packetIndex<packetIndexMax) {
            // An 8-digit command code followed by a 4-digit packet number, both upper-case hex, so
            // packet 26 is sent as the code followed by "001A".
            String command = String.format(Locale.ENGLISH,"%08X%04X", WindowEltador.INT_Eltador_Ask_Upload_Create_Voice_Packet, packetIndex);
            mEltadorDevice.sendUserCommand(command);
            bAskVoiceFileData = true;
            nOTATimeout = 15000;
            startOTATimer();
            mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        }else {
            cancelOTATimer();
            audioOtaPhase = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_SUCCESS;
            otaProgressDialog.dismiss();
            addVoiceData(voice_binary_data);
        }
    }

    /**
     * Switches the device into create-voice mode. The reply reaches askEnterCreateVoicePageUpdate,
     * which acts only while view_state still holds the value set here.
     */
    public void askEnterCreateVoicePage() {
        showProgress("askEnterCreateVoicePage,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Enter_Create_Voice_Page;
        String command = String.format(Locale.ENGLISH,"%08X", WindowEltador.INT_Eltador_Enter_Create_Voice_Page);
        mEltadorDevice.sendUserCommand(command);
    }
    /**
     * Ignored unless the enter request is the one pending. On success the slot list is fetched
     * next.
     */
    public void askEnterCreateVoicePageUpdate(byte[] dataArray) {
        Log.d("Nice7", " askEnterCreateVoicePageUpdate ");
        if(view_state != Eltador_Control_View_State.Eltador_Enter_Create_Voice_Page){
            Log.d("Nice7", " view_state!=Get_Voice_List");
            return;
        }
        hideProgress();
        queryVoiceList();
    }
    /**
     * Leaves create-voice mode. Its reply closes the activity through
     * askExitCreateVoicePageUpdate.
     */
    public void askExitCreateVoicePage(){
        showProgress("askExitCreateVoicePage,請稍候....", 3000);
        view_state = Eltador_Control_View_State.Eltador_Exit_Create_Voice_Page;
        String command = String.format(Locale.ENGLISH,"%08X", WindowEltador.INT_Eltador_Exit_Create_Voice_Page);
        mEltadorDevice.sendUserCommand(command);
    }
    /**
     * Closes the screen only when the exit request is the one pending, so other replies of this
     * kind are ignored.
     */
    public void	askExitCreateVoicePageUpdate(byte[] dataArray){
        Log.d("Nice7", " askExitCreateVoicePageUpdate ");
        if(view_state != Eltador_Control_View_State.Eltador_Exit_Create_Voice_Page){
            Log.d("Nice7", " view_state!=Eltador_Exit_Create_Voice_Page");
            return;
        }
        hideProgress();
        this.finish();
    }
    /**
     * Stops the heartbeat while the list request is outstanding. view_state routes the reply to
     * addVoiceObjData and lets doProcessJobTimeout retry it.
     */
    public void	queryVoiceList(){
        stopHeartbeat();
        view_state = Eltador_Control_View_State.Eltador_Get_Voice_List;
        String command = String.format(Locale.ENGLISH,"%08X", WindowEltador.INT_Eltador_ASK_VOICE_OBJ_INFO);
        mEltadorDevice.sendUserCommand(command);
        showProgressText(m_app.getString("A5-301A15"), 5000);
    }
    /**
     * Rebuilds voiceObjArray from the device reply: a count byte followed by one 9-byte record per
     * slot. Each slot name comes from a localized string keyed by its position.
     */
    public void addVoiceObjData(byte[] dataArray){
        Log.d("Nice7", " addVoiceObjData ");
        if(view_state != Eltador_Control_View_State.Eltador_Get_Voice_List){
            Log.d("Nice7", " view_state!=Eltador_Get_Voice_List");
            return;
        }
        hideProgress();
        startHeartbeat();
        voiceObjArray.clear();
        // The count is a signed byte, so a value above 127 reads as negative and yields an empty
        // list.
        byte nTotal = dataArray[0];
        byte[] obj = new byte[9];
        if(nTotal>0) {
            // The bound check stops early when the reply is shorter than the count claims. With 28
            // bytes and a count of 3, records sit at offsets 1, 10 and 19, and the last check is 1
            // + 3 * 9 = 28 <= 28.
            for (int i = 0; i < nTotal && 1 + ((i + 1) * 9) <= dataArray.length; i++) {
                System.arraycopy(dataArray, 1 + (i * 9), obj, 0, 9);
                VoiceObj voiceObj = new VoiceObj(obj,mEltadorDevice.macAddress, i,this);
                // String keys are numbered from 1, so slot 0 uses "C3-201A01".
                voiceObj.sName = m_app.getString(String.format(Locale.ENGLISH, "C3-201A%02d", i + 1));
                voiceObjArray.add(voiceObj);
            }
        }

        updateistView();

        // Leaving Eltador_Get_Voice_List makes any later duplicate list reply a no-op.
        view_state = Eltador_Control_View_State.Eltador_Control_Init_Done;
    }

    /**
     * Asks the device to start sending the voice at nPlayIndex, identified by its nVoiceIndex. The
     * device's size reply reaches setVoiceFileConfig, and view_state lets a timeout retry this
     * request.
     */
    public void uploadVoiceFile(){
        stopHeartbeat();
        voiceObjUpload = voiceObjArray.get(nPlayIndex);
        view_state = Eltador_Control_View_State.Eltador_Get_Voice_Data;
        // The slot index is formatted as two lower-case hex digits after the 8-digit command, so
        // slot 10 becomes "0a".
        String command = String.format(Locale.ENGLISH,"%08X%02x", WindowEltador.INT_Eltador_Ask_Start_Upload_Create_Voice,voiceObjUpload.nVoiceIndex);
        mEltadorDevice.sendUserCommand(command);
        showProgressText(m_app.getString("A5-301A15"), 3000);
        bAskVoiceFileData = true;
    }
    /**
     * Ends an upload: the heartbeat restarts, the bytes are stored on the target slot, and
     * playback begins only when the upload was started by playVoice.
     */
    public void addVoiceData(byte[] dataArray){
        Log.d("Nice7", " addVoiceData ");
        startHeartbeat();
        bAskVoiceFileData = false;
        if(voiceObjUpload != null) {
            voiceObjUpload.setVoicedata(dataArray);
            if (bUploadVoiceForPlay) {
                bUploadVoiceForPlay = false;
                Log.d("Nice7", "4321 doPlayVoice");

                doPlayVoice(nPlayIndex);
            }
        }
    }
    /**
     * Plays the slot's local WAV from app-specific external storage. When external storage is not
     * mounted, nothing plays and no dialog opens.
     */
    public void doPlayVoice(final int nIndex){
        VoiceObj voiceObj = voiceObjArray.get(nIndex);
        if(player == null) player = new MediaPlayer();
        sPlayVoiceName = voiceObj.sName;
        String fileName = voiceObj.getWavFilename();
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        File mediaStorageDir = getExternalFilesDir(null);
        File mediaFile = new File(mediaStorageDir, fileName);
        String path = mediaFile.getAbsolutePath();
        try {
            // Completion only releases the player; releasePlayer also stops the play timer and
            // closes the play dialog.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    releasePlayer();
                }
            });
            player.setDataSource(path);
            player.prepare();
            player.start();
            // START_PLAY is queued only once the player has started, so the progress dialog opens
            // after this method returns.
            mHandler.sendEmptyMessage(handler_key.START_PLAY.ordinal());
        } catch (Exception e) {
            // A failed prepare or start closes any progress display and frees the player, so the
            // next attempt gets a fresh MediaPlayer.
            hideProgress();
            releasePlayer();
            System.out.println("play is wrong");
        }
    }
    /**
     * Runs from mHandler after doPlayVoice has started the player: it opens the playing dialog and
     * starts the 500 ms progress ticks.
     */
    public void startPlay(){
        showPlayProcessPage(sPlayVoiceName);
        startPlayTimer();
    }
    /**
     * Single teardown for all playback paths. The player is nulled so each play method creates a
     * new one; then the play timer stops and the play dialog closes.
     */
    public void releasePlayer() {
        if(player!=null) {
            player.release();
            player = null;
        }

        stopPlayTimer();
        hidePlayProcessPage();
    }
    /**
     * stop() is called only when a player exists; releasePlayer then does the rest.
     */
    public void	stopPlay(){
        if(player!=null) {
            player.stop();
            releasePlayer();
        }
    }
    /**
     * Dialog with a progress bar fed by updateTimeTickPlay. Its Cancel button stops playback. It
     * is kept in dialogPlay so releasePlayer can close it when the clip ends.
     */
    public void showPlayProcessPage(String name){
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.play_progress_page_eltador);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initPlayView(window);
        tvTitlePlay.setText(m_app.getString("A5-301A20")+":"+name);
        tvTimeLabelPlay.setText("00:00");
        progressBarPlay.setProgress(0);
        // Stored so hidePlayProcessPage can dismiss it from the completion path.
        dialogPlay = dialog;
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
        initCancel(window);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopPlay();
                dialogPlay = null;
            }
        });
    }
    public void	hidePlayProcessPage(){
        if(dialogPlay!=null){
            dialogPlay.dismiss();
        }
    }
    /**
     * Reply to sendDownloadVoiceCommand: clears the flag and the progress display. Packets then
     * follow as processOTAMcuUpdate receives the device's requests.
     */
    public void updateAskDownloadAudio(byte[] byteArray){
        Log.d("Nice7", " updateAskDownloadAudio ");
        if(bSendAskDownloadAudio) {
            bSendAskDownloadAudio = false;
            hideProgress();
        }
    }
    /**
     * Routes device action replies: while a delete run is active they go to deleteActionUpdate;
     * otherwise, as after changeVoiceEnable, the list is re-queried to show the new state.
     */
    public void voiceActionUpdate(byte[] byteArray){
        Log.d("Nice7", " voiceActionUpdate ");
        if(bDeleteVoiceAction) { deleteActionUpdate(byteArray); return; }
        hideProgress();
        queryVoiceList();
    }
    /**
     * Re-sends the request matching the pending view_state. Other states have nothing to retry
     * here.
     */
    @Override
    public void retryGetMapAction() {
        Log.d("Nice7", " 重試取得Voice相關動作");
        switch (view_state){
            case Eltador_Get_Voice_List:
                queryVoiceList();
                break;
            case Eltador_Get_Voice_Data:
                uploadVoiceFile();
                break;
        }
    }

    /**
     * List and data requests are retried until nGetMapRetry passes nMaxRetryCount; only then, and
     * for every other state at once, does the base class timeout handling run.
     */
    @Override
    public void doProcessJobTimeout() {
        Log.d("Nice7", " EltadorVoiceRecordActivity:doProcessJobTimeout");
        switch (view_state){
            case Eltador_Get_Voice_List:
            case Eltador_Get_Voice_Data:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount) {
                    super.doProcessJobTimeout();
                }else {
                    getMapRetry();
                }
                break;
            default:
                super.doProcessJobTimeout();
                break;
        }
    }

    /**
     * Called from the row's voice icon with the row index; it selects the slot and opens the same
     * menu as a row tap.
     */
    public void onReocrdVoice(int nIndex,View imageView){
        voiceObjRecord = voiceObjArray.get(nIndex);
        popUnitMenu(imageView);
    }
    /**
     * Confirms and deletes a single slot. deleteActionUpdate then pulls from voiceObjDeleteArray,
     * so with that queue empty a successful delete just refreshes the list.
     */
    public void	onDeleteVoice(final int nIndex){
        nDeleteIndex = nIndex;
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tvTitle 	= (TextView) window.findViewById(R.id.tvTitle);
        TextView message	= (TextView) window.findViewById(R.id.err_message);
        message.setText(m_app.getString("A5-301A17"));
        tvTitle.setText("");
        initOkCancel(window);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout ok 	= (LinearLayout) window.findViewById(R.id.llSure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                deleteVoice();
            }
        });
    }

    /**
     * bDeleteVoiceAction routes the reply through voiceActionUpdate to deleteActionUpdate. The
     * command is three hex bytes around a literal "99", so slot 3 is sent as "5b990003".
     */
    public void	deleteVoice(){
        Log.d("Nice7", " deleteVoice");
        bDeleteVoiceAction = true;
        String command = String.format(Locale.ENGLISH,"%02x99%02x%02x", 0x5B, 0, nDeleteIndex);
        mEltadorDevice.sendUserCommand(command);
        showProgress("deleteVoice...", 15000);
    }
    /**
     * Sends nothing when the stored flag already matches, so a switch set programmatically to its
     * current value has no effect. Enable is sent as 1 and disable as 2.
     */
    public void	changeVoiceEnable(int nIndex,boolean bEnable){
        Log.d("Nice7", " changeVoiceEnable");
        bDeleteVoiceAction = false;
        // Precedence groups this as (nEnable == 1) == bEnable, comparing the stored state with the
        // requested one.
        if(voiceObjArray.get(nIndex).nEnable==1 == bEnable) return;
        showProgress("changeVoiceEnable,請稍候....", 3000);
        // Clearing bDeleteVoiceAction just before sends this reply to the list re-query in
        // voiceActionUpdate.
        view_state = Eltador_Control_View_State.Eltador_Exit_Create_Voice_Page;
        String command = String.format(Locale.ENGLISH,"%08X%02X%02X", WindowEltador.INT_Eltador_Change_Voice_State, nIndex, bEnable ? 1 : 2);
        mEltadorDevice.sendUserCommand(command);
    }
    /**
     * Announces an outgoing voice with the slot index, byte length and the current local date and
     * time. The same date and time are stored on the slot for getVoiceDateTime.
     */
    public void sendDownloadVoiceCommand(){
        Log.d("Nice7", " sendDownloadVoiceCommand");
        showProgress("執行sendCommandAudioControl,請稍候....", 2000);
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        voiceObjRecord.nYear = year;
        voiceObjRecord.nMonth = month;
        voiceObjRecord.nDay = day;
        voiceObjRecord.nHour = hour;
        voiceObjRecord.nMin = min;
        // Fixed-width upper-case hex fields: 8 digits for the command and the length, 2 for the
        // slot, 4 for the year, and 2 each for month, day, hour and minute. A 5000-byte file puts
        // "00001388" in the length field.
        String command = String.format(Locale.ENGLISH,"%08X%02X%08X%04X%02X%02X%02X%02X", WindowEltador.INT_Eltador_Ask_Start_Download_Create_Voice, voiceObjRecord.nVoiceIndex, binFileLength, year, month, day, hour, min);
        mEltadorDevice.sendUserCommand(command);
        bSendAskDownloadAudio = true;
    }
    /**
     * Starts a capture only when RECORD_AUDIO is granted. Otherwise it asks again, and
     * onRequestPermissionsResult opens a record page if the user grants it.
     */
    public void	startRecord() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Permission is missing and must be requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {

                    Toast.makeText(this, "Please grant permissions to record audio", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, permissions,REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(this, permissions,REQUEST_RECORD_AUDIO_PERMISSION);
                }
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                doRecord();
            };
        }else {
            doRecord();
        }
    }
    /**
     * Records to ROBOT_PCM on a background thread while a 100 ms timer drives the progress bar,
     * the animation and the time limit. state must become Record before the thread starts, or
     * recordToFile's loop would exit at once.
     */
    public void doRecord(){
        removeRecordVoiceFile();
        nImageIndex = 0;
        pcmFileName = FileUtil.getFileAbsolutePath(this, ROBOT_PCM);
        // Uses the smallest buffer the platform accepts for 16 kHz mono 16-bit; recordToFile reads
        // chunks of this size.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncode);
        audioRecord = new AudioRecord(audioInput, audioSampleRate, audioChannel, audioEncode, bufferSizeInBytes);
        Log.d("AudioRecorder", "===startRecord===" + audioRecord.getState());
        progressBarRecord.setProgress(0);
        currentPosition = 0;
        tvTimeLabel.setText("");
        state = RecordState.Record;
        updateBtnState();
        audioRecord.startRecording();
        // The thread keeps its own reference because the field can be replaced by the next
        // doRecord. Releasing that reference only after recordToFile returns keeps the recorder
        // alive until the last read.
        final AudioRecord recorder = audioRecord;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordToFile();
                recorder.release();
            }
        });
        recordThread.start();
        // Starting the timer last makes the first tick run after the capture has begun.
        startTimer();
    }

    /**
     * Plays the file at a fixed path. Completion goes through finishPlay, which needs the record
     * dialog's views to be initialized.
     */
    public void playFile(){
        try {
            if(player == null) player = new MediaPlayer();
            player.setDataSource("/storage/emulated/0/mobile/music/Users/sampleuser/Music/iTunes/iTunes Media/Music/江蕙/Unknown Album/音軌03.mp3");
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlay();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            System.out.println("play is wrong");
        }
    }
    /**
     * Stops playback started by playFile and frees the player.
     */
    public void	stopPlayFile(){
        if(player!=null) {
            player.stop();
            releasePlayer();
        }
    }
    /**
     * Ends a capture. Setting state to Idle ends recordToFile's loop. Captures under ten timer
     * ticks, or one second, are discarded; longer ones are turned into a WAV.
     */
    private void stopRecorder() {
        stopTimer();
        if (null != audioRecord) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        state = RecordState.Idle;
        // At 9 ticks (0.9 s) both files are deleted; at 10 ticks (1.0 s) the WAV is built.
        if(currentPosition<10){
            removeRecordVoiceFile();
        }else {
            makeDestFile();
        }
        updateBtnState();
    }
    /**
     * Builds the WAV on a worker thread after the recording thread has finished and closed the PCM
     * file. Only then is updateBtnState posted, so OK and play appear once the WAV exists.
     */
    private void makeDestFile(){
        final Thread recorderThread = recordThread;
        new Thread(){
            @Override
            public void run() {
                try {
                    // Waiting for the recording thread ensures the PCM is complete before
                    // conversion; an interrupt skips the wait but keeps the thread's interrupt
                    // flag set.
                    if (recorderThread != null) recorderThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                FileUtil.createWavFromPcmFile(EltadorVoiceRecordActivity.this,ROBOT_VOICE, ROBOT_PCM);
                // Views may only be changed on the main thread, so the button refresh goes through
                // mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBtnState();
                    }
                });
            }
        }.start();
    }

    /**
     * Ticks every 100 ms from the moment it is scheduled. Each tick counts up, queues a progress
     * update or, past 96 ticks (9.6 s), the stop message, and always advances the animation.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                currentPosition++;
                // At tick 97 RECORD_TIME_FINISH reaches onRecord while state is still Record, so
                // the capture stops at about 9.7 seconds.
                if(currentPosition > 96){
                    mHandler.sendEmptyMessage(handler_key.RECORD_TIME_FINISH.ordinal());
                }else {
                    mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_TICK.ordinal());
                }
                mHandler.sendEmptyMessage(handler_key.RECORE_UPDATE_IMAGE.ordinal());
            }
        };

        // A cancelled Timer cannot be reused, which is why stopTimer nulls it and this method
        // makes a new one.
        timer.schedule(timerTask, 0, 100);

    }
    /**
     * Cancelling the Timer ends its thread. Nulling both fields makes startTimer build fresh ones,
     * and the button image is reset to its idle picture.
     */
    private void stopTimer(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        ivRecordBtn.setImageResource(R.drawable.voice_creative_voice_n);
    }
    /**
     * Runs on the recording thread. It reads chunks into the PCM file until state leaves Record,
     * then closes the file. If the file cannot be opened, reads go on but nothing is written.
     */
    private void recordToFile() {
        FileOutputStream os = null;
        byte[] audiodata = new byte[bufferSizeInBytes];
        try {
            os = new FileOutputStream(pcmFileName,false);
        } catch (FileNotFoundException e) {
            Log.e("AudioRecorder", e.getMessage());
        }
        // Also stops when audioRecord has been set to null.
        while (state == RecordState.Record) {
            if(audioRecord==null) break;
            int readsize = audioRecord.read(audiodata,0,bufferSizeInBytes);
            // An invalid-operation read is skipped and the loop reads again.
            if (AudioRecord.ERROR_INVALID_OPERATION == readsize) {
                continue;
            }
            if (null != os) {
                int nReadBytes = 0;
                int sumVolume = 0;
                int avgVolume ;
                try {
                    // The level is averaged over raw bytes, not 16-bit samples, and is used only
                    // for the log line.
                    for (int i = 0; i < readsize; i++) {
                        int absVolume = Math.abs((int) audiodata[i]);
                        sumVolume += absVolume;
                        nReadBytes++;
                    }
                    if (nReadBytes > 0) {
                        avgVolume	= sumVolume / nReadBytes;
                        // Values at or below 32 count as silence, and larger averages are shifted
                        // down by 32: an average of 50 gives 18.
                        lastVolumn = avgVolume>32?(avgVolume-32):0;
                        Log.i("Nice7", "writeDataTOFile: volumn -- " + avgVolume + " / lastvolumn -- " + lastVolumn);
                    }
                    // Only a positive count within the buffer is written, so error codes from
                    // read() never reach the file.
                    if(readsize>0&&readsize<=bufferSizeInBytes) {
                        os.write(audiodata, 0, readsize);
                    }
                } catch (IOException e) {
                    Log.e("AudioRecorder", e.getMessage());
                }
            }
        }
        if(os!=null) {
            try {
                os.close();
            } catch (IOException e) {
                Log.e("AudioRecorder", e.getMessage());
            }
        }
    }

    /**
     * Toggle shared by the record button and the time-limit message.
     */
    public void onRecord(){
        if(state == RecordState.Record){
            stopRecorder();
        }else {
            startRecord();
        }
    }
    /**
     * Records whether the microphone request was granted and opens the record dialog if so. The
     * flag keeps its earlier value when some other request code returns.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == REQUEST_RECORD_AUDIO_PERMISSION){
            permissionToRecordAccepted = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
        }
        if(permissionToRecordAccepted){
            showRecordPage();
        }
    }

    /**
     * Moves the recording onto the slot's WAV name, then has VoiceObj produce the converted file.
     * The transfer starts only if the conversion reports success.
     */
    public void convertWavToNuo() {
        FileUtil.renameZoneToCurrentMapFile(this,ROBOT_VOICE,voiceObjRecord.getWavFilename());
        if(voiceObjRecord.convertWavToNuo()){
            startDownloadVoiceFile();
        }
    }
    /**
     * Sends the converted file for voiceObjRecord from app storage.
     */
    public void startDownloadVoiceFile(){
        String filePath = FileUtil.getFileAbsolutePath(this, voiceObjRecord.getNuoFilename());
        otaProcess(filePath);
    }
    /**
     * Loads the whole converted file into allBytes and resets the transfer counters. It stops the
     * heartbeat and announces the transfer; packets then go out as the device asks for them
     * through processOTAMcuUpdate.
     */
    public void otaProcess(String filePath) {
        try {
            nOtaRetryCount = 0;
            nLastOffsetKey = 0;
            nLastKetRepeatTimes = 0;
            File file = new File(filePath);
            InputStream inFile = new FileInputStream(file);
            otaProgressDialog = new NiceProgressDialog(this);
            otaProgressDialog.setMessage(m_app.getString("A5-301T03"));
            otaProgressDialog.setMax(100);
            otaProgressDialog.show();
            otaProgressDialog.setCancelable(false);
            // The buffer size comes from file.length(), and a single read() call fills it.
            allBytes = new byte[(int) file.length()];
            inFile.read(allBytes);
            binFileLength = allBytes.length;
            // Sets the packet count that bounds sendPacket and updateProgress. The count is the
            // file length in 1024-byte frames, rounded up.
            packetIndexMax = allBytes.length / 1024.0;
            packetIndexMax = Math.round(Math.ceil(packetIndexMax));
            otaPhase = 0;
            nRetryCount = 0;
            bFWUpgradeSuccess = false;
            bCheckSumSended = false;
            // The heartbeat stays off during the transfer; the flash-done and flash-fail branches
            // of processOTAMcuUpdate turn it back on.
            stopHeartbeat();
            sendDownloadVoiceCommand();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Percent of packets handled: 3 of 5 gives 300 / 5 = 60. packetIndexMax is a double, so the
     * division is in floating point before the cast.
     */
    protected void updateProgress(){
        int progress = (int) ((packetIndex * 100) / (packetIndexMax));
        otaProgressDialog.setProgress(progress);
    }

    /**
     * Success message after a voice has been written to the device; OK runs doMainJob, which with
     * no file pending re-enters create-voice mode and reloads the list.
     */
    protected void showFWUpgradeSuccess(){
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.show_message_d8);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView messageTV = (TextView) window.findViewById(R.id.message);
        messageTV.setText(m_app.getString("A5-301A11"));
        LinearLayout ok 	= (LinearLayout) window.findViewById(R.id.llSure);
        initOk(window);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // bSelectFile is false here after a completed transfer, so this takes the
                // enter-create-voice-page path.
                doMainJob();
            }
        });
    }
    /**
     * One-shot transfer watchdog that fires after nOTATimeout ms. Any earlier timer is cancelled
     * first so only one is armed. Callers set nOTATimeout before calling.
     */
    public void startOTATimer() {
        synchronized(this){
            Log.d("Nice7", " startOTATimer");
            if(otaProgressTimer!=null) {
                otaProgressTimer.cancel();
                otaProgressTimer = null;
                Log.d("Nice7", " startOTATimer !=null"+nOTATimeout);
            }else {
                Log.d("Nice7", " startOTATimer ==null"+nOTATimeout);
            }

            otaProgressTimer = new Timer();
            otaProgressTimer.schedule(new TimerTask(){
                @Override
                public void run() {
                    Log.d("Nice7", "startOTATimer on timeout");
                    // The Timer thread cannot touch the UI, so the timeout handler runs on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
     * Disarms the watchdog; synchronized like startOTATimer so the two never interleave on
     * otaProgressTimer.
     */
    public	void	cancelOTATimer(){
        Log.d("Nice7", " cancelOTATimer");
        synchronized(this){
            if(otaProgressTimer!=null){
                otaProgressTimer.cancel();
                otaProgressTimer = null;
            }
        }
    }
    /**
     * Acts only while packets are being exchanged; timeouts in any other phase are ignored.
     */
    public 		void		otaProcessTimeout(){
        Log.d("Nice7", " otaProcessTimeout otaPhase="+otaPhase);
        if(audioOtaPhase==CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_SEND_PACKET){
            otaPhase = -1;
            processOTADeviceTimeout();
        }
    }
    /**
     * Marks the transfer as failed and queues the not-responding dialog, which also closes the
     * progress dialog.
     */
    public void processOTADeviceTimeout(){
        Log.d("Nice7", " processOTADeviceTimeout otaPhase="+otaPhase);
        otaPhase = -1;
        mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
    }
    /**
     * One-button message dialog; OK just closes it.
     */
    public void	showOTAError(String msg){
        {
            Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_msg_d8);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView message = (TextView) window.findViewById(R.id.err_message);
            message.setText(msg);
            LinearLayout ok = (LinearLayout) window.findViewById(R.id.llSure);
            initOk(window);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            });
        }
    }
    /**
     * Guards sendPacket against re-entry while a packet is being built and sent.
     */
    boolean bSending = false;
    /**
     * Sends the packet at packetIndex, as set by the device's request, and re-arms the 15-second
     * watchdog. A progress tick is queued even when the index is past the end and nothing is sent.
     */
    private void sendPacket() {
        if(bSending) return;
        bSending = true;
        Log.d("Nice7", " 77777 sendPacket =" + otaPhase+"packetIndex= "+packetIndex);
        // A negative index from the device is treated as packet 0.
        if(packetIndex<0) packetIndex = 0;
        nPacketDp = 0;
        if(packetIndex<packetIndexMax) {
            sendCurrentPacket();
            nOTATimeout = 15000;
            startOTATimer();
        }

        // Queued after the send, so the progress bar reflects the index already advanced by
        // sendCurrentPacket.
        mHandler.sendEmptyMessage(handler_key.TICK_TIME.ordinal());
        bSending = false;
    }
    /**
     * Builds one frame: two header bytes, a two-byte length, four fixed bytes, a two-byte packet
     * number, the payload from offset 10 and a trailing checksum. The device then acknowledges and
     * names the next packet it wants.
     */
    private void sendCurrentPacket(){
        if(packetIndex<packetIndexMax) {
            try {
                Log.d("Nice7", "packetIndex=" + packetIndex);
                // Bytes left from this packet's start, capped at the maximum. With a 1024-byte
                // maximum, a 2500-byte file's packet 2 carries 2500 - 2048 = 452 bytes.
                packetLength = binFileLength - packetIndex*WindowEltador.ELTADOR_CREATE_VOICE_MAX_PACKET;
                if (packetLength > WindowEltador.ELTADOR_CREATE_VOICE_MAX_PACKET) packetLength = WindowEltador.ELTADOR_CREATE_VOICE_MAX_PACKET;

                // The buffer always has room for a full packet plus 11 overhead bytes. On a short
                // final packet the zero fill is sent after the checksum.
                byte[] sentBytes = new byte[WindowEltador.ELTADOR_CREATE_VOICE_MAX_PACKET + 11];
                Arrays.fill(sentBytes, (byte) 0);
                // checksum sits right after the payload
                int checkSumPos = packetLength + 11 - 1;
                sentBytes[0] = (byte) 0x55;
                sentBytes[1] = (byte) 0xBB;
                // The length covers the payload plus 6 bytes and is stored big-endian: 452 + 6 =
                // 458 is written as 1 and 202.
                int nTotalBytes = packetLength + 2 + 4;
                sentBytes[2] = (byte) (nTotalBytes / 256);
                sentBytes[3] = (byte) (nTotalBytes % 256);
                sentBytes[4] = (byte) 0xE1;
                sentBytes[5] = (byte) (1);
                sentBytes[6] = (byte) (0);
                sentBytes[7] = (byte) (0);
                // The packet number is also big-endian: packet 300 becomes 1 and 44.
                sentBytes[8] = (byte) (packetIndex / 256);
                sentBytes[9] = (byte) (packetIndex % 256);

                // Copies this packet's slice of the file right after the 10 header bytes. Any
                // exception, such as a slice past the end, is caught below, and packetIndex does
                // not advance.
                System.arraycopy(allBytes, packetIndex*WindowEltador.ELTADOR_CREATE_VOICE_MAX_PACKET, sentBytes, 10, packetLength);
                // The checksum is computed by EltadorUtils.getCheckSumByte from the buffer and
                // checkSumPos, then placed at that position, at 452 + 10 = 462 in the short-packet
                // example.
                sentBytes[checkSumPos] = (byte) EltadorUtils.getCheckSumByte(sentBytes, checkSumPos);
                sendBinaryCommand(sentBytes, 0);
                // Advanced only after a successful send, so updateProgress counts packets actually
                // handed to the device.
                packetIndex++;
            }catch (Exception e){
                Log.d("GG","GG=");
            }
        }
    }

    /**
     * Forwards the frame to the device; the offset parameter is not used.
     */
    public void sendBinaryCommand(byte[] command, int offset) {
        Log.d("Nice7", "sendBinaryCommand >>");
        mEltadorDevice.sendBinaryCommand(command);
        Log.d("Nice7", "sendBinaryCommand <<");
    }
    /**
     * Builds a four-byte command and sends it as hex text. Only the low 8 bits of packetIndex fit
     * in the last byte, so packet 260 is sent as 4.
     */
    public void sendDownloadPacketCommand(){
        Log.d("Nice7", " sendDownloadVoiceCommand");
        byte[] packetCmd = new byte[4];
        Arrays.fill(packetCmd, (byte) 0);
        packetCmd[0] = (byte) 0x59;
        packetCmd[1] = (byte) 0x99;
        packetCmd[2] = (byte) 1;
        packetCmd[3] = (byte) packetIndex;
        mEltadorDevice.sendUserCommand(HexStrUtils.bytesToHexString(packetCmd));
        bSendAskDownloadAudio = true;
        otaPhase = 2;
    }
    /**
     * When bStopUpdate is set, back returns to MainActivity; otherwise the same rule as the
     * toolbar arrow applies.
     */
    @Override
    public void onBackPressed() {
        if(bStopUpdate) {
            backMainPage();
        }else {
            backprocess();
        }
    }
    /**
     * Finishes only when the base class reports that any running progress may be cancelled, so
     * back is ignored during such work.
     */
    public void backprocess(){
        if(isCanCancelProgress()) {
            this.finish();
        }
    }

    @Override
    public void onDestroy() {
        SDKLog.c("EltadorVoiceRecordActivity::onDestroy>>");
        super.onDestroy();
        Runtime.getRuntime().gc();
        System.gc();
    }
    /**
     * Resets currentPosition and ticks every 500 ms while a slot plays. updateTimeTickPlay reads
     * the player's own position, so the counter does not set the displayed time.
     */
    private void startPlayTimer() {
        currentPosition = 0;
        if (timerPlay == null) {
            timerPlay = new Timer();
        }
        if (timerTaskPlay != null) {
            timerTaskPlay.cancel();
        }
        timerTaskPlay = new TimerTask() {
            @Override
            public void run() {
                currentPosition++;
                mHandler.sendEmptyMessage(handler_key.PLAY_UPDATE_TICK.ordinal());
            }
        };

        timerPlay.schedule(timerTaskPlay, 0, 500);

    }
    /**
     * Cancelling and nulling both fields makes the next startPlayTimer build a new Timer.
     */
    private void stopPlayTimer(){
        if (timerPlay != null) {
            timerPlay.cancel();
            timerPlay = null;
        }
        if (timerTaskPlay != null) {
            timerTaskPlay.cancel();
            timerTaskPlay = null;
        }
    }
    /**
     * List adapter that reads voiceObjArray directly, so notifyDataSetChanged is the only refresh
     * it needs. Its callbacks go back to the activity through mContext.
     */
    public class VoiceObjAdapter  extends BaseAdapter {
        private LayoutInflater mInflater;
        private EltadorVoiceRecordActivity mContext;
        /**
         * Recycles row views through a Holder tag. Each call rebinds the slot index and listeners,
         * so recycled rows act on the slot now shown, not on the one they first displayed.
         */
        public View getView(final int nIndex, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflating with a null parent drops the row layout's own layout parameters.
            if (convertView == null) {
                convertView = LayoutInflater.from(EltadorVoiceRecordActivity.this).inflate(R.layout.voice_list, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            VoiceObj voiceObj = voiceObjArray.get(nIndex);
            holder.nIndex = nIndex;
            holder.getVoiceNameView().setText(voiceObj.sName);
            holder.play_voice = holder.getPlayAusioImageView();
            holder.delete_voice = holder.getDeleteImageView();
            holder.enableSwitch = holder.getEnableSwitch();
            // Play and enable controls appear only for slots that hold a voice; the voice icon
            // stays visible for every slot.
            if (voiceObj.bExist == 1) {
                holder.play_voice.setVisibility(View.VISIBLE);
                holder.enableSwitch.setVisibility(View.VISIBLE);
            } else {
                holder.play_voice.setVisibility(View.INVISIBLE);
                holder.enableSwitch.setVisibility(View.INVISIBLE);
            }
            // setChecked runs before the new listener is set, so a recycled row can fire its old
            // listener. That listener reads holder.nIndex, already updated, and changeVoiceEnable
            // ignores a value equal to the stored one.
            holder.enableSwitch.setTag(holder);
            holder.enableSwitch.setChecked(voiceObj.nEnable == 1);
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean enable) {
                    Holder holder = (Holder) compoundButton.getTag();
                    mContext.changeVoiceEnable(holder.nIndex, enable);
                }
            });

            holder.delete_voice.setTag(holder);
            // Swaps the icon while pressed, and on release opens the record-or-import menu for the
            // row's slot. Returning true consumes the touch, so no click events follow.
            holder.delete_voice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageResource(R.drawable.creative_voice_icon_p);
                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageResource(R.drawable.maintenance_creative_voice);
                            Holder holder = (Holder) v.getTag();
                            mContext.onReocrdVoice(holder.nIndex, imageView);
                        }
                        break;

                    }
                    return true;
                }

            });
            holder.play_voice.setTag(holder);
            holder.play_voice.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageResource(R.drawable.voice_test_p);
                        }
                        break;
                        // On release the slot is remembered in nPlayIndex and PLAY_VOICE is
                        // queued, so playVoice runs on the main thread after this touch handling
                        // returns.
                        case MotionEvent.ACTION_UP: {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageResource(R.drawable.voice_test_n);
                            Holder holder = (Holder) v.getTag();
                            nPlayIndex = holder.nIndex;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendEmptyMessage(handler_key.PLAY_VOICE.ordinal());
                                }
                            }).start();

                        }
                        break;

                    }
                    return true;
                }
            });


            return convertView;
        }
        /**
         * The context must be this activity, since callbacks call its methods through mContext.
         */
        public VoiceObjAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = (EltadorVoiceRecordActivity) context;
        }


        @Override
        public int getCount() {
            return voiceObjArray.size();
        }

        @Override
        public Object getItem(int i) {
            return voiceObjArray.get(i);
        }

        /**
         * Every row reports id 0, so item ids cannot tell rows apart.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }
        /**
         * Caches the row's child views so findViewById runs once per view; nIndex holds the slot
         * the row shows now.
         */
        class Holder {
            int nIndex;
            View view;
            TextView    voice_name;
            ImageView play_voice,delete_voice;
            Switch enableSwitch;
            public Holder(View view) {
                this.view = view;
            }

            public TextView getVoiceNameView(){
                if (voice_name == null) {
                    voice_name = (TextView) this.view.findViewById(R.id.voice_name);
                }
                return voice_name;
            }
            public ImageView getDeleteImageView(){
                if (delete_voice == null) {
                    delete_voice = (ImageView) this.view.findViewById(R.id.delete_voice);
                }
                return delete_voice;
            }
            public ImageView getPlayAusioImageView(){
                if (play_voice == null) {
                    play_voice = (ImageView) this.view.findViewById(R.id.play_voice);
                }
                return play_voice;
            }
            public Switch getEnableSwitch(){
                if (enableSwitch == null) {
                    enableSwitch = (Switch) this.view.findViewById(R.id.enableSwitch);
                }
                return enableSwitch;
            }

        }

    }
    /**
     * Queues every slot that holds a voice and reports whether there is anything to delete.
     */
    public boolean createDeleteArray(){
        voiceObjDeleteArray.clear();
        for(int i=0;i<voiceObjArray.size();i++){
            VoiceObj obj = voiceObjArray.get(i);
            if(obj.bExist==1){
                voiceObjDeleteArray.add(obj);
            }
        }
        return voiceObjDeleteArray.size()>0;
    }
    /**
     * Pops from the end of the queue, so slots are deleted from the last one back to the first. It
     * returns -1 when the queue is empty.
     */
    public int getNextDeleteIndex(){
        if(voiceObjDeleteArray.size()==0) return -1;
        VoiceObj obj = voiceObjDeleteArray.get(voiceObjDeleteArray.size()-1);
        voiceObjDeleteArray.remove(voiceObjDeleteArray.size()-1);
        return obj.nVoiceIndex;
    }
    /**
     * Confirms, then deletes the first queued slot. Each successful reply in deleteActionUpdate
     * sends the next, until the queue empties and the list is reloaded. With no stored voices,
     * nothing is shown.
     */
    public void	onDeleteAllVoice(){
        if(createDeleteArray()) {
            nDeleteIndex = getNextDeleteIndex();
            Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.alert_confirm_d8);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
            TextView message = (TextView) window.findViewById(R.id.err_message);
            message.setText(m_app.getString("A5-301A17"));
            tvTitle.setText("");
            initOkCancel(window);
            LinearLayout cancel = (LinearLayout) window.findViewById(R.id.llNo);
            LinearLayout ok = (LinearLayout) window.findViewById(R.id.llSure);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    deleteVoice();
                }
            });
        }
    }

    /**
     * Reply to one delete. Result 1 continues with the next queued slot, or clears the delete flag
     * and reloads the list when none are left; any other result shows a failure message and sends
     * no further deletes.
     */
    public void deleteActionUpdate(byte[] byteArray){
        Log.d("Nice7", " deleteActionUpdate ");
        hideProgress();
        // Masked to 0..255 so the byte compares as an unsigned value.
        int nResult = byteArray[2]&0xff;
        if(nResult==1) {
            nDeleteIndex = getNextDeleteIndex();
            if (nDeleteIndex != -1) {
                deleteVoice();
            } else {
                bDeleteVoiceAction = false;
                queryVoiceList();
            }
        }else {
            Log.d("Nice7", "voiceActionUpdate error");
            showMessage(m_app.getString("A5-301A22"));
        }
    }
    /**
     * Receives the file picker started by selectFile. A cancelled pick sets srcPath to null, which
     * makes doMainJob skip the file check.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 123) {
            if (resultCode == RESULT_OK) {
                Uri selectedfile = data.getData(); //The uri with the location of the file
                Log.d("AudioRecorder", "selectedfile"+selectedfile);
                srcPath = getPath(this,selectedfile);
            }else {
                srcPath = null;
            }
        }
    }


    /**
     * Cuts len seconds starting at start seconds from the imported WAV into the slot's WAV, then
     * converts it and starts the transfer. With start 3 and len 5, seconds 3 to 8 are sent.
     */
    public void convertRangeWavToNuo(int start,int len) {
        FileUtil.createWavFromWavFile(this,ROBOT_VOICE,voiceObjRecord.getWavFilename(),start,len);
        if(voiceObjRecord.convertWavToNuo()){
            hideProgress();
            startDownloadVoiceFile();
        }
    }
    /**
     * Opens the system chooser for any audio type; the result returns with request code 123.
     */
    public void selectFile(){
        Intent intent = new Intent()
                .setType("audio/*")
                .setAction(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }

    /**
     * Reads the duration of the first audio track into audioDuration. A track without a duration
     * returns false, and a track lacking sample rate or channel count makes getInteger throw into
     * the outer catch, which also returns false.
     */
    private boolean initMediaDecode(String path) {
        audioDuration = 0;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(path);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                try {
                    long songTotalTime = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                int hzRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long time = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                Log.d("Nice7", "Song information track info:" + "mime:" + mime + "Samplerate:" + hzRate + "channels:" + channels + "duration:" + time);

                if (mime.startsWith("audio")) {
                    // The duration is in microseconds and is cut down to whole seconds: 12,500,000
                    // gives 12.
                    audioDuration = (int) (time / 1000000);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A file with no tracks reaches this point and counts as valid with audioDuration still 0,
        // which leaves the trim controls disabled.
        return true;
    }
    /**
     * Drains mediaCodec into FILE_PCM on the calling thread: one input sample is queued at a time,
     * then every ready output buffer is written before the next input. Afterwards it stops and
     * releases the codec and queues CONVERT_PCM_WAV.
     */
    private void decodeAndPlay() {
        dstPath = FileUtil.getFileAbsolutePath(this,FILE_PCM);
        OutputStream outputStream = null;
        if(!TextUtils.isEmpty(dstPath)){
            try {
                outputStream = new FileOutputStream(dstPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!isFinish && mediaCodec != null) {

            // Waits up to 10 ms for an input buffer; when none comes, decoding ends.
            int inputIndex = mediaCodec.dequeueInputBuffer(10000);
            Log.d("Nice7","inputIndex="+inputIndex);
            if (inputIndex < 0) break;
            ByteBuffer byteBuffer = mediaCodec.getInputBuffer(inputIndex);
            if(byteBuffer==null) continue;
            byteBuffer.clear();

            int readSampleNum = mediaExtractor.readSampleData(byteBuffer, 0);
            // A read of zero or less means the extractor has no more samples. The loop ends
            // without signalling end of stream to the codec.
            if (readSampleNum <= 0) {
                break;
            }
            mediaCodec.queueInputBuffer(inputIndex, 0, readSampleNum, 0, 0);
            mediaExtractor.advance();
            int outputIndex = 0;
            // Drains every output buffer ready within 10 ms, copying info.size bytes each time and
            // returning the buffer with releaseOutputBuffer so the codec can reuse it.
            while ((outputIndex = mediaCodec.dequeueOutputBuffer(info, 10000)) >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputIndex);
                byte[] outPCM = new byte[info.size];
                if (outputBuffer != null) {
                    outputBuffer.get(outPCM);
                    outputBuffer.clear();
                }

                if(outputStream != null){
                    try {
                        outputStream.write(outPCM);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                mediaCodec.releaseOutputBuffer(outputIndex, false);
            }
            Log.d("Nice7",">>>>");
        }

        // The codec is stopped and released whatever ended the loop, and the field is nulled so
        // the loop condition stays false afterwards.
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
            Log.e("Nice7", "stopPlay");
        }
        if(outputStream!=null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // WAV building runs on the main thread through mHandler once the PCM file is closed.
        mHandler.sendEmptyMessage(handler_key.CONVERT_PCM_WAV.ordinal());
    }
    /**
     * Runs decodeAndPlay on a new thread, since it blocks on codec buffers.
     */
    public void startDecode(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                decodeAndPlay();
            }
        }).start();
    }

    /**
     * Wraps the decoded PCM in a WAV named for voiceObjRecord, using mediaFormat from
     * initMediaDecode.
     */
    public void ConvertPcmToWav(){
        byte[] voice = FileUtil.NicesoftReadVoiceData(this,FILE_PCM);
        FileUtil.createWavFromFilePcmData(this, voiceObjRecord.getWavFilename(), voice,mediaFormat);
    }
    /**
     * Converts srcPath into ROBOT_VOICE through FFmpeg, deleting any old output first. The
     * callback closes the progress display and queues either the trim-control setup or the
     * unsupported-format message.
     */
    public void encodeAudioToWav() {
        File outputFile = getAudioFileOutputFile();

        if (outputFile.exists()) {
            outputFile.delete();
        }

        String ffmpegCommand = generateAudioEncodeScript();

        Log.d("Nice7", String.format("FFmpeg process started with arguments\n'%s'.", ffmpegCommand));

        MainActivity.executeAsync(new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                Log.d("Nice7", String.format("FFmpeg process exited with rc %d.", returnCode));
                hideProgress();
                // A return code of 0 means FFmpeg succeeded; any other code is treated as an
                // unsupported file.
                if(returnCode==0){
                    mHandler.sendEmptyMessage(handler_key.CONVERT_WAV_FINISH.ordinal());
                }else {
                    mHandler.sendEmptyMessage(handler_key.FILE_FORMAT_NOT_SUPPORT.ordinal());
                }
            }
        }, ffmpegCommand);
    }

    /**
     * Same file as ROBOT_VOICE in app-specific external storage, which the record and file dialogs
     * check to enable OK.
     */
    public File getAudioFileOutputFile() {
        String fileName = ROBOT_VOICE;
        return new File(getExternalFilesDir(null), fileName);
    }
    /**
     * Resamples to 16 kHz, one channel, signed 16-bit, matching the microphone format, and
     * overwrites the output with -y. The input path is quoted; the output path is not.
     */
    public String generateAudioEncodeScript() {
        return String.format("-hide_banner -y -i \"%s\" -af aresample=resampler=soxr -sample_fmt s16 -ac 1 -ar 16000 %s", srcPath, getAudioFileOutputFile().getAbsolutePath());
    }


    /**
     * Dialog for importing an audio file. It resets the trim window to start 0 and length 5
     * seconds, deletes any earlier WAV so OK starts disabled, and keeps the seek bar off until a
     * file decodes.
     */
    public void	showFilePage(){
        Dialog dialog = new AlertDialog.Builder(this).setView(new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.voice_file_page_eltador);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        nAudioStart = 0;
        // Opens at 5 seconds, while the field starts at 10; updateFileBtnState keeps it within 1
        // to 10.
        nAudioLen = 5;
        audioDuration = 0;
        initFileView(window);
        initFileLanguage();
        initFileEvent();
        removeRecordVoiceFile();
        // A maximum of 0 keeps the seek bar at position 0 until convertWavFinish sets the real
        // duration.
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(false);
        tvTitleSelectFile.setText(m_app.getString("A5-304T08"));
        state = RecordState.Idle;
        updateFileBtnState();
        ivFileCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ivFileOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                bDownloadfromFile = true;
                startDownloadAudioOTAData();
            }
        });
        // Back is consumed, so the dialog closes only through OK or Cancel.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode==KeyEvent.KEYCODE_BACK) {
                    return true;// consume the back key so the dialog stays open
                }
                else
                    return false;
            }
        });
    }
    private void	initFileView(Window window) {
        tvTitleSelectFile = window.findViewById(R.id.tvTitleSelectFile);
        tvFileName = window.findViewById(R.id.tvFileName);
        tvFileMsg = window.findViewById(R.id.tvFileMsg);
        btnSelectFile = window.findViewById(R.id.btnSelectFile);
        ivPlayFile = window.findViewById(R.id.ivPlayFile);
        ivFileOkBtn = window.findViewById(R.id.llSure);
        ivFileCancelBtn = window.findViewById(R.id.llNo);
        seekBar = window.findViewById(R.id.seekBar);
        ivDecStart = window.findViewById(R.id.ivDecStart);
        ivIncStart = window.findViewById(R.id.ivIncStart);
        ivDecLen = window.findViewById(R.id.ivDecLen);
        ivIncLen = window.findViewById(R.id.ivIncLen);
        tvAudioStartL = window.findViewById(R.id.tvAudioStartL);
        tvAudioStart = window.findViewById(R.id.tvAudioStart);
        tvAudioLenL = window.findViewById(R.id.tvAudioLenL);
        tvAudioLen = window.findViewById(R.id.tvAudioLen);
        tv_File_cancel = window.findViewById(R.id.tv_cancel);
        tv_File_ok = window.findViewById(R.id.tv_ok);
    }
    private void initFileLanguage(){
        tvFileMsg.setText(m_app.getString("A5-304T11"));
        tvAudioStartL.setText(m_app.getString("A5-304T12"));
        tvAudioLenL.setText(m_app.getString("A5-301T23"));
        tvFileName.setText("");
        tv_File_cancel.setText(m_app.getString("A202A04"));
        tv_File_ok.setText(m_app.getString("A202A03"));
    }
    /**
     * Hooks up play, file picking and the start and length steppers. Play and pick share the
     * one-second debounce through lastClickTime.
     */
    public void initFileEvent(){
        ivPlayFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    onPlayFileVoice();
                }
            }
        });
        btnSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = currentTime;
                    Log.d("Nice7", "perform click!!!");
                    // Setting bSelectFile before the picker opens lets doMainJob tell a returning
                    // pick from other calls; any playing preview is stopped first.
                    bSelectFile = true;
                    if(state == RecordState.Play) {
                        onStopFileVoice();
                    }
                    selectFile();
                }
            }
        });
        ivDecStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecStart();
            }
        });
        ivIncStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncStart();
            }
        });
        ivDecLen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDecLen();
            }
        });
        ivIncLen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIncLen();
            }
        });

        // The seek bar is the source of nAudioStart; onIncStart and onDecStart also go through it,
        // so the label always follows the clamped progress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nAudioStart = progress;
                tvAudioStart.setText(String.format(Locale.US,"%d:%02d",nAudioStart/60,nAudioStart%60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Stepper states depend on the new start, so they are refreshed when the drag ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                nAudioStart = seekBar.getProgress();
                updateFileBtnState();
            }
        });
    }

    /**
     * Sets the import dialog controls from state, audioDuration and the trim window. Record has no
     * case here, so only the common stepper logic runs for it.
     */
    public void updateFileBtnState() {
        boolean bEnableEdit = false;
        if(audioDuration!=0) {
            bEnableEdit = true;
        }
        switch (state){
            case Idle:{
                ivFileCancelBtn.setEnabled(true);
                if(FileUtil.hasExternalStoragePrivateFile(this, ROBOT_VOICE)) {
                    ivFileOkBtn.setEnabled(true);
                    ivPlayFile.setVisibility(View.VISIBLE);
                }else {
                    ivFileOkBtn.setEnabled(false);
                    ivPlayFile.setVisibility(View.INVISIBLE);
                }
                ivPlayFile.setImageResource(R.drawable.voice_test_n);
            }
            break;
            case Play:{
                ivFileOkBtn.setEnabled(false);
                ivFileCancelBtn.setEnabled(false);
                ivPlayFile.setImageResource(R.drawable.png_cancel);
            }
            break;
        }
        setFileOkBtnState();
        seekBar.setEnabled(bEnableEdit);
        if(bEnableEdit) {
            // Start can rise until it equals the duration and fall until 0: with a 12-second file,
            // start 12 disables the increase button.
            if(nAudioStart==audioDuration){
                ivIncStart.setEnabled(false);
            }else {
                ivIncStart.setEnabled(true);
            }
            if(nAudioStart>0){
                ivDecStart.setEnabled(true);
            }else
            {
                ivDecStart.setEnabled(false);
            }

            // Length stays within 1 to 10 seconds: 10 disables increase and 1 disables decrease.
            if(nAudioLen>=10){
                ivIncLen.setEnabled(false);
            }else {
                ivIncLen.setEnabled(true);
            }
            if(nAudioLen>1){
                ivDecLen.setEnabled(true);
            }else {
                ivDecLen.setEnabled(false);
            }
        }else {
            ivDecStart.setEnabled(false);
            ivIncStart.setEnabled(false);
            ivDecLen.setEnabled(false);
            ivIncLen.setEnabled(false);
        }

        if(ivDecStart.isEnabled()){
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_n);
        }else {
            ivDecStart.setImageResource(R.drawable.voice_reminder_decrease_d);
        }
        if(ivIncStart.isEnabled()){
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_n);
        }else {
            ivIncStart.setImageResource(R.drawable.voice_reminder_increase_d);
        }
        if(ivDecLen.isEnabled()){
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_n);
        }else {
            ivDecLen.setImageResource(R.drawable.voice_reminder_decrease_d);
        }
        if(ivIncLen.isEnabled()){
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_n);
        }else {
            ivIncLen.setImageResource(R.drawable.voice_reminder_increase_d);
        }
        // Start is shown as minutes and seconds, so 75 displays "1:15".
        tvAudioStart.setText(String.format(Locale.US,"%d:%02d",nAudioStart/60, nAudioStart%60));
        tvAudioLen.setText(String.format(Locale.US,"%d", nAudioLen));
    }
    /**
     * Shows the import dialog's OK and Cancel enabled states through colours.
     */
    public void setFileOkBtnState(){
        if(ivFileOkBtn.isEnabled()){
            tv_File_ok.setTextColor(0xffffffff);
            ivFileOkBtn.setBackgroundColor(getResources().getColor(R.color.d8title));
        }else {
            tv_File_ok.setTextColor(getResources().getColor(R.color.d8disable));
            ivFileOkBtn.setBackgroundColor(getResources().getColor(R.color.d8bk));
        }
        if(ivFileCancelBtn.isEnabled()){
            tv_File_cancel.setTextColor(getResources().getColor(R.color.d8title));
        }else {
            tv_File_cancel.setTextColor(getResources().getColor(R.color.d8disable));
        }
    }
    /**
     * Resets the trim controls after a rejected file so no stale duration or name remains.
     */
    public void selectFileisNotSupport(){

        nAudioStart = 0;
        audioDuration = 0 ;
        seekBar.setProgress(0);
        tvFileName.setText("");
        seekBar.setMax(audioDuration);
        seekBar.setEnabled(false);

    }
    /**
     * Runs on the main thread after FFmpeg succeeds: enables seeking across the full duration and
     * shows the file name from the text after the last slash of srcPath.
     */
    public void convertWavFinish(){
        nAudioStart = 0;
        seekBar.setMax(audioDuration);
        seekBar.setProgress(nAudioStart);
        seekBar.setEnabled(true);
        // A path without a slash gives lastIndexOf -1, and +1 keeps the whole string.
        String filename = srcPath.substring(srcPath.lastIndexOf("/")+1);
        tvFileName.setText(filename);
        updateFileBtnState();
    }
    /**
     * Moves through the seek bar so onProgressChanged writes the clamped value back into
     * nAudioStart.
     */
    public void onIncStart(){
        seekBar.setProgress(++nAudioStart);
        updateFileBtnState();
    }
    public void onDecStart(){
        seekBar.setProgress(--nAudioStart);
        updateFileBtnState();
    }

    /**
     * Bounds come from updateFileBtnState disabling the buttons at 10 and 1.
     */
    public void onIncLen(){
        nAudioLen++;
        updateFileBtnState();
    }

    public void onDecLen(){
        nAudioLen--;
        updateFileBtnState();
    }

    /**
     * Stops a file preview and returns the dialog to Idle; without a player, nothing changes.
     */
    public void onStopFileVoice() {
        if(player!=null) {
            player.stop();
            finishFilePlay();
        }
    }

    /**
     * Toggles the preview of the imported WAV, starting at nAudioStart. While playing, OK and
     * Cancel are disabled and the play icon shows a cancel image.
     */
    public void onPlayFileVoice() {
        if(state==RecordState.Play){
            onStopFileVoice();
            return;
        }

        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Log.w("OutputFile", "getOutputMediaFile: Environment storage not writable");
            return;
        }
        File mediaStorageDir = getExternalFilesDir(null);
        File mediaFile = new File(mediaStorageDir, ROBOT_VOICE);
        String path = mediaFile.getAbsolutePath();
        try {
            if(player == null) player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishFilePlay();
                }
            });
            player.prepare();
            // Seconds to milliseconds: a start of 7 seeks to 7000 ms.
            player.seekTo(nAudioStart*1000);
            player.start();
            state = RecordState.Play;
            updateFileBtnState();
        } catch (Exception e) {
            System.out.println("play is wrong");
        }
    }

    /**
     * Completion and stop path for file previews; it refreshes the import dialog rather than the
     * record dialog.
     */
    public void finishFilePlay() {
        releasePlayer();
        state = RecordState.Idle;
        updateFileBtnState();
    }
    /**
     * Losing the device sends the user to the main control page.
     */
    @Override
    public void deviceDisconnected() {
        swapToMainControlPage();
    }
    /**
     * Shows the record-from-microphone and import-file choices for voiceObjRecord. Localized
     * titles replace the menu resource titles.
     */
    public void	popUnitMenu(View view){
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        getMenuInflater().inflate(R.menu.record_mode, popup.getMenu());
        Menu menu = popup.getMenu();
        MenuItem item = menu.findItem(R.id.repert_mode1);
        item.setTitle(m_app.getString("A5-304A04"));
        item = menu.findItem(R.id.repert_mode2);
        item.setTitle(m_app.getString("A5-304A03"));
        int nLen = m_app.getString("A5-304A03").length();
        // When the import title is longer than 38 characters, every item is drawn at 70 percent
        // size so the menu stays readable.
        if(nLen>38) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
                int end = spanString.length();
                spanString.setSpan(new RelativeSizeSpan(0.7f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mi.setTitle(spanString);
            }
        }
        popup.show();
    }

    /**
     * Returns true only for the two known items so other ids are left to default handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean bResult = false;
        switch (menuItem.getItemId()){
            case R.id.repert_mode1:
                askPermission();
                bResult = true;
                break;
            case R.id.repert_mode2:
                showFilePage();
                bResult = true;
                break;
        }

        return bResult;
    }
    /**
     * Handles packet-level messages for both directions. Upload acknowledgements append received
     * bytes and ask for the next packet. Download acknowledgements send the packet the device
     * names, and the flash-fail and flash-done results end a transfer.
     */
    protected void processOTAMcuUpdate()
    {
        switch (mEltadorDevice.data_ota_mcu) {
            case WindowEltador.ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET:{
                Log.d("Nice7", "ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET packet no." + packetIndex);
                audioOtaPhase = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_SEND_PACKET;
                // Received bytes are placed sequentially at nReceiveBytes, not at a packet-based
                // offset.
                int dp = nReceiveBytes;
                byte[] payload = mEltadorDevice.binaryData;
                int len = 0;
                if (payload != null && voice_binary_data != null && payload.length > 2
                        && dp >= 0 && dp < voice_binary_data.length) {
                    // The payload's first two bytes are skipped and the copy is cut to the space
                    // left: with 4500 of 5000 bytes filled and a 1026-byte payload, min(1024, 500)
                    // = 500 bytes are copied.
                    len = Math.min(payload.length - 2, voice_binary_data.length - dp);
                    System.arraycopy(payload, 2, voice_binary_data, dp, len);
                }
                nReceiveBytes += len;
                // The packet counter advances even when nothing was copied, so a bad payload still
                // moves the upload forward.
                packetIndex++;
                cancelOTATimer();
                askVoiceFileData();
            }
            break;
            case WindowEltador.ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET: {
                Log.d("Nice7", "ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET Resend current packet" + mEltadorDevice.data_ota_mcu);
                audioOtaPhase = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_SEND_PACKET;
                // The device names the packet it wants next, so resends and skips follow its index
                // rather than a local count.
                packetIndex = mEltadorDevice.data_packet_no;
                sendPacket();
                goNext = false;
            }
            break;
            // The device failed to store the voice: the watchdog stops, the progress dialog
            // closes, the heartbeat resumes, and the not-responding error is shown.
            case WindowEltador.ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL:{
                audioOtaPhase = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_FAIL;
                Log.d("Nice7", "ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL");
                cancelOTATimer();
                otaProgressDialog.dismiss();
                bFWUpgradeSuccess	= false;
                startHeartbeat();
                mHandler.sendEmptyMessage(handler_key.OTA_DEVICE_NOT_RESPONSE.ordinal());
            }
            break;
            // The voice is stored: the transfer ends, the slot gets its timestamp, and
            // FW_UPGRADE_SUCCESS refreshes the list and shows the success dialog.
            case WindowEltador.ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE:{
                Log.d("Nice7", "ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE");
                audioOtaPhase = CREATE_VOICE_OTA_PHASE.CREATE_VOICE_OTA_SUCCESS;
                cancelOTATimer();
                otaProgressDialog.dismiss();
                startHeartbeat();
                // The timestamp uses the date and time recorded on the slot by
                // sendDownloadVoiceCommand.
                voiceObjRecord.updateTimeStamp(getVoiceDateTime(voiceObjRecord));
                bFWUpgradeSuccess	= true;
                Log.d("Nice7", "sendVoiceFileUpdate nState=1 success");
                mHandler.sendEmptyMessage(handler_key.FW_UPGRADE_SUCCESS.ordinal());
            }
            break;

        }
    }
    /**
     * Packs the slot's date and time into 10 bytes. Bytes 0 to 2 and 9 stay zero, the year is
     * little-endian at 3 and 4, and month, day, hour and minute take one byte each.
     */
    public byte[] getVoiceDateTime(VoiceObj voiceObj){
        byte[] timeStamp = new byte[10];

        // Low byte first: a year value of 0x1234 is stored as 0x34 at index 3 and 0x12 at index 4.
        timeStamp[3] = (byte) (voiceObj.nYear &0xff);
        timeStamp[4] = (byte) ((voiceObj.nYear>>8)&0xff);
        timeStamp[5] = (byte) voiceObj.nMonth ;
        timeStamp[6] = (byte) voiceObj.nDay;
        timeStamp[7] = (byte) voiceObj.nHour;
        timeStamp[8] = (byte) voiceObj.nMin;
        return timeStamp;
    }
}
