/*
 * Manages one BLE device of a known model. It connects through the Ble library, identifies the
 * hardware, watches the link with a heartbeat timer, sends hex-string commands, and turns incoming
 * notifications into state and data-point flags for a listener. Connection callbacks move
 * eltadorState from Waiting_Connect through Discover_Services to Check_HeartBeat; once
 * notifications are enabled, a high-priority thread drains the receive buffer, feeds the bytes to
 * eltadorTransHeder and routes each returned hex string through parserData by prefix. Heartbeat
 * and model-check answers lead to Init_Done or Init_Fail (or, when bDoMatch is set, to a match
 * result), and Init_Done starts a 3-second timer that disconnects when no heartbeat or new-format
 * frame arrives between ticks. Work that must leave the processing or timer threads goes through
 * the handler as ActionKey ordinals, and each listener report first clears bEltadorDataUpdate and
 * then sets the flags that the is...Update getters expose.
 */
package tw.com.eltador.windowframework;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowEltador implements Serializable {
    /**
     * Codes posted to handler; each is sent as its ordinal in msg.what and turned back with
     * values()[what] in handleMessage, so only these ordinals may be posted and an out-of-range
     * what would throw there.
     */
    protected enum ActionKey{
        SHOW_PROGRESS, HIDE_PROGRESS, RECONNECT_DEVICE, SEND_ALL_DEVICE_INFO_UPDATA, SEND_UPDATE_TO_DELEGATE
    }
    public static final String LOGCAT = "WindowEltador";
    /**
     * Current automatic run direction; parserStatusData sets it from the low nibble of a status
     * packet, and the auto...Command methods set it locally only until the first status packet has
     * arrived.
     */
    public enum Eltador_Auto_Mode{
        Eltador_Auto_None, Eltador_Auto_Left, Eltador_Auto_Right, Eltador_Auto_Top
    }
    /**
     * Foreground or background phase for this device; this class assigns Enter_Foreground in both
     * init methods and in onWillEnterForeground, and Enter_Background in onWillEnterBackground.
     */
    public enum Eltador_Device_Mode_State{
        Eltador_Device_Not_Yet, Eltador_Device_Enter_Foreground, Eltador_Device_Check_Enterbackground, Eltador_Device_Enter_Background
    }
    /**
     * Returned by getCommandType, which maps a command hex string to one of these by its leading
     * eight hex digits and gives Command_Not_Yet for anything else.
     */
    public enum CommandType{
        Command_Not_Yet, Read_Eltador_Model, Get_Audio_Control, Get_Audio_List, Set_Audio_Control, Reset_To_Default
    }
    /**
     * Reason recorded together with Eltador_Init_Fail; isDevicePowerOff reads Found_Device_Fail,
     * and doHeartbeatUpdate retries the model check only after Check_Hardware_Match_Fail.
     */
    public enum Eltador_Fail_State{
        Eltador_None_Fail, Eltador_Ble_Power_Off, Eltador_Found_Device_Fail, Eltador_Check_Hardware_Match_Fail, Eltador_Check_HeartBeat_Break_Fail, Eltador_Connect_Fail, Eltador_Check_HeartBeat_Fail
    }
    /**
     * Connection and identification progress, advanced by the connect callbacks and the parser
     * methods; Init_Done starts the heartbeat watchdog and is required before new-format data
     * reaches the listener, while Check_Hardware_Match_Success is the end state of a successful
     * match run.
     */
    public enum Eltador_State{
        Eltador_None, Eltador_Init, Eltador_Waiting_Connect, Eltador_Connect, Eltador_Discover_Services, Eltador_Discover_Characteristics, Eltador_Check_HeartBeat, Eltador_Check_Hardware_Modal_Old_Command,
        Eltador_Check_Old_FW_Ver_Command, Eltador_Check_Hardware_Modal_New_Command, Eltador_Check_Hardware_Match_Success, Eltador_Check_HeartBeat_Break, Eltador_Disconnect, Eltador_Init_Fail, Eltador_Init_Done
    }
    /**
     * Model_FFFF is what getEltadorModel returns for every old-format model answer except the two
     * it knows, which sends identification on to the new-format query; Model_UNKNOW is what
     * getDeviceModelbyString returns for unmatched names.
     */
    public enum EltadorModel{
        Model_R3, Model_388, Model_368, Model_198, Model_2S, Model_298, Model_288, Model_FFFF, Model_UNKNOW
    }
    /**
     * Each ordinal indexes bEltadorDataUpdate, so after didReceiveData the listener learns which
     * data point changed by calling the matching is...Update getter.
     */
    public enum EltadorDeviceDataPoint{
        Key_Eltador_KEY_remote_task, Key_Eltador_KEY_job_state, Key_Eltador_KEY_FW_Info, Key_Eltador_KEY_reset_to_default, Key_Eltador_KEY_ota_mcu, Key_Eltador_KEY_user_command, Key_Eltador_KEY_Start_Download_Audio,
        Key_Eltador_KEY_Ask_Send_Audio_Packet, Key_Eltador_KEY_Audio_OTA_Success, Key_Eltador_KEY_Audio_OTA_Fail, Key_Eltador_KEY_Start_Download_FW, Key_Eltador_KEY_mode_device_info,
        Key_Eltador_KEY_Set_audio_control, Key_Eltador_KEY_Clean_Mode, Key_Eltador_KEY_Device_Switch_Status, Key_Eltador_KEY_Clean_Direction, Key_Eltador_KEY_audio_control
    }
    public enum  ELTADOR_REMOTE_TASK{
        ELTADOR_TASK_NONE, ELTADOR_TASK_FORWARD, ELTADOR_TASK_BACKWARD, ELTADOR_TASK_LEFT, ELTADOR_TASK_RIGHT, ELTADOR_TASK_STOP, ELTADOR_TASK_AUTO_TOP, ELTADOR_TASK_AUTO_LEFT, ELTADOR_TASK_AUTO_RIGHT
    }
    public static String ELTADOR_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static String ELTADOR_CHARACTERISTIC_READ = "0000fff1-0000-1000-8000-00805f9b34fb";  //Read
    public static String ELTADOR_CHARACTERISTIC_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";  //write
    /**
     * Hex-string prefixes that parserData and the is... helpers test with startsWith on each
     * decoded frame; only the start of a frame is compared at this step.
     */
    public static final String POWER_CABLE_DISCONNECTED ="534002" ;
    public static final String CLEAN_JOB_STOP ="534003" ;
    public static final String CLEAN_JOB_FINISHED = "534001";
    public static final String CALL_BACK_COMMAND ="534000" ;
    public static final String OLD_HEART_BEAT = "53400F";
    public static final String NEW_HEART_BEAT = "53403F";
    public static final String STATUS_DATA = "5350";
    public static final String OLD_MODEL_DETECT_COMMAND = "53F1";
    public static final String OLD_MODEL_FW_VER_COMMAND = "53F0";


    /**
     * Header values for new-format frames: sendNewCommand prefixes outgoing commands with
     * APP_TO_DEVICE_COMMAND, isNewFormatCommand accepts either header, and the eight-digit strings
     * below are command types placed after the length field.
     */
    public static final String APP_TO_DEVICE_COMMAND = "55AA";
    public static final String DEVICE_TO_APP_COMMAND = "55BB";
    public static final String Read_Eltador_Model_COMMAND = "10000000";
    public static final String Reset_To_default_COMMAND = "100F0000";
    public static final String Get_Audio_Control_COMMAND = "20000000";
    public static final String Get_Audio_List_COMMAND = "20010000";
    public static final String Set_Audio_Control_COMMAND = "20020000";
    boolean bReceiveDataUpdate = false;
    /**
     * Integer forms of command types, compared in parserNewFormatCommandData with the type parsed
     * by EltadorCommand; literals above Integer.MAX_VALUE as unsigned values are stored as
     * negative ints, which still compare correctly because both sides are int.
     */
    public static final int INT_CALL_BACK_COMMAND = 0x534000;
    public static final int INT_APP_TO_DEVICE_COMMAND = 0x55AA;
    public static final int INT_DEVICE_TO_APP_COMMAND = 0x55BB;
    public static final int INT_Read_Eltador_Model_COMMAND = 0x10000000;

    //Debug Log command
    public static final int INT_Realtime_Log = 0xFF010000;
    public static final int INT_Open_Realtime_Log = 0xFF010000;
    public static final int INT_Close_Realtime_Log = 0xFF000000;
    public static final int INT_Manufacture_Log = 0x11000000;
    public static final int INT_PowerOn_Log = 0xFE010000;
    public static final int INT_Machine_Startup_Log = 0xFE000000;
    public static final int INT_Read_VF_Log_Package_N_To_Mobile = 0x80110000;
    public static final int INT_Request_VF_Log_To_Mobile = 0x80100000;

    public static final int INT_Servo_Log_Package_N = 0x70110000;
    public static final int INT_Request_Servo_Log = 0x70100000;

    public static final int INT_Received_VF_Log_Success = 0x80110200;
    public static final int INT_Received_VF_Log_Failure = 0x80110100;

    public static final int INT_Received_Servo_Log_Success = 0x70110200;
    public static final int INT_Received_Servo_Log_Failure = 0x70110100;


    public static final int INT_Reset_To_default_COMMAND = 0x100F0000;
    public static final int INT_Get_Audio_Control_COMMAND = 0x20000000;
    public static final int INT_Set_Audio_Control_COMMAND = 0x20020000;
    public static final int INT_Eltador_Ask_Start_Download_Audio = 0xE0000000;
    public static final int INT_Eltador_Ask_Send_Audio_Packet = 0xE0010000;
    public static final int INT_Eltador_Audio_OTA_Success = 0xE0020100;
    public static final int INT_Eltador_Audio_OTA_Fail = 0xE0020000;
    public static final int INT_Eltador_Ask_Start_Download_FW = 0xD0000000;
    public static final int INT_Eltador_Ask_Send_FW_Packet = 0xD0010000;
    public static final int INT_Eltador_FW_OTA_Success = 0xD0020100;
    public static final int INT_Eltador_FW_OTA_Fail = 0xD0020000;
    public static final int INT_OLD_HEART_BEAT = 0x53400F;
    public static final int INT_NEW_HEART_BEAT = 0x53403F;
    public static final int INT_OLD_MODEL_DETECT_COMMAND = 0x53F1;
    public static final int INT_Eltador_Enter_Create_Voice_Page = 0xE1000000;
    public static final int INT_Eltador_Exit_Create_Voice_Page = 0xE1000100;
    public static final int INT_Eltador_Ask_Start_Download_Create_Voice = 0xE1000200;
    public static final int INT_Eltador_Ask_Send_Create_Voice_Packet = 0xE1010000;
    public static final int INT_Eltador_Create_Voice_OTA_Success = 0xE1020100;
    public static final int INT_Eltador_Create_Voice_OTA_Fail = 0xE1020000;
    public static final int INT_Eltador_ASK_VOICE_OBJ_INFO = 0x20010000;
    public static final int INT_Eltador_Ask_Start_Upload_Create_Voice = 0xE1100000;
    public static final int INT_Eltador_Ask_Upload_Create_Voice_Packet = 0xE1110000;
    public static final int INT_Eltador_Upload_Create_Voice_Success = 0xE1110200;
    public static final int INT_Eltador_Upload_Create_Voice_Fail = 0xE1110100;
    public static final int INT_Eltador_Change_Voice_State_Success = 0x20030001;
    public static final int INT_Eltador_Change_Voice_State = 0x20030000;


    public static final int ELTADOR_MAX_PACKET = 1044;
    public static final int ELTADOR_OTA_MAX_PACKET = 1044;

    /**
     * Codes written into data_ota_mcu together with the ota_mcu flag, so the listener can tell
     * which transfer, acknowledgement or log event that flag refers to.
     */
    public static final int ELTADOR_AUDIO_OTA_MCU_ACK_OFFSET = 141;
    public static final int ELTADOR_AUDIO_OTA_MCU_ACK_FLASH_FAIL = 138;
    public static final int ELTADOR_AUDIO_OTA_MCU_WRITE_FLASH_DONE = 144;

    public static final int ELTADOR_FW_OTA_MCU_ACK_OFFSET = 152;
    public static final int ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL = 153;
    public static final int ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE = 154;


    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET = 145;
    public static final int ELTADOR_CREATE_VOICE_MAX_PACKET = 1024;
    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL = 146;
    public static final int ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE = 147;

    public static final int ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET = 148;
    public static final int ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET = 149;
    public static final int ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET = 150;
    public static final int ELTADOR_REAL_TIME_LOG_UPLOAD_ACK = 151;

    /**
     * Per-model file names; setModelBaseData copies the audio ones into sListFileName and related
     * fields, and the firmware ones are appended to the matching base URLs below.
     */
    public static final String ELTADOR_AUDIO_LIST_TEST = "ELTADOR_Voice_List_Test.txt";
    public static final String ELTADOR_AUDIO_LIST = "ELTADOR_Voice_List.txt";
    public static final String ELTADOR_AUDIO_OTA = "eltador_ota_info.txt";
    public static final String HOBOTR3_AUDIO_LIST_TEST = "HOBOTR3_Voice_List_Test.txt";
    public static final String HOBOTR3_AUDIO_LIST = "HOBOTR3_Voice_List.txt";
    public static final String HOBOTR3_AUDIO_OTA = "hobotr3_ota_info.txt";
    public static final String ELTADOR2S_AUDIO_LIST_TEST = "ELTADOR2S_Voice_List_Test.txt";
    public static final String ELTADOR2S_AUDIO_LIST = "ELTADOR2S_Voice_List.txt";
    public static final String ELTADOR2S_AUDIO_OTA = "eltador2s_ota_info.txt";


    /**
     * Base URLs that are joined to a file name by plain concatenation, so each keeps its trailing
     * slash; for example getFWUpgradeFile returns sFWUpgradeURL + sFWUpgradeInfoFileName.
     */
    public static final String ELTADOR_AUDIO_URL = "https://www.cleaner-vendor.example/app_document/ELTADOR/AUDIO_OTA/";
    public static final String HOBOTR3_AUDIO_URL = "https://www.cleaner-vendor.example/app_document/HOBOTR3/AUDIO_OTA/";
    public static final String ELTADOR2S_AUDIO_URL = "https://www.cleaner-vendor.example/app_document/ELTADOR2S/AUDIO_OTA/";
    public static final String ELTADOR2S_UPGRADE_FILE ="eltador2s_ota_info.txt" ;
    public static final String ELTADOR2S_UPGRADE_FILE_TEST = "eltador2s_ota_info_test.txt";
    public static final String HOBOTR3_UPGRADE_FILE ="hobotr3_ota_info.txt" ;
    public static final String HOBOTR3_UPGRADE_FILE_TEST = "hobotr3_ota_info_test.txt";
    public static final String HOBOTR3_UPGRADE_URL = "https://www.cleaner-vendor.example/app_document/HOBOTR3/FW_OTA/";
    public static final String HOBOTR3_TEST_UPGRADE_URL = "https://www.cleaner-vendor.example/app_document/HOBOTR3/FW_OTA/";
    public static final String ELTADOR2S_UPGRADE_URL = "https://www.cleaner-vendor.example/app_document/ELTADOR2S/FW_OTA/";
    public static final String ELTADOR2S_TEST_UPGRADE_URL = "https://www.cleaner-vendor.example/app_document/ELTADOR2S/FW_OTA/";
    public static final String ELTADOR2S_FW_INFO_URL = "https://www.cleaner-vendor.example/app_document/ELTADOR2S/";
    public static final String ELTADOR2S_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String ELTADOR2S_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";

    public static final String HOBOTR3_FW_INFO_URL = "https://www.cleaner-vendor.example/app_document/HOBOTR3/";
    public static final String HOBOTR3_FW_INFO_FILE_NAME = "fw_info.txt";
    public static final String HOBOTR3_FW_INFO_FILE_NAME_TEST = "fw_info_test.txt";

    public String languageCode;

    /**
     * Short model names; getModelString and getDeviceModelbyString convert between these and
     * EltadorModel, and isCircle tests modal for some of them with contains.
     */
    public static final String ELTADOR_198_MODEL_NMAE = "198";
    public static final String ELTADOR_288_MODEL_NMAE = "288";
    public static final String ELTADOR_298_MODEL_NMAE = "298";
    public static final String ELTADOR_368_MODEL_NMAE = "368";
    public static final String ELTADOR_388_MODEL_NMAE = "388";
    public static final String ELTADOR_R3_MODEL_NMAE = "R3";
    public static final String ELTADOR_2S_MODEL_NMAE = "2S";

    /**
     * Library instance used for every connect, write and disconnect; connectDevice, startDevice
     * and disconnectDevice replace it with the one passed in.
     */
    public Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Model this device is expected to be; set by the model constructor or createModel and
     * compared with the model the hardware reports during identification.
     */
    public  EltadorModel eltadorModel;

    public String modal;
    public String name;
    public String macAddress;
    public String hardwareVersion;
    public String hardwareModal;
    public String voiceRevision;
    public String workMode;
    /**
     * Capability flags filled by setModelBaseData from eltadorModel; bSupportNewHeartbeat decides
     * which heartbeat prefix counts as a match, and the two model-info flags choose between the
     * old and new model queries.
     */
    public boolean bSupportNewHeartbeat;
    public boolean bSupportHardwareModelInfo;
    public boolean bSupportNewHardwareModelInfo;
    /**
     * Turns true on the first status packet and is not reset in this class, after which the
     * auto...Command methods leave eltadorAutoMode to parserStatusData.
     */
    public boolean bSupportStatusUpdate = false;
    public boolean bSupportSpray;
    public boolean bSupportWater;
    public boolean bCircleDevice;
    /**
     * Outcome of a match run; set by matchDeviceFail or matchDeviceSuccess and polled through
     * isCheckDeviceFinish and isMatchDeviceSuccess, since the match result is not passed to
     * updateStateToDelegate.
     */
    public boolean bCheckHardwareModelFinish;
    public boolean bCheckHardwareModelSuccess;
    /**
     * Payload of the last Get_Audio_Control answer, for the listener to read when
     * isAudioControlUpdate is true.
     */
    public byte[] data_status_audio_control;
    /**
     * One change flag per EltadorDeviceDataPoint, sized from the last constant's ordinal plus one,
     * so a constant added after Key_Eltador_KEY_audio_control would index past the end. The
     * reporting paths clear all flags and set the ones for the current change before the listener
     * is called.
     */
    boolean[] bEltadorDataUpdate  = new boolean[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal() + 1];
    /**
     * True during a match run (set by doMatchInitDevice, cleared by doInitDevice and initData); it
     * routes results to matchDeviceSuccess or matchDeviceFail instead of Init_Done or Init_Fail.
     */
    public boolean bDoMatch;
    public Eltador_Fail_State eltadorFailState = Eltador_Fail_State.Eltador_None_Fail;
    public Eltador_State eltadorState = Eltador_State.Eltador_None;
    public Eltador_Auto_Mode eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
    /**
     * Keep one alert per event kind: set when an alert is forwarded so repeats are not forwarded
     * again; cleared by cleanJobStateNotifyFinished for job events and by the foreground and
     * background calls for power faults.
     */
    public boolean isShowingPowerFaultAlert = false;
    public boolean isShowingJobStateChange = false;
    public BleDevice bleDevice;
    /**
     * Time-out in milliseconds for the next progress timer; doShowProgress reads it when it
     * schedules.
     */
    int nProgressTimeOut = 0;
    /**
     * Time-outs tolerated in a model-check state; with 2, a query is sent at most three times
     * before processDeviceNoResponse.
     */
    int nMaxRetryCount = 2;
    /**
     * Time-out count for the current model query; callers that start a new query sequence reset it
     * to 0 and doProcessJobTimeout raises it.
     */
    int nGetMapRetry = 0;
    /**
     * Set by the init methods when a device is present and cleared by stopDevice; the disconnect
     * callback uses it to tell a requested disconnect from a dropped link.
     */
    boolean bStartDevice = false;
    boolean bHeartbeatIsNewVersion = false;
    boolean bHeartbeatCheckOK = false;
    boolean bPeripheralConnected = false;
    Object dataLock = new Object();
    /**
     * Bytes from notifications not yet taken by the processing thread, guarded by dataReceiveLock.
     */
    private byte[] receiveData = new byte[0];
    private final Object dataReceiveLock = new Object();
    boolean bStopReceiveData = false;
    /**
     * Receives state updates, data-flag reports and foreground alerts.
     */
    protected ELTADORDeviceListener mListener = null;
    /**
     * Consulted first for job and power alerts: when it reports being in the background it shows
     * the alert itself, otherwise mListener does; with it null no alert is forwarded.
     */
    public EltadorMsgListener mMsgListener = null;
    private List<BluetoothGattService> gattServices;
    /**
     * Frame assembler fed by the processing thread, which parses any non-null hex string returned
     * by its addParserData.
     */
    EltadorTransHeder eltadorTransHeder = new EltadorTransHeder();
    String sProgressText = "";
    boolean bTimerIsSchedule = false;
    /**
     * Single-shot timer behind the progress time-out; non-null means a time-out is armed, and
     * cancelling it is what hiding the progress does.
     */
    Timer hideProgressTimer = null;
    Object progressLock = new Object();
    /**
     * Set by every heartbeat and every new-format frame and cleared by each watchdog tick; a tick
     * that finds it false disconnects.
     */
    boolean bHeartBeatUpdate = false;
    int nHeartBeatNoResponseCount = 0;
    Timer heartBeatTimer = null;
    Object startHeartbeatLock = new Object();
    /**
     * Gate for parserData: false from init until notifications are enabled, so frames that arrive
     * earlier are dropped.
     */
    boolean bStartWorking = false;
    Eltador_Device_Mode_State deviceMode = Eltador_Device_Mode_State.Eltador_Device_Not_Yet;
    Object checkEnterBackroundTimerLock = new Object();
    /**
     * Stop flag polled by the processing loop; volatile so the write from stopProcessThread is
     * seen by that thread.
     */
    public volatile boolean  bStopProcessData = false;
    public Thread pProcessDataThread = null;
    /**
     * Device work mode; any non-zero value makes isDeviceInManagerMode true. Filled from the
     * fourth line of the model answer or from transfer and upload requests.
     */
    public int nWorkMode = 0;
    /**
     * Type of the last user-level command from the device; the isAsk... getters and
     * isUserCommandUpdate combine it with the user_command flag.
     */
    public int nReceiveUserCommand = 0;
    public byte[] data_user_command = null;
    public int nUploadAudioSize = 0;

    /**
     * Shared byte buffer: sendBinaryCommand stores the outgoing payload here, and received upload
     * and log packets overwrite it with their data.
     */
    public byte[] binaryData = null;
    public byte[] realTimeLogData = null;
    public int data_ota_mcu  = 0;
    public int data_packet_no = 0;
    public boolean m_done = false;
    /**
     * Chunking state for sendBinaryCommand; nMaxWriteLength is the chunk size in bytes.
     */
    public int nCurrentPacketIndex = 0, nTotalBinaryDataLength = 0, packetIndexMax = 0, nMaxWriteLength = 20;
    public String sAUDIOURL = null, sAudioOTAFileName = null, sListFileName = null, sListFileNameTest = null;
    public String sFWInfoURL = null;
    public String sFWInfoFileName = null, sFWInfoFileNameTest = null;
    public String sFWUpgradeURL = null, sFWUpgradeURLTest = null;
    public String sFWUpgradeInfoFileName = null, sFWUpgradeInfoFileNameTest = null;
    public String sHelpURL = null, sPDFURL = null;
    public String sFWVersion = null, sTestFWVersion = null,sSuggestFWVersion = null;

    /**
     * Checked in onPostExecute to drop a download result; reset to false before each download.
     */
    public boolean bServerTimeout = false;
    int nWriteByWho = 0;//1: Binary, 2: Command, 3: New command
    /**
     * Count of processing threads currently running, kept for logging.
     */
    public volatile int nThreadCount = 0;
    /**
     * Collects real-time log text under logLock until getRealTimeString takes it.
     */
    StringBuilder realTimeString = new StringBuilder();
    Object logLock = new Object();
    /**
     * Last values decoded from byte 3 of a status packet; parserStatusData compares against them
     * so only changed switches raise flags.
     */
    public boolean bUseZTypeAnimation = true;
    public boolean bWaterSwitch = true;
    public boolean b2XSwitch = false;
    public boolean bBrushSwitch = false;//沒用到
    /**
     * Last status frame processed; an identical frame is skipped, and null (after doInitDevice)
     * makes the next frame report clean mode and switch status whether or not they changed.
     */
    public String sLastStatusData = null;
    /**
     * Reconnect attempts since the last successful connection; processReconnect gives up when it
     * reaches 3.
     */
    int nRetryConnectCount = 0;

    /**
     * Leaves eltadorModel and modal unset and skips setModelBaseData; createModel can later derive
     * the model from modal.
     */
    WindowEltador() {
        initData();
    }

    /**
     * Derives modal from the enum, then fills the per-model capability flags and file locations.
     */
    WindowEltador(EltadorModel eltadorModel) {
        this.eltadorModel = eltadorModel;
        modal = getModelString(eltadorModel);
        initData();
        setModelBaseData();
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModal() {
        return modal;
    }

    /**
     * Exact, case-sensitive comparison; strMacAddress must not be null, while a null macAddress
     * simply gives false.
     */
    public boolean isYour(String strMacAddress){
        return strMacAddress.equals(macAddress);
    }

    /**
     * Uses contains on modal, so a full name such as "ELTADOR-388" also matches; modal must not be
     * null. The 2S, 288 and 298 names give false.
     */
    public boolean isCircle() {
        String modal = this.modal;
        if (modal.contains(WindowEltador.ELTADOR_R3_MODEL_NMAE)) {
            return true;
        } else if (modal.contains(WindowEltador.ELTADOR_388_MODEL_NMAE)) {
            return true;
        } else if (modal.contains(WindowEltador.ELTADOR_368_MODEL_NMAE)) {
            return true;
        } else if (modal.contains(WindowEltador.ELTADOR_198_MODEL_NMAE)) {
            return true;
        }
        return false;
    }

    public void setListener(ELTADORDeviceListener listener){
        mListener = listener;
    }

    /**
     * Resets identification results, state, fail reason and retry counters to their starting
     * values and gives the instance a fresh GATT service list; bleDevice, the listeners and the
     * model capabilities are left untouched.
     */
    public void initData(){
        bDoMatch = false;
        hardwareVersion = null;
        hardwareModal = null;
        voiceRevision = null;
        workMode = null;

        bHeartbeatIsNewVersion = false;
        bHeartbeatCheckOK = false;
        bCheckHardwareModelFinish = false;
        bCheckHardwareModelSuccess = false;
        eltadorFailState = Eltador_Fail_State.Eltador_None_Fail;
        eltadorState = Eltador_State.Eltador_None;
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        languageCode = "";
        isShowingPowerFaultAlert  = false;
        isShowingJobStateChange  = false;
        nProgressTimeOut = 0;
        nMaxRetryCount = 2;
        nGetMapRetry = 0;
        bStartDevice = false;
        gattServices = new ArrayList<BluetoothGattService>();

    }
    /**
     * Starts from the generic audio locations and then overrides per model; only R3 and 2S get
     * firmware-info and upgrade locations. eltadorModel must be set, because a switch on a null
     * enum throws NullPointerException, and bCircleDevice reads modal, so modal must be set too.
     */
    public void setModelBaseData(){

        this.sAUDIOURL = ELTADOR_AUDIO_URL;
        this.sAudioOTAFileName = ELTADOR_AUDIO_OTA;
        this.sListFileName = ELTADOR_AUDIO_LIST;
        this.sListFileNameTest = ELTADOR_AUDIO_LIST_TEST;
        switch (eltadorModel){
            case Model_R3:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray  = true;
                bSupportWater = true;
                this.sAUDIOURL = HOBOTR3_AUDIO_URL;
                this.sAudioOTAFileName = HOBOTR3_AUDIO_OTA;
                this.sListFileName = HOBOTR3_AUDIO_LIST;
                this.sListFileNameTest= HOBOTR3_AUDIO_LIST_TEST;
                this.sFWInfoURL = HOBOTR3_FW_INFO_URL;
                this.sFWInfoFileName = HOBOTR3_FW_INFO_FILE_NAME;
                this.sFWInfoFileNameTest = HOBOTR3_FW_INFO_FILE_NAME_TEST;
                this.sFWUpgradeURL = HOBOTR3_UPGRADE_URL;
                this.sFWUpgradeURLTest = HOBOTR3_TEST_UPGRADE_URL;
                this.sFWUpgradeInfoFileName = HOBOTR3_UPGRADE_FILE;
                this.sFWUpgradeInfoFileNameTest = HOBOTR3_UPGRADE_FILE_TEST;
                break;
            case Model_388:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray  = true;
                bSupportWater = true;
                break;
            case Model_368:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray  = false;
                bSupportWater = false;
                break;
            case Model_2S:
                bSupportNewHeartbeat = true;
                bSupportHardwareModelInfo = true;
                bSupportNewHardwareModelInfo = true;
                bSupportSpray  = true;
                bSupportWater = true;
                this.sAUDIOURL = ELTADOR2S_AUDIO_URL;
                this.sAudioOTAFileName = ELTADOR2S_AUDIO_OTA;
                this.sListFileName = ELTADOR2S_AUDIO_LIST;
                this.sListFileNameTest= ELTADOR2S_AUDIO_LIST_TEST;

                this.sFWInfoURL = ELTADOR2S_FW_INFO_URL;
                this.sFWInfoFileName = ELTADOR2S_FW_INFO_FILE_NAME;
                this.sFWInfoFileNameTest = ELTADOR2S_FW_INFO_FILE_NAME_TEST;

                this.sFWUpgradeURL = ELTADOR2S_UPGRADE_URL;
                this.sFWUpgradeURLTest = ELTADOR2S_TEST_UPGRADE_URL;
                this.sFWUpgradeInfoFileName = ELTADOR2S_UPGRADE_FILE;
                this.sFWUpgradeInfoFileNameTest = ELTADOR2S_UPGRADE_FILE_TEST;
                break;
            case Model_198:
            case Model_288:
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray  = false;
                bSupportWater = false;
                break;
            case Model_298:
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray  = false;
                bSupportWater = true;
                break;
            default:
                bSupportNewHeartbeat = false;
                bSupportHardwareModelInfo = false;
                bSupportNewHardwareModelInfo = false;
                bSupportSpray  = false;
                bSupportWater = false;
                break;
        }
        bCircleDevice = isCircle();
    }

    /**
     * Removes every "ELTADOR" substring from modal and looks up the rest, so "ELTADOR2S" becomes
     * "2S" and Model_2S; an unmatched remainder gives Model_UNKNOW.
     */
    public void createModel()
    {
        String modal = this.modal;
        if (modal != null){
            if (modal.contains("ELTADOR")){
                modal = modal.replace("ELTADOR", "");
            }
        }
        this.modal = modal;
        this.eltadorModel = getDeviceModelbyString(modal);
    }
    /**
     * Returns "" for Model_FFFF and Model_UNKNOW, which have no case.
     */
    public static String getModelString(EltadorModel eltadorModel){
        String s = "";
        switch (eltadorModel){
            case Model_R3:
                s = WindowEltador.ELTADOR_R3_MODEL_NMAE;
                break;
            case Model_388:
                s = WindowEltador.ELTADOR_388_MODEL_NMAE;
                break;
            case Model_368:
                s = WindowEltador.ELTADOR_368_MODEL_NMAE;
                break;
            case Model_2S:
                s = WindowEltador.ELTADOR_2S_MODEL_NMAE;
                break;
            case Model_198:
                s = WindowEltador.ELTADOR_198_MODEL_NMAE;
                break;
            case Model_288:
                s = WindowEltador.ELTADOR_288_MODEL_NMAE;
                break;
            case Model_298:
                s = WindowEltador.ELTADOR_298_MODEL_NMAE;
                break;
        }
        return s;
    }

    /**
     * Same mapping with an "ELTADOR-" prefix, so Model_388 gives "ELTADOR-388"; processModelData
     * strips this prefix from the reported model before looking it up.
     */
    public static String getFullModelString(EltadorModel eltadorModel){
        String s = "";
        switch (eltadorModel){
            case Model_R3:
                s = "ELTADOR-" + WindowEltador.ELTADOR_R3_MODEL_NMAE;
                break;
            case Model_388:
                s = "ELTADOR-" +  WindowEltador.ELTADOR_388_MODEL_NMAE;
                break;
            case Model_368:
                s = "ELTADOR-" + WindowEltador.ELTADOR_368_MODEL_NMAE;
                break;
            case Model_2S:
                s = "ELTADOR-"+ WindowEltador.ELTADOR_2S_MODEL_NMAE;
                break;
            case Model_198:
                s = "ELTADOR-" + WindowEltador.ELTADOR_198_MODEL_NMAE;
                break;
            case Model_288:
                s = "ELTADOR-" + WindowEltador.ELTADOR_288_MODEL_NMAE;
                break;
            case Model_298:
                s = "ELTADOR-" + WindowEltador.ELTADOR_298_MODEL_NMAE;
                break;
        }
        return s;
    }


    /**
     * Case-insensitive exact match, so "r3" gives Model_R3 but "ELTADOR-R3" gives Model_UNKNOW;
     * modelName must not be null.
     */
    public static EltadorModel getDeviceModelbyString(String modelName){
        if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_R3_MODEL_NMAE) == 0) {
            return EltadorModel.Model_R3;
        } else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_388_MODEL_NMAE) == 0) {
            return EltadorModel.Model_388;
        } else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_368_MODEL_NMAE) == 0) {
            return EltadorModel.Model_368;
        } else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_198_MODEL_NMAE) == 0) {
            return EltadorModel.Model_198;
        } else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_2S_MODEL_NMAE) == 0) {
            return EltadorModel.Model_2S;
        } else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_298_MODEL_NMAE) == 0) {
            return EltadorModel.Model_298;
        }else if (modelName.compareToIgnoreCase(WindowEltador.ELTADOR_288_MODEL_NMAE) == 0) {
            return EltadorModel.Model_288;
        }
        return EltadorModel.Model_UNKNOW;
    }

    public boolean isCheckDeviceFinish(){
        return bCheckHardwareModelFinish;
    }

    public boolean isMatchDeviceSuccess(){
        return bCheckHardwareModelSuccess;
    }

    /**
     * Without a bleDevice this only stores the Ble instance; results arrive in connectCallback.
     */
    public void connectDevice(Ble<BleDevice> ble) {
        Log.d(LOGCAT, "connectDevice");
        this.ble = ble;
        if (bleDevice == null) return;
        ble.connect(bleDevice, connectCallback);
    }
    /**
     * Entry into service discovery for a new link; the init methods also call it directly when
     * bleDevice is already connected.
     */
    public void deviceConnected(){
        bPeripheralConnected = true;
        eltadorTransHeder.resetData();
        eltadorState = Eltador_State.Eltador_Discover_Services;
    }

    /**
     * Full teardown for a lost link. The processing thread and heartbeat timer stop first so
     * nothing parses or disconnects during teardown. bleDevice is dropped so isNeedScanDevice asks
     * for a rescan, and the listener gets Eltador_Disconnect.
     */
    public void handleDisconnection(){
        bPeripheralConnected = false;
        Log.d(LOGCAT, "A45+ handleDisconnection stopProcessThread");
        stopProcessThread();
        stopCheckHeartbeat();
        eltadorState = Eltador_State.Eltador_Disconnect;
        bleDevice = null;
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        bStartWorking = false;
        ble.cancelCallback(connectCallback);
        updateStateToDelegate();
    }

    /**
     * Records Eltador_Connect_Fail, drops bleDevice as handleDisconnection does, and notifies the
     * listener.
     */
    public void didFailToConnect(){
        bPeripheralConnected = false;
        eltadorState = Eltador_State.Eltador_Init_Fail;
        eltadorFailState = Eltador_Fail_State.Eltador_Connect_Fail;
        bleDevice = null;
        ble.cancelCallback(connectCallback);
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        updateStateToDelegate();
    }

    /**
     * Runs on the handler thread after a drop during connection or identification. The first call
     * raises the count to 1 and reconnects, the second to 2 and reconnects, and the third to 3 and
     * gives up, so at most two reconnects follow the first attempt. Giving up ends a match run as
     * failed and otherwise takes the normal disconnect path.
     */
    public void processReconnect(){
        Log.d(LOGCAT, "重新連接 processReconnect nRetryConnectCount=" + nRetryConnectCount);
        nRetryConnectCount++;
        if (nRetryConnectCount >= 3){
            if (bDoMatch){
                Log.d(LOGCAT, "bDoMatch 重新連接 processReconnect nRetryConnectCount>=3");
                matchDeviceFail();
            } else {
                Log.d(LOGCAT, "重新連接 processReconnect nRetryConnectCount>=3");
                bleDevice = null;
                eltadorState = Eltador_State.Eltador_Disconnect;
                handleDisconnection();
            }
        } else {
            Log.d(LOGCAT, "重新連接 ble.connect(bleDevice, connectCallback)");
            ble.connect(bleDevice, connectCallback);
        }
    }

    /**
     * Drives the state machine from library events: a connection leads to service discovery,
     * onServicesDiscovered to characteristics, and onReady enables notifications, whose success
     * starts the processing thread.
     */
    private BleConnectCallback<BleDevice> connectCallback =  new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            Log.d(LOGCAT, "onConnectionChanged: " + device.getConnectionState()+Thread.currentThread().getName());
            // A successful connection clears the reconnect count, so later drops get a fresh
            // three-attempt budget.
            if (device.isConnected()) {
                Log.d(LOGCAT, "Device 連接成功");
                nRetryConnectCount = 0;
                deviceConnected();
            } else if (device.isConnecting()) {
                Log.d(LOGCAT, "Device 連接中");
            } else if (device.isDisconnected()) {
                Log.d(LOGCAT, "Device 斷線");
                // Dropped while still connecting: the callback is cancelled before the reconnect
                // is posted, and processReconnect passes it to ble.connect again.
                if (eltadorState == Eltador_State.Eltador_Waiting_Connect){
                    Log.d(LOGCAT, "eltadorState == Eltador_Waiting_Connect");
                    ble.cancelCallback(connectCallback);
                    handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());
                } else {
                    // Only a started device is reconnected or torn down with a listener update; a
                    // drop after stopDevice takes the quiet branch below.
                    if ( bStartDevice) {
                        Log.d(LOGCAT, "startDevice  的 斷線");
                        // Dropped during service discovery: retry the connection.
                        if (eltadorState == Eltador_State.Eltador_Discover_Services) {
                            Log.d(LOGCAT, "eltadorState == Eltador_State.Eltador_Discover_Services");
                            ble.cancelCallback(connectCallback);
                            handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());
                        }else if (eltadorState == Eltador_State.Eltador_Check_HeartBeat_Break){
                            Log.d(LOGCAT, "心跳斷線 eltadorState == Eltador_State.Eltador_Check_HeartBeat_Break");
                            handleDisconnection();
                        }
                        else if ( eltadorState != Eltador_State.Eltador_Init_Done){
                            Log.d(LOGCAT, "eltadorState != Eltador_Init_Done 已經完成的狀態");
                            stopProcessThread();
                            stopCheckHeartbeat();
                            handler.sendEmptyMessage(ActionKey.RECONNECT_DEVICE.ordinal());
                        } else {
                            Log.d(LOGCAT, "Eltador_Discover_Services 已經完成的狀態");
                            handleDisconnection();
                        }
                    } else {
                        // Expected disconnect after stopDevice: the fields are reset silently,
                        // without a listener update.
                        Log.d(LOGCAT, "stop device 的 斷線");
                        eltadorState = Eltador_State.Eltador_None;
                        bleDevice = null;
                        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
                        ble.cancelCallback(connectCallback);
                    }
                }
            }
        }

        @Override
        public void onConnectFailed(BleDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            if (eltadorState == Eltador_State.Eltador_Connect) {
                Log.d(LOGCAT, "eltadorState== Eltador_Connect 连接异常，异常状态码:" + errorCode);
                didFailToConnect();
            }
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            Log.d(LOGCAT, "onConnectCancel: " + device.getBleName());
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
            eltadorState = Eltador_State.Eltador_Discover_Characteristics;
            Log.d(LOGCAT, " onServicesDiscovered");
            gattServices.addAll(gatt.getServices());
            Log.d(LOGCAT, "取得 Service onServicesDiscovered ==>startProcessThread");
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            eltadorState = Eltador_State.Eltador_Check_HeartBeat;
            ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {
                @Override
                public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                    characteristic.getUuid();
                    byte[] returnData = characteristic.getValue();
                    byte[] totalData = new byte[returnData.length];
                    System.arraycopy(returnData, 0, totalData, 0, returnData.length);
                    SDKLog.c("收到的是="+ EltadorUtils.toHexString(totalData));
                    addReceiveData(totalData);
                }
                @Override
                public void onNotifySuccess(BleDevice device) {
                    super.onNotifySuccess(device);
                    Log.d(LOGCAT, "onNotifySuccess: " + device.getBleName());
                    bStartWorking = true;
                    startProcessThread();
                }
            });
        }
    };
    // nWriteByWho 標示目前佔用寫入的單元，寫入結束後歸零
    BleWriteCallback<BleDevice> writeCallback = new BleWriteCallback<BleDevice>() {
        @Override
        public void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
            // 发送数据到设备成功！
            nWriteByWho = 0;
        }

        @Override
        public void onWriteFailed(BleDevice bleDevice, int failType) {
            super.onWriteFailed(bleDevice, failType);
            // 发送数据到设备失败！
            nWriteByWho = 0;
        }
    };

    /**
     * Appends under dataReceiveLock and raises bReceiveDataUpdate so the processing loop takes the
     * bytes on its next pass; called from the notification callback.
     */
    public void addReceiveData(byte[] total) {
        synchronized (dataReceiveLock){
            receiveData = EltadorUtils.mergeByteArrays(receiveData, total);
            bReceiveDataUpdate = true;
            Log.d(LOGCAT, "addReceiveData <<"+ bReceiveDataUpdate);
        }
    }
    /**
     * Takes all pending bytes at once and empties the buffer, returning null when nothing is
     * pending; the flag is cleared inside the lock, so bytes added after this call raise it again.
     */
    public byte[] getNextParserData(){
        byte[] result = null;
        synchronized (dataReceiveLock){
            if ( receiveData.length > 0){
                result = Arrays.copyOf(receiveData, receiveData.length);
                receiveData = new byte[0];
                Log.d(LOGCAT, "getNextParserData return data");
            }else{
                Log.d(LOGCAT, "getNextParserData return null");
            }
            bReceiveDataUpdate = false;
        }
        return result;
    }

    private  byte[] mergeByteArrays(byte[] a, byte[] b) {
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0,a.length);
        System.arraycopy(b, 0, merged, a.length,b.length);
        return merged;
    }

    /**
     * Parses the whole assembled buffer of eltadorTransHeder as one frame when isValidData accepts
     * it; otherwise the assembler is reset and nothing is parsed.
     */
    public void checkNewFormatData(){
        if (eltadorTransHeder.isValidData() == false ){
            Log.d(LOGCAT, "新格式資料 資料錯誤 resetData");
            eltadorTransHeder.resetData();
            return;
        }
        String str = EltadorUtils.toHexString(eltadorTransHeder.total_binary_data);
        Log.d(LOGCAT, "新格式資料 收到的是="+ str);
        parserData(str)    ;
    }
    /**
     * Raises the stop flag and waits with join until the loop exits, which takes at most one pass
     * (a parse and a 2 ms sleep); called from the processing thread itself, the join would wait
     * forever. An interrupt during join leaves pProcessDataThread set.
     */
    public void stopProcessThread(){
        Log.d(LOGCAT, "A45+  stopProcessThread");
        if ( pProcessDataThread != null){
            bStopProcessData = true;
            try {
                pProcessDataThread.join();
                pProcessDataThread = null;
                Log.d(LOGCAT, "stopProcessThread 安全結束");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(LOGCAT, "stopProcessThread 有問題");
            }
        }
    }
    /**
     * Stops any existing processing thread first, so only one loop consumes receiveData.
     */
    public void startProcessThread(){
        Log.d(LOGCAT, "startProcessThread");
        if ( pProcessDataThread != null){
            SDKLog.c( "WindowHobotstartProcessThread  但是 pProcessDataThread != null");
            stopProcessThread();
        }
        bStopProcessData = false;
        processDataThread();
    }

    /**
     * Each pass takes new bytes from getNextParserData or, when none arrived and eltadorTransHeder
     * still holds at least 7 bytes, calls addParserData with null so the held bytes can yield
     * further strings without new input. Each non-null string is parsed on this thread.
     */
    protected void processDataThread(){
        SDKLog.c( " processDataThread nThreadCount=" + nThreadCount);
        bStopProcessData = false;
        nThreadCount++;
        pProcessDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while( !bStopProcessData)
                {
                    if (bReceiveDataUpdate ) {
                        byte[] data = getNextParserData();
                        if (data != null) {
                            String strData = eltadorTransHeder.addParserData(data);
                            if (strData != null ) {//event不為空
                                SDKLog.c( "processDataThread 新收到的命令是=" + strData);
                                parserData(strData);
                            }
                        }
                    } else if (eltadorTransHeder.total_binary_data != null && eltadorTransHeder.total_binary_data.length >= 7) {
                        String strData = eltadorTransHeder.addParserData(null);
                        if (strData != null) {//event不為空
                            SDKLog.c( "processDataThread 已知收到的命令是=" + strData);
                            parserData(strData);
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                nThreadCount--;
                SDKLog.c( "離開Thread processDataThread nThreadCount=" + nThreadCount);
            }
        });
        // 10 is Thread.MAX_PRIORITY.
        pProcessDataThread.setPriority(10);
        pProcessDataThread.start();
    }

    /**
     * Drops frames while bStopReceiveData is set or before notifications are enabled; otherwise
     * dispatches by prefix, and the first match wins. A frame that matches no prefix is ignored.
     */
    public void parserData(String cmdDataPacketString){
        if ( bStopReceiveData){
            return;
        }
        if ( bStartWorking == false){
            return;
        }
        // The new-format headers are tested first, so those frames never reach the old-format
        // prefix checks.
        if (isNewFormatCommand(cmdDataPacketString)) {
            parserNewFormatCommandData(cmdDataPacketString);
        } else if ( isHeartBeat(cmdDataPacketString)){
            parserHeartBeatData(cmdDataPacketString);
        } else if (isStatusData(cmdDataPacketString)){
            bSupportStatusUpdate = true;
            parserStatusData(cmdDataPacketString);
        } else if (isOldDetectModelCommand(cmdDataPacketString)){
            parserOldDetectModelData(cmdDataPacketString);
        }  else if (isOldDetectModelCommand(cmdDataPacketString)){
            parserOldDetectModelData(cmdDataPacketString);
        } else if (isOldDetectFWVerCommand(cmdDataPacketString)){
            parserOldDetectFWVerData(cmdDataPacketString);
        } else if ( isCleanJobFinished(cmdDataPacketString)){
            processJobFinished(cmdDataPacketString);
        } else if ( isCleanJobStop(cmdDataPacketString)){
            processJobStop(cmdDataPacketString);
        } else if ( isPowerCableDisconnected(cmdDataPacketString)){
            processPowerCableDisconnected(cmdDataPacketString);
        }
    }

    /**
     * Maps the six hex characters of an old-format model answer: only "A36800" and "A38800" name a
     * model, and every other value, "FFFF00" included, returns Model_FFFF. The string must not be
     * null.
     */
    public EltadorModel getEltadorModel(String mapVersionString){
        if ( mapVersionString.compareToIgnoreCase("A36800") == 0){
            return EltadorModel.Model_368;
        } else if ( mapVersionString.compareToIgnoreCase("A38800") == 0){
            return EltadorModel.Model_388;
        }else if (mapVersionString.compareToIgnoreCase("FFFF00") == 0){
            return EltadorModel.Model_FFFF;
        }
        return EltadorModel.Model_FFFF;

    }
    /**
     * Stores characters 4 to 9 of the answer (the six after the "53F0" prefix) as hardwareVersion
     * and finishes init; an answer outside Check_Old_FW_Ver_Command only hides the progress.
     */
    public void parserOldDetectFWVerData(String cmdDataPacketString){
        hideProgress();
        if (eltadorState == Eltador_State.Eltador_Check_Old_FW_Ver_Command){
            String hwVersionString = cmdDataPacketString;
            hardwareVersion = hwVersionString.substring(4,10);
            eltadorState = Eltador_State.Eltador_Init_Done;
            updateStateToDelegate();
        }
    }
    /**
     * Characters 4 to 9 follow the "53F1" prefix, so "53F1A36800..." gives "A36800" and Model_368.
     * In a match run a matching model succeeds, Model_FFFF moves on to the new-format query with a
     * fresh retry count, and anything else fails; in normal init a match on 368 or 388 also reads
     * the firmware version before Init_Done.
     */
    public void parserOldDetectModelData(String cmdDataPacketString){
        hideProgress();
        if (eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_Old_Command){
            String hwVersionString = cmdDataPacketString.substring(4,10);
            EltadorModel detectModel = getEltadorModel(hwVersionString);
            Log.d(LOGCAT, "hwVersionString="+hwVersionString + " detectMode="+detectModel);

            if (bDoMatch) {
                if (detectModel == eltadorModel) {
                    Log.d(LOGCAT, "確認detectModel和Modal是匹配的");
                    matchDeviceSuccess();
                } else if (detectModel == EltadorModel.Model_FFFF) {
                    Log.d(LOGCAT, "新的模組還要下命令");
                    nGetMapRetry = 0;
                    sendNewCheckHardwareModelCommand();
                } else {
                    Log.d(LOGCAT, "確認detectModel和Modal是不匹配的");
                    matchDeviceFail();
                }
            } else {
                if (detectModel == eltadorModel) {
                    Log.d(LOGCAT, "初始化-確認detectModel和Modal是匹配的");
                    if ( detectModel == EltadorModel.Model_368 || detectModel == EltadorModel.Model_388 ) {
                        sendOldDetectFWVerCommand();
                    }else{
                        eltadorState = Eltador_State.Eltador_Init_Done;
                        updateStateToDelegate();
                    }
                } else if (detectModel == EltadorModel.Model_FFFF) {
                    Log.d(LOGCAT, "初始化-新的模組還要下命令");
                    nGetMapRetry = 0;
                    sendNewCheckHardwareModelCommand();
                } else {
                    Log.d(LOGCAT, "初始化-確認detectModel和Modal是不匹配的");
                    eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
                    eltadorState = Eltador_State.Eltador_Init_Fail;
                    updateStateToDelegate();
                }
            }
        }
    }

    /**
     * Acts only when the frame differs from the previous one, so repeated identical status packets
     * raise no flags and trigger no report.
     */
    public void parserStatusData(String cmdDataPacketString)
    {
        if (sLastStatusData == null || (cmdDataPacketString.compareTo(sLastStatusData) != 0)) {
            Arrays.fill(bEltadorDataUpdate, false);
            byte[] newHexData = EltadorUtils.hexStr2Bytes(cmdDataPacketString);
            Eltador_Auto_Mode newAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
            // The low four bits of byte 2 select the direction: 1 right, 2 left, 4 top, and
            // anything else, combinations such as 3 included, none; for example 0x21 & 15 = 1
            // gives Eltador_Auto_Right.
            switch (newHexData[2]  & 15)
            {
                case 1:
                    newAutoMode = Eltador_Auto_Mode.Eltador_Auto_Right;
                    break;
                case 2:
                    newAutoMode = Eltador_Auto_Mode.Eltador_Auto_Left;
                    break;
                case 4:
                    newAutoMode = Eltador_Auto_Mode.Eltador_Auto_Top;
                    break;
                default:
                    break;
            }
            if ( eltadorAutoMode  != newAutoMode)
            {
                eltadorAutoMode  = newAutoMode;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()] = true;
            }

            // Byte 3 carries three switches: bit 0x10 the Z-type animation, 0x01 water and 0x02
            // the 2X switch; 0x13 sets all three, 0x10 only the animation.
            int nUseZTypeAnimation = newHexData[3]  & 0xFF;
            boolean bWater = false;
            boolean b2X = false;
            boolean bUseZTypeAnimationNew = false;
            bUseZTypeAnimationNew = ((nUseZTypeAnimation & 0x10) != 0) ?  true : false;
            bWater = ((nUseZTypeAnimation & 0x1) != 0) ?  true : false;
            b2X = ((nUseZTypeAnimation & 0x2) != 0) ?  true : false;
            // A change of animation alone raises Clean_Direction; if the clean mode changed in the
            // same packet, only Clean_Mode is raised for both.
            if ( bUseZTypeAnimation != bUseZTypeAnimationNew )
            {
                bUseZTypeAnimation  = bUseZTypeAnimationNew;
                if ( bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()] == false){
                    bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Direction.ordinal()] = true;
                }
            }
            if ((bWaterSwitch != bWater) || (b2XSwitch != b2X))
            {
                b2XSwitch = b2X;
                bWaterSwitch  = bWater;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()] = true;
            }

            // First packet after doInitDevice: clean mode and switch status are reported even when
            // they match the defaults.
            if (sLastStatusData == null){
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()] = true;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()] = true;
            }
            sLastStatusData = cmdDataPacketString;
            // The listener is called through the handler, so it runs on the handler's thread
            // rather than the processing thread.
            if (mListener != null) {
                handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
            }
        }
    }
    /**
     * Any heartbeat refreshes the watchdog. The check passes when the heartbeat generation matches
     * the model; a Model_198 (bSupportNewHeartbeat false) sending an old heartbeat passes. A
     * heartbeat in Check_HeartBeat drives identification, and heartbeats in other states go to
     * doHeartbeatUpdate.
     */
    public void parserHeartBeatData(String cmdDataPacketString){
        bHeartBeatUpdate = true;
        bHeartbeatIsNewVersion = isNewHeartBeat(cmdDataPacketString);
        bHeartbeatCheckOK = (bHeartbeatIsNewVersion == bSupportNewHeartbeat);
        if (eltadorState == Eltador_State.Eltador_Check_HeartBeat){
            if (bDoMatch) {
                doMatchCheck();
            } else {
                doHeartbeatNormalCheck();
            }
        } else {
            doHeartbeatUpdate();
        }
    }

    /**
     * While started, a heartbeat after a hardware-match failure restarts the old-format model
     * query, so identification is retried as long as heartbeats keep coming.
     */
    public void doHeartbeatUpdate(){
        if ( bStartDevice){
            if ((eltadorState == Eltador_State.Eltador_Init_Fail) && ((eltadorFailState == Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail))) {
                Log.d(LOGCAT, "重試Init ");
                nGetMapRetry = 0;
                sendOldCheckHardwareModelCommand();
            }
        }
    }

    /**
     * Picks the first query from the model's capabilities: new-heartbeat models use the new query
     * if they support it and the old one otherwise, and old-heartbeat models without model info
     * finish init at once. A failed check records Init_Fail and Check_HeartBeat_Fail in fields
     * only, without calling updateStateToDelegate.
     */
    public void doHeartbeatNormalCheck(){
        if (bHeartbeatCheckOK) {
            if (bSupportNewHeartbeat) {
                nGetMapRetry = 0;
                if (bSupportNewHardwareModelInfo) {
                    sendNewCheckHardwareModelCommand();
                } else {
                    sendOldCheckHardwareModelCommand();
                }
            } else {
                if (bSupportHardwareModelInfo) {
                    nGetMapRetry = 0;
                    sendOldCheckHardwareModelCommand();
                } else {
                    Log.d(LOGCAT, "初始化完成 舊版心跳 HEALTH (198, 288, 298 型號) 確認心跳和Modal是匹配的");
                    eltadorState = Eltador_State.Eltador_Init_Done;
                    updateStateToDelegate();
                }
            }
        } else {
            eltadorState = Eltador_State.Eltador_Init_Fail;
            eltadorFailState = Eltador_Fail_State.Eltador_Check_HeartBeat_Fail;
        }
    }

    /**
     * Match-run version of the check: every model with model info starts with the old-format
     * query, and a Model_FFFF answer then leads to the new query in parserOldDetectModelData.
     */
    public void doMatchCheck(){
        if (bHeartbeatCheckOK){
            if (bSupportNewHeartbeat){
                nGetMapRetry = 0;
                sendOldCheckHardwareModelCommand();
            } else {
                if (bSupportHardwareModelInfo) {
                    nGetMapRetry = 0;
                    sendOldCheckHardwareModelCommand();
                } else {
                    Log.d(LOGCAT, "舊版心跳 HEALTH (198, 288, 298 型號) 確認心跳和Modal是匹配的");
                    matchDeviceSuccess();
                }
            }
        } else {
            Log.d(LOGCAT, "確認心跳和Modal是不匹配的");
            matchDeviceFail();
        }
    }

    /**
     * Arms a 3-second time-out, writes the fixed old-format query through sendCommand, then
     * records the state that the answer parser and doProcessJobTimeout look for. Callers reset
     * nGetMapRetry when starting a new sequence; retryAction calls this without a reset, so the
     * count keeps growing across retries.
     */
    public void sendOldCheckHardwareModelCommand(){

        showProgress("sendOldCheckHardwareModelCommand,請稍候...", 3000);
        String cmdDataPacketString = "53F100000045E7";
        sendCommand(cmdDataPacketString);
        eltadorState = Eltador_State.Eltador_Check_Hardware_Modal_Old_Command;
    }
    /**
     * Same pattern for the firmware-version query, which parserOldDetectFWVerData answers.
     */
    public void sendOldDetectFWVerCommand(){
        showProgress("sendOldDetectFWVerCommand,請稍候...", 3000);
        String cmdDataPacketString = "53F000000045E6";
        sendCommand(cmdDataPacketString);
        eltadorState = Eltador_State.Eltador_Check_Old_FW_Ver_Command;
    }

    /**
     * The state is set before the write, then sendNewCommand frames Read_Eltador_Model_COMMAND;
     * the answer arrives in processModelData.
     */
    public void sendNewCheckHardwareModelCommand(){
        showProgress("sendNewCheckHardwareModelCommand,請稍候...", 3000);
        eltadorState = Eltador_State.Eltador_Check_Hardware_Modal_New_Command;
        sendNewCommand(Read_Eltador_Model_COMMAND);
    }
    public boolean isOldDetectModelCommand(String stringData){
        return stringData.startsWith(OLD_MODEL_DETECT_COMMAND);
    }
    public boolean isOldDetectFWVerCommand(String stringData){
        return stringData.startsWith(OLD_MODEL_FW_VER_COMMAND);
    }

    public boolean isNewFormatCommand(String stringData){
        return stringData.startsWith(APP_TO_DEVICE_COMMAND) || stringData.startsWith(DEVICE_TO_APP_COMMAND);
    }

    public boolean isCallbackCommand(String stringData){
        return stringData.startsWith(CALL_BACK_COMMAND);
    }

    public boolean isNewHeartBeat(String stringData){
        return stringData.startsWith(NEW_HEART_BEAT);
    }

    public boolean isOldHeartBeat(String stringData){
        return stringData.startsWith(OLD_HEART_BEAT);
    }
    public boolean isStatusData(String stringData){
        return stringData.startsWith(STATUS_DATA);
    }

    /**
     * Unlisted models, Model_2S among them, fall to the default and count as new-heartbeat.
     */
    public boolean isNewHeartBeatModal(EltadorModel model){
        switch (model) {
            case Model_198:
            case Model_288:
            case Model_298:
                return false;
            case Model_R3:
            case Model_388:
            case Model_368:
                return true;
            default:
                return true;
        }
    }

    /**
     * Both generations count as heartbeats in parserData; parserHeartBeatData then tells them
     * apart.
     */
    public boolean isHeartBeat(String stringData){
        return isNewHeartBeat(stringData) || isOldHeartBeat(stringData);
    }
    /**
     * Plays the click through the SoundBox singleton; the frame content is not used.
     */
    public void parserCallbackCommand(String stringData){
        SoundBox.getInstance().playClick();
    }
    /**
     * The completion sound plays for every such frame, but the alert is forwarded once until
     * cleanJobStateNotifyFinished clears isShowingJobStateChange. mMsgListener decides between
     * background and foreground; when it is null no alert goes out, yet the flag is still set.
     */
    public void processJobFinished(String cmdDataPacketString){
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        SoundBox.getInstance().playComplete();
        if ( isShowingJobStateChange){
            return;
        }
        isShowingJobStateChange = true;
        if (mMsgListener != null) {
            if (mMsgListener.isOnBackground()) {
                Log.d(LOGCAT, "背景模式 mMsgListener.showJobFinished()" + cmdDataPacketString);
                mMsgListener.showJobFinished();
            } else if ( mListener != null){
                Log.d(LOGCAT, "前景模式 mMsgListener.showJobFinished()" + cmdDataPacketString);
                mListener.showJobFinished();
            }
        }
    }

    /**
     * Same pattern as processJobFinished, with the fault sound.
     */
    public void processJobStop(String cmdDataPacketString){
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        SoundBox.getInstance().playFault();
        if ( isShowingJobStateChange){
            return;
        }
        isShowingJobStateChange = true;
        if (mMsgListener != null) {
            if (mMsgListener.isOnBackground()) {
                Log.d(LOGCAT, "背景模式 mMsgListener.showJobStop()" + cmdDataPacketString);
                mMsgListener.showJobStop();
            } else if ( mListener != null){
                Log.d(LOGCAT, "前景模式 mMsgListener.showJobStop()" + cmdDataPacketString);
                mListener.showJobStop();
            }
        }
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
    }

    /**
     * Auto mode is cleared in both cases. During a match run the event is only logged; otherwise
     * the fault sound and the alert go out once, until a foreground or background transition
     * clears isShowingPowerFaultAlert.
     */
    public void processPowerCableDisconnected(String cmdDataPacketString){
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        if (bDoMatch){
            Log.d(LOGCAT, "配對時收到電源異常,配對失敗");
        } else {
            Log.d(LOGCAT, "平時收到電源異常");
            if ( isShowingPowerFaultAlert){
                return;
            }
            SoundBox.getInstance().playFault();
            isShowingPowerFaultAlert = true;
            if (mMsgListener != null) {
                if (mMsgListener.isOnBackground()) {
                    Log.d(LOGCAT, "背景模式 mMsgListener.showPowerCableDisconnect()" + cmdDataPacketString);
                    mMsgListener.showPowerCableDisconnect();
                } else if ( mListener != null){
                    Log.d(LOGCAT, "前景模式 mMsgListener.showPowerCableDisconnect()" + cmdDataPacketString);
                    mListener.showPowerCableDisconnect();
                }
            }
        }
    }


    public boolean isCleanJobFinished(String stringData){
        return stringData.startsWith(CLEAN_JOB_FINISHED);
    }

    public boolean isCleanJobStop(String stringData){
        return stringData.startsWith(CLEAN_JOB_STOP);
    }

    public boolean isPowerCableDisconnected(String stringData){
        return stringData.startsWith(POWER_CABLE_DISCONNECTED);
    }
    /**
     * Clears all data flags, then sets the one for this command type and copies its payload from
     * EltadorCommand. The listener is told through the handler only when the type is known, is
     * neither the model answer nor the create-voice download start, init is done, and mListener is
     * set. Every new-format frame also refreshes the watchdog.
     */
    public void parserNewFormatCommandData(String cmdDataPacketString){
        Log.d(LOGCAT, "parserNewFormatCommandData>>");
        boolean bShowMessage =  true;
        bHeartBeatUpdate = true;
        EltadorCommand cmd = new EltadorCommand(cmdDataPacketString);
        Arrays.fill(bEltadorDataUpdate, false);
        // The parsed type is cast to int for comparison with the int constants; the switch unboxes
        // the Integer.
        Integer nType = (int) cmd.nCommandType;
        if ( nType == INT_Eltador_FW_OTA_Success){
            Log.d(LOGCAT, "(nType==0xD0020100>>");
        }
        SDKLog.c("parserNewFormatCommandData="+cmdDataPacketString);
        switch (nType) {
            // The model answer drives identification and is not reported as data.
            case  INT_Read_Eltador_Model_COMMAND:
                bShowMessage = false;
                processModelData(cmdDataPacketString);
                break;
            case INT_Reset_To_default_COMMAND:
                Log.d(LOGCAT, "收到reset_to_default ="+cmdDataPacketString);
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_reset_to_default.ordinal()] = true;
                break;
            case INT_Get_Audio_Control_COMMAND:
                data_status_audio_control = cmd.getData();
                Log.d(LOGCAT, "收到Get_Audio_Control="+ cmdDataPacketString);
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal()] = true;
                break;
            case INT_Set_Audio_Control_COMMAND:
                Log.d(LOGCAT, "收到Set_Audio_Control");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Set_audio_control.ordinal()] = true;
                break;
            // Transfer-start requests record the work mode and raise their own flag.
            case INT_Eltador_Ask_Start_Download_Audio:
                nWorkMode = cmd.nWorkMode;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_Audio.ordinal()] = true;
                break;
            case INT_Eltador_Audio_OTA_Fail:
                Log.d(LOGCAT, "parserNewFormatCommandData Eltador Audio_OTA_Fail");
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Audio_OTA_Success:
                Log.d(LOGCAT, "parserNewFormatCommandData Eltador Audio_OTA_Success");
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            // Packet requests put the requested index in data_packet_no and an ACK code in
            // data_ota_mcu, both read under the ota_mcu flag.
            case INT_Eltador_Ask_Send_Audio_Packet:
                data_ota_mcu = ELTADOR_AUDIO_OTA_MCU_ACK_OFFSET;
                data_packet_no = cmd.nAskPacketNum;
                Log.d(LOGCAT, "Eltador 要求第 Audio" + data_packet_no + "包");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Start_Download_FW:
                nWorkMode = cmd.nWorkMode;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_FW.ordinal()] = true;
                break;
            case INT_Eltador_FW_OTA_Success:
                Log.d(LOGCAT, "FW更新 parserNewFormatCommandData Eltador FW_OTA_Success");
                data_ota_mcu = ELTADOR_FW_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_FW_OTA_Fail:
                Log.d(LOGCAT, "FW更新 parserNewFormatCommandData Eltador FW_OTA_Fail");
                data_ota_mcu = ELTADOR_FW_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Send_FW_Packet:
                data_ota_mcu = ELTADOR_FW_OTA_MCU_ACK_OFFSET;
                data_packet_no = cmd.nAskPacketNum;
                Log.d(LOGCAT, "FW更新 Eltador 要求第 " + data_packet_no + "包 FW");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Enter_Create_Voice_Page:
                Log.d(LOGCAT, "INT_Eltador_Enter_Create_Voice_Page");
                nReceiveUserCommand = INT_Eltador_Enter_Create_Voice_Page;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                break;
            case INT_Eltador_Exit_Create_Voice_Page:
                Log.d(LOGCAT, "INT_Eltador_Exit_Create_Voice_Page");
                nReceiveUserCommand = INT_Eltador_Exit_Create_Voice_Page;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                break;
            case INT_Eltador_Ask_Start_Download_Create_Voice:
                bShowMessage = false;
                nWorkMode = cmd.nWorkMode;
                nReceiveUserCommand = INT_Eltador_Ask_Start_Download_Create_Voice;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Eltador_Ask_Send_Create_Voice_Packet:
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_ACK_OFFSET;
                data_packet_no = cmd.nAskPacketNum;
                Log.d(LOGCAT, "Eltador 要求第 " + data_packet_no + "包");
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Create_Voice_OTA_Success:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Create_Voice_OTA_Success");
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_WRITE_FLASH_DONE;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Create_Voice_OTA_Fail:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Create_Voice_OTA_Fail");
                data_ota_mcu = ELTADOR_CREATE_VOICE_OTA_MCU_ACK_FLASH_FAIL;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_ASK_VOICE_OBJ_INFO:
                Log.d(LOGCAT, "INT_Eltador_ASK_VOICE_OBJ_INFO");
                nReceiveUserCommand = INT_Eltador_ASK_VOICE_OBJ_INFO;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Eltador_Ask_Start_Upload_Create_Voice:
                Log.d(LOGCAT, "INT_Eltador_Ask_Start_Upload_Create_Voice");
                nWorkMode = cmd.nWorkMode;
                nUploadAudioSize = cmd.nUploadAudioSize;
                nReceiveUserCommand = INT_Eltador_Ask_Start_Upload_Create_Voice;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Eltador_Ask_Upload_Create_Voice_Packet:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Eltador_Ask_Upload_Create_Voice_Packet");
                binaryData = cmd.getData();
                data_ota_mcu = ELTADOR_CREATE_VOICE_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Eltador_Change_Voice_State_Success:
                nReceiveUserCommand = INT_Eltador_Change_Voice_State_Success;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Read_VF_Log_Package_N_To_Mobile:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Read_VF_Log_Package_N_To_Mobile");
                binaryData = cmd.getData();
                data_ota_mcu = ELTADOR_VF_LOG_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            case INT_Servo_Log_Package_N:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Servo_Log_Package_N");
                binaryData = cmd.getData();
                data_ota_mcu = ELTADOR_SERVER_LOG_UPLOAD_ACK_OFFSET;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                break;
            // Real-time text is appended under logLock, so it does not interleave with
            // getRealTimeString, which swaps the buffer under the same lock.
            case INT_Realtime_Log:
                Log.d(LOGCAT, "parserNewFormatCommandData INT_Realtime_Log");
                realTimeLogData = cmd.getData();
                synchronized (logLock) {
                    String message = new String(realTimeLogData, StandardCharsets.UTF_8);
                    realTimeString.append(message);
                    data_ota_mcu = ELTADOR_REAL_TIME_LOG_UPLOAD_ACK;
                    bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()] = true;
                }
                break;
            case INT_Request_Servo_Log:
                Log.d(LOGCAT, "INT_Request_Servo_Log");
                nUploadAudioSize = cmd.nUploadAudioSize;
                nReceiveUserCommand = INT_Request_Servo_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Request_VF_Log_To_Mobile:
                Log.d(LOGCAT, "INT_Request_VF_Log_To_Mobile");
                nUploadAudioSize = cmd.nUploadAudioSize;
                nReceiveUserCommand = INT_Request_VF_Log_To_Mobile;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Machine_Startup_Log:
                nReceiveUserCommand = INT_Machine_Startup_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_PowerOn_Log:
                nReceiveUserCommand = INT_PowerOn_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Close_Realtime_Log:
                nReceiveUserCommand = INT_Close_Realtime_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            case INT_Manufacture_Log:
                nReceiveUserCommand = INT_Manufacture_Log;
                bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] = true;
                data_user_command = cmd.getData();
                break;
            // Unknown types still clear every flag and refresh the watchdog but report nothing.
            default:
                bShowMessage = false;
                break;
        }
        if (bShowMessage) {
            if (eltadorState == Eltador_State.Eltador_Init_Done) {
                if (mListener != null) {
                    handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
                }
            }
        }
    }
    /**
     * Called from the handler; mListener must be non-null, which every sender of
     * SEND_UPDATE_TO_DELEGATE checks before posting. The listener then reads the current
     * bEltadorDataUpdate flags.
     */
    public void sendUpdateToDelegate(){
        mListener.didReceiveData(this, null, 10);
    }

    /**
     * Parses the new-format model answer, then finishes identification or the match run; the
     * parsed fields are kept even when the state no longer expects an answer.
     */
    public void processModelData(String cmdDataPacketString){
        hideProgress();
        Log.d(LOGCAT, "processModelData=" + cmdDataPacketString);
        byte[] hexData = EltadorUtils.hexStr2Bytes(cmdDataPacketString);
        // 第 2、3 位元組為資料長度
        int nLength = ((hexData[2] & 0xFF) << 8) + (hexData[3] & 0xFF);
        // The four subtracted bytes are the command type, which sendNewCommand counts in the
        // length field, so text starts at byte 8 after header, length and type; a length of 0x0010
        // gives 12 text bytes copied from offset 8. A length of 4 or less leaves length at 0 and
        // skips parsing.
        int validateLength = nLength - 4;
        int length = 0;
        for (int counter = 0; counter < validateLength; counter++) {
            length ++;
        }
        if (length != 0) {
            byte[] dataField = new byte[length];
            System.arraycopy(hexData, 8, dataField, 0, length);
            try {
                String r = new String(dataField, "UTF-8");
                // Lines are model, hardware version, voice revision and optionally work mode; with
                // fewer than three lines the fields stay unchanged, and a non-numeric fourth line
                // throws NumberFormatException out of this method.
                String[] values = r.split("\n");
                if (values.length >= 3) {
                    hardwareVersion = values[1];
                    hardwareModal = values[0];
                    voiceRevision = values[2];
                    if (values.length > 3){
                        workMode = values[3];
                        nWorkMode = Integer.parseInt(workMode);
                        Log.d(LOGCAT, "工作模式 workMode:" + workMode);
                    }

                    Log.d(LOGCAT, "硬體資訊 hardwareVersion:" + hardwareVersion +",hardwareModal="+hardwareModal + ",voiceRevision=" +voiceRevision);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if ( bDoMatch){
            //配對
            if ( eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_New_Command){
                // "ELTADOR-" is stripped before lookup, so "ELTADOR-2S" gives Model_2S; when no
                // model line was parsed the result is Model_UNKNOW.
                EltadorModel detectModel = (hardwareModal == null) ? EltadorModel.Model_UNKNOW : getDeviceModelbyString(hardwareModal.replace("ELTADOR-", ""));
                if (detectModel == eltadorModel) {
                    Log.d(LOGCAT, "配對-確認新的模組 detectModel和Modal是匹配的");
                    matchDeviceSuccess();
                } else {
                    Log.d(LOGCAT, "配對-確認新的模組detectModel和Modal是不匹配的");
                    matchDeviceFail();
                }
            }
        } else {//平時
            if ( eltadorState == Eltador_State.Eltador_Check_Hardware_Modal_New_Command){
                EltadorModel detectModel = (hardwareModal == null) ? EltadorModel.Model_UNKNOW : getDeviceModelbyString(hardwareModal.replace("ELTADOR-", ""));
                if (detectModel == eltadorModel) {
                    Log.d(LOGCAT, "初始化-確認新的模組 detectModel和Modal是匹配的");
                    eltadorState = Eltador_State.Eltador_Init_Done;
                    updateStateToDelegate();
                } else {
                    Log.d(LOGCAT, "初始化-確認新的模組detectModel和Modal是不匹配的");
                    eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
                    eltadorState = Eltador_State.Eltador_Init_Fail;
                    updateStateToDelegate();
                }
            }
        }
    }

    /**
     * Returns Command_Not_Yet for any string that starts with none of the five type strings.
     */
    public CommandType getCommandType(String orignCommand){
        if ( orignCommand.startsWith(Read_Eltador_Model_COMMAND)){
            return CommandType.Read_Eltador_Model;
        } else if ( orignCommand.startsWith(Get_Audio_Control_COMMAND)){
            return CommandType.Get_Audio_Control;
        } else if ( orignCommand.startsWith(Get_Audio_List_COMMAND)){
            return CommandType.Get_Audio_List;
        } else if ( orignCommand.startsWith(Set_Audio_Control_COMMAND)){
            return CommandType.Set_Audio_Control;
        } else if ( orignCommand.startsWith(Reset_To_default_COMMAND)){
            return CommandType.Reset_To_Default;
        }
        return CommandType.Command_Not_Yet;
    }

    /**
     * Setting Check_HeartBeat_Break first makes the disconnect callback tear down through
     * handleDisconnection instead of reconnecting.
     */
    public void rebootDevice(){
        Log.d(LOGCAT, "手動斷線rebootDevice");
        eltadorState = Eltador_State.Eltador_Check_HeartBeat_Break;
        stopCheckHeartbeat();
        ble.disconnect(bleDevice);
    }
    /**
     * Stops the watchdog, then ends the link by its phase: a pending connection is cancelled, a
     * live link is disconnected (the callback then follows bStartDevice as it stands), and
     * otherwise only the callback is released.
     */
    public void disconnectDevice(Ble<BleDevice> ble) {
        this.ble = ble;
        stopCheckHeartbeat();
        if ( bleDevice != null){
            if (bleDevice.isConnecting()) {
                Log.d(LOGCAT, "disconnectDevice bleDevice.isConnecting()");
                ble.cancelConnecting(bleDevice);
                ble.cancelCallback(connectCallback);
            } else if (bleDevice.isConnected()) {
                Log.d(LOGCAT, "disconnectDevice bleDevice.isConnected()");
                ble.disconnect(bleDevice);
            } else {
                Log.d(LOGCAT, "disconnectDevice bleDevice.isdisconnect()");
                ble.cancelCallback(connectCallback);
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and that thread must have a Looper. Messages carry an ActionKey ordinal in
     * what.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionKey action =ActionKey.values()[msg.what];
            switch (action){
                case SHOW_PROGRESS:
                    doShowProgress();
                    break;
                case HIDE_PROGRESS:
                    Log.d(LOGCAT, " HIDE_PROGRESS==>doHideProgress");
                    doHideProgress();
                    break;
                case RECONNECT_DEVICE:
                    processReconnect();
                    break;
                case SEND_UPDATE_TO_DELEGATE:
                    sendUpdateToDelegate();
                    break;
                case SEND_ALL_DEVICE_INFO_UPDATA:
                    sendAllDeviceStatus();
                    break;
            }
        }
    };

    /**
     * Records the time-out and text, then arms the timer on the main thread: directly when already
     * there, otherwise through SHOW_PROGRESS.
     */
    public void showProgress(String s,int time){
        Log.d(LOGCAT, " TRACE:showProgress " + s);
        nProgressTimeOut = time;
        sProgressText = s;
        Log.d(LOGCAT, " 11111 TRACE:showProgress " + s);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    public void showProgressText(String s,int time ){
        Log.d(LOGCAT, " TRACE:showProgress " + s);
        nProgressTimeOut = time;
        sProgressText = s;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doShowProgress();
        } else {
            Log.d(LOGCAT, "1111 TRACE:showProgress " + s);
            handler.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }

    /**
     * Cancels the time-out, directly on the main thread or through HIDE_PROGRESS; an answer parsed
     * on the processing thread takes the handler path, and that is what stops the retry.
     */
    public void hideProgress(){
        Log.d(LOGCAT, " TRACE:hideProgress ");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doHideProgress();
        } else {
            handler.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
        }
    }

    /**
     * Any armed time-out is cancelled first, so only the latest request can fire, and a new Timer
     * is created because a cancelled Timer cannot schedule again. When it fires, the task clears
     * the timer and calls onTimeout on the Timer thread.
     */
    public void doShowProgress(){
        Log.d(LOGCAT, " TRACE:doShowProgress");
        if ( hideProgressTimer != null){
            doHideProgress();
        }
        if ( hideProgressTimer == null){
            hideProgressTimer = new Timer();
        }
        hideProgressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(LOGCAT, " TRACE:hideProgressTimer.schedule==>doHideProgress");
                doHideProgress();
                onTimeout();
            }
        }, nProgressTimeOut);
    }

    /**
     * Cancels and clears under progressLock. The timer's own task calls this too, and Timer.cancel
     * from inside a task lets that task finish.
     */
    protected void doHideProgress(){
        Log.d(LOGCAT, " TRACE:dohideProgress" + hideProgressTimer);
        synchronized (progressLock) {
            if (hideProgressTimer != null) {
                hideProgressTimer.cancel();
                hideProgressTimer = null;
            }
        }
    }

    /**
     * Runs on the Timer thread after the timer has been cleared.
     */
    protected void onTimeout(){
        Log.d(LOGCAT, " :dohideProgress");
        doProcessJobTimeout();
    }

    /**
     * Re-sends the query of the current model-check state; other states have nothing to retry.
     */
    protected void retryAction(){
        switch (eltadorState){
            case Eltador_Check_Hardware_Modal_New_Command:
                sendNewCheckHardwareModelCommand();
                break;
            case Eltador_Check_Hardware_Modal_Old_Command:
                sendOldCheckHardwareModelCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Model-check states count time-outs: with nMaxRetryCount 2, counts 1 and 2 resend the query
     * and count 3 reports failure. Other states go straight to sendDoJobTimeoutToDelegate, which
     * ignores them, so a firmware-info download time-out, for example, only clears the progress.
     */
    public void doProcessJobTimeout(){
        Log.d(LOGCAT, " TRACE:doProcessJobTimeout");
        // retry or report to UI
        switch (eltadorState)
        {
            case Eltador_Check_Hardware_Modal_New_Command:
            case Eltador_Check_Hardware_Modal_Old_Command:
                nGetMapRetry++;
                if (nGetMapRetry > nMaxRetryCount){
                    sendDoJobTimeoutToDelegate();
                } else {
                    retryAction();
                }
                break;
            default:
                sendDoJobTimeoutToDelegate();
                break;
        }
    }

    /**
     * Only the model-check states lead to a result; other states end here.
     */
    public void sendDoJobTimeoutToDelegate(){
        Log.d(LOGCAT, " :sendDoJobTimeoutToDelegate");
        switch (eltadorState) {
            case Eltador_Check_Hardware_Modal_New_Command:
            case Eltador_Check_Hardware_Modal_Old_Command:
                processDeviceNoResponse();
                break;
            default:
                break;
        }
    }

    /**
     * A device that never answers the model query counts as a hardware mismatch: a failed match in
     * a match run, otherwise Init_Fail with Check_Hardware_Match_Fail reported to the listener,
     * which lets doHeartbeatUpdate retry on the next heartbeat.
     */
    public void processDeviceNoResponse(){
        Log.d(LOGCAT, " :processDeviceNoResponse");
        if ( bDoMatch){
            matchDeviceFail();
        } else {
            eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
            eltadorState = Eltador_State.Eltador_Init_Fail;
            updateStateToDelegate();
        }
    }

    /**
     * The listener is not notified; a match run is read through isCheckDeviceFinish and
     * isMatchDeviceSuccess.
     */
    public void  matchDeviceFail(){
        bCheckHardwareModelFinish = true;
        bCheckHardwareModelSuccess = false;
        eltadorState = Eltador_State.Eltador_Init_Fail;
        eltadorFailState = Eltador_Fail_State.Eltador_Check_Hardware_Match_Fail;
    }

    public void  matchDeviceSuccess(){
        bCheckHardwareModelFinish = true;
        bCheckHardwareModelSuccess = true;
        eltadorState = Eltador_State.Eltador_Check_Hardware_Match_Success;
    }

    /**
     * Reports the state, then starts the heartbeat watchdog on Init_Done.
     */
    public void updateStateToDelegate(){
        Log.d(LOGCAT, "updateStateToDelegate");
        if (mListener != null) {
            mListener.deviceStateUpdate(this, eltadorState);
        }
        if ( eltadorState == Eltador_State.Eltador_Init_Done){
            deviceInitFinished();
        }

    }
    public void deviceInitFinished(){
        Log.d(LOGCAT, "deviceInitFinished>>");
        startCheckHeartbeat();
    }

    //------------Timer ---------------

    public void startCheckHeartbeat()
    {
        // The lock and the null check keep a single watchdog timer even when Init_Done is reported
        // more than once; the update flag is cleared so the first tick judges only frames after
        // this call.
        synchronized (startHeartbeatLock) {
            if (heartBeatTimer != null) {
                Log.d(LOGCAT, "已經有心跳startHeartbeat heartBeatTimer != null");
                return;
            }

            bHeartBeatUpdate = false;
            nHeartBeatNoResponseCount = 0;
            if (heartBeatTimer == null) {
                Log.d(LOGCAT, "開始心跳startHeartbeat heartBeatTimer.schedule ");
            }
            // First tick after 3 seconds, then every 3 seconds, so a heartbeat or new-format frame
            // must arrive in each 3-second window.
            long nStartTime = 1000 * 3;
            long nInterval = nStartTime;
            heartBeatTimer = new Timer();
            heartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkActiveTimerAction();
                }
            }, nStartTime, nInterval);
        }
    }

    /**
     * Runs on the Timer thread. A window with no update sets Check_HeartBeat_Break and
     * disconnects, and the disconnect callback then tears down without reconnecting; either way
     * the flag is cleared for the next window.
     */
    public void checkActiveTimerAction()
    {
        if (bHeartBeatUpdate == false) {
            Log.d(LOGCAT, "心跳沒更新 檢查回報大於5秒");
            nHeartBeatNoResponseCount++;
            if (bleDevice != null) {
                eltadorState = Eltador_State.Eltador_Check_HeartBeat_Break;
                Log.d(LOGCAT, "checkActiveTimerAction 心跳斷了 handleDisconnection()");
                ble.disconnect(bleDevice);
            }
        }
        bHeartBeatUpdate = false;
    }
    /**
     * Does nothing when no watchdog is running.
     */
    public void stopCheckHeartbeat() {
        Log.d(LOGCAT, "stopHeartbeat");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }
    public boolean checkIsPeripherialUnreachable()
    {
        if ( bleDevice == null){
            return true;
        }
        return !bleDevice.isConnected();
    }
    /**
     * Returns without writing when the device is unknown or not connected; otherwise the hex
     * string becomes bytes and nWriteByWho marks a write in flight until writeCallback resets it
     * to 0.
     */
    public void sendCommand(String command){
        if ((checkIsPeripherialUnreachable())) {
            return;
        }
        byte[] commandBytes = EltadorUtils.hexStr2Bytes(command);
        SDKLog.c( "sendCommand 下命令= " +command);
        nWriteByWho = 2;
        ble.write(bleDevice, commandBytes, writeCallback);
    }
    /**
     * Used for binary chunks; the mark 1 makes sendPacketThread wait for writeCallback before the
     * next chunk.
     */
    public void sendCommandByData(byte[] commandBytes) {
        if ((checkIsPeripherialUnreachable())) {
            return;
        }
        nWriteByWho = 1;
        ble.write(bleDevice, commandBytes, writeCallback);
    }

    /**
     * Builds the header, a four-digit byte count of the command, the command, and an XOR checksum
     * over everything before it. For Read_Eltador_Model_COMMAND the 4 bytes give
     * "55AA000410000000", and 55^AA^00^04^10^00^00^00 = EB, so "55AA000410000000EB" is written.
     */
    public void sendNewCommand(String normalCmdType){
        byte[] commandBytes = EltadorUtils.hexStr2Bytes(normalCmdType);
        int nDataLength = commandBytes.length;
        String normalCommand = APP_TO_DEVICE_COMMAND + String.format(Locale.US,"%04X", nDataLength) + normalCmdType;
        int nChecksum = getCheckSumByte(EltadorUtils.hexStr2Bytes(normalCommand));
        normalCommand = normalCommand + String.format(Locale.US,"%02X", nChecksum);
        byte[] commandBytesDest = EltadorUtils.hexStr2Bytes(normalCommand);
        SDKLog.c( "sendNewCommand 命令= " +normalCommand);
        nWriteByWho = 3;
        ble.write(bleDevice, commandBytesDest, writeCallback);
    }

    /**
     * XOR of all bytes, masked to 0..255; input shorter than two bytes gives 0.
     */
    public int getCheckSumByte(byte[] bytes) {
        if (bytes.length < 2) {
            return 0;
        }
        int checksum = bytes[0] & 0xFF;
        for (int i = 1; i < bytes.length; i++) {
            checksum ^= (bytes[i] & 0xFF);
        }
        return checksum & 0xff;
    }

    /**
     * Needs a device from a scan; without one only the Ble instance is stored and nothing starts.
     */
    public void startDevice(Ble<BleDevice> ble){
        this.ble = ble;
        if (bleDevice == null) return;
        Log.d(LOGCAT, "new-app startDevice");
        doInitDevice();
    }

    /**
     * The processing thread stops first so nothing is parsed during the disconnect, and
     * bStartDevice is cleared beforehand so the disconnect callback takes its quiet branch instead
     * of reconnecting or notifying.
     */
    public void stopDevice(){
        Log.d(LOGCAT, "stopDevice<<");
        if (bleDevice == null) return;
        bStartDevice = false;
        SDKLog.c("WindowEltadorA45+ stopDevice stopProcessThread");
        stopProcessThread();
        disconnectDevice(ble);

    }

    /**
     * Starts a match run: like doInitDevice but with bDoMatch set, and a missing device or
     * disabled Bluetooth ends the run as a failed match instead of Init_Fail. sLastStatusData is
     * left unchanged.
     */
    public void doMatchInitDevice() {
        Log.d(LOGCAT, "doMatchInitDevice");
        eltadorState = Eltador_State.Eltador_Init;
        bStartWorking = false;
        bDoMatch = true;
        nRetryConnectCount = 0;
        deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;
        if ( ble.isBleEnable()){
            if ( bleDevice != null){
                bStartDevice = true;
                if (bleDevice.isConnected() ){
                    Log.d(LOGCAT, "doMatchInitDevice bleDevice.isConnected()");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    deviceConnected();
                } else {
                    Log.d(LOGCAT, "doMatchInitDevice !bleDevice.isConnected()");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    connectDevice(ble);
                }
            } else{
                Log.d(LOGCAT, "doMatchInitDevice, bleDevice != null");
                matchDeviceFail();
            }
        } else {
            Log.d(LOGCAT, "doMatchInitDevice, !ble.isBleEnable()");
            matchDeviceFail();
        }
    }

    /**
     * Normal start: a connected device goes straight to deviceConnected, otherwise a connection is
     * requested. A missing device records Found_Device_Fail and disabled Bluetooth records
     * Ble_Power_Off, both without a listener call.
     */
    public void doInitDevice(){
        Log.d(LOGCAT, "new-app doInitDevice");
        eltadorState = Eltador_State.Eltador_Init;
        bStartWorking = false;
        nRetryConnectCount = 0;
        bDoMatch = false;
        // Clearing the last status makes the first status packet on this link report clean mode
        // and switch status.
        sLastStatusData = null;
        deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;
        if ( ble.isBleEnable()){
            if ( bleDevice != null){
                bStartDevice = true;
                if (bleDevice.isConnected() ){
                    SDKLog.c( " doInitDevice bleDevice.isConnected()=");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    deviceConnected();
                } else {
                    SDKLog.c( " doInitDevice !bleDevice.isConnected()=connectDevice(ble);");
                    nRetryConnectCount = 0;
                    eltadorState = Eltador_State.Eltador_Waiting_Connect;
                    connectDevice(ble);
                }
            } else{
                eltadorState = Eltador_State.Eltador_Init_Fail;
                eltadorFailState = Eltador_Fail_State.Eltador_Found_Device_Fail;
            }
        } else {
            eltadorState = Eltador_State.Eltador_Init_Fail;
            eltadorFailState = Eltador_Fail_State.Eltador_Ble_Power_Off;
        }
    }

    /**
     * Returns true and posts a full device-info report only after init is done; the listener
     * receives that report later, on the handler thread.
     */
    public boolean getDeviceStatus(){
        Log.d("getDeviceStatus", "getDeviceStatus");
        if ( bleDevice == null){
            return  false;
        }
        if ( eltadorState == Eltador_State.Eltador_Init_Done){
            handler.sendEmptyMessage(ActionKey.SEND_ALL_DEVICE_INFO_UPDATA.ordinal());
            return true;
        } else {
            return false;
        }
    }

    public boolean isDeviceGetStatusFail(){
        if (bleDevice == null){
            return false;
        }
        if ( eltadorState == Eltador_State.Eltador_Init_Fail){
            return true;
        }
        return false;
    }

    /**
     * True for Found_Device_Fail, which doInitDevice records when there is no bleDevice.
     */
    public boolean isDevicePowerOff() {
        if ((eltadorState == Eltador_State.Eltador_Init_Fail)
                && ((eltadorFailState == Eltador_Fail_State.Eltador_Found_Device_Fail))) {
            return true;
        }
        return false;
    }

    /**
     * Requires both a live link and a finished init.
     */
    public boolean isDeviceReady(){
        if (bleDevice == null){
            return false;
        }
        return (isDeviceCanBeControlled() && eltadorState == Eltador_State.Eltador_Init_Done);
    }

    public boolean isDeviceOnline(){
        if ( bleDevice == null){
            return false;
        }
        return bleDevice.isConnected();
    }
    //設備能進入配置&控制和升級
    public boolean isDeviceCanBeControlled(){
        if ( bleDevice == null){
            return false;
        }
        return bleDevice.isConnected();
    }

    /**
     * Compares by reference; only the first device after none triggers doInitDevice. While a
     * device is held, a different device or null is only logged and the held device is kept.
     */
    public void updateDeviceState(BleDevice update){
        if ( bleDevice == update){
            return;
        }
        if ( bleDevice == null){
            if (update != null) {
                Log.d(LOGCAT, "updateDeviceState peripheral== nil && peripheralUpdate!= nil)>>");
                bleDevice = update;
                doInitDevice();
                //重新做一次init
            }
        } else{
            Log.d(LOGCAT, "updateDeviceState peripheral!= nil)>>");
            if (update == null){
                Log.d(LOGCAT, "updateDeviceState peripheralUpdate== nil))>>");
            }
        }
    }

    /**
     * Changing to background or foreground re-arms the power-fault alert, so the next fault is
     * forwarded again.
     */
    public void onWillEnterBackground(){
        synchronized (checkEnterBackroundTimerLock) {
            Log.d(LOGCAT, "TRACE7::onWillEnterBackground");
            deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Background;
            isShowingPowerFaultAlert = false;
            SDKLog.c("A45S onWillEnterBackground eltadorAutoMode=" + eltadorAutoMode);
        }
    }

    public void onWillEnterForeground(){
        synchronized (checkEnterBackroundTimerLock) {
            Log.d(LOGCAT, "TRACE7::onWillEnterForeground");
            deviceMode = Eltador_Device_Mode_State.Eltador_Device_Enter_Foreground;
            isShowingPowerFaultAlert = false;
            SDKLog.c("A45S onWillEnterForeground eltadorAutoMode=" + eltadorAutoMode);
        }
    }

    /**
     * The local auto mode is used only until the device sends status packets; after that
     * parserStatusData sets it.
     */
    public void autoLeftCommand(){
        if ( bSupportStatusUpdate == false){
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Left;
        }
        sendCommand("53020000004514");
    }

    public void autoRightCommand(){
        if ( bSupportStatusUpdate == false){
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Right;
        }
        sendCommand("53030000004515");
    }

    public void autoUpCommand(){
        if ( bSupportStatusUpdate == false){
            eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_Top;
        }
        sendCommand("53010000004517");
    }

    /**
     * Like the other fixed commands around it, this goes through sendCommand and is not sent when
     * the device is not connected.
     */
    public void sprayCommand(){
        sendCommand("530C000000451A");
    }

    public void twoTimesCommand(){
        sendCommand("53050000004513");
    }

    public void waterCommand(){
        sendCommand("530B000000451D");
    }

    /**
     * Clears the auto mode locally even when status packets are supported.
     */
    public void stopCommand(){
        eltadorAutoMode = Eltador_Auto_Mode.Eltador_Auto_None;
        sendCommand("53040000004512");
    }

    public void remoteLeftCommand(){
        sendCommand("5309000000451F");
    }

    public void remoteRightCommand(){
        sendCommand("530A000000451C");
    }

    public void remoteUpCommand(){
        sendCommand("53070000004511");
    }

    public void remoteDownCommand(){
        sendCommand("5308000000451E");
    }

    /**
     * Sent in new format; the device's answer raises the reset_to_default flag in
     * parserNewFormatCommandData.
     */
    public void resetToDefaultCommand(){
        sendNewCommand(Reset_To_default_COMMAND);
    }

    /**
     * Acknowledges the device, re-arms the job alert, and reports job_state to the listener on the
     * calling thread.
     */
    public void cleanJobStateNotifyFinished(){
        responesOKForErrorMessage();
        isShowingJobStateChange = false;
        updateDataPointToDelegate(EltadorDeviceDataPoint.Key_Eltador_KEY_job_state);
    }

    public void responesOKForErrorMessage(){
        sendCommand("53060000004510");
    }

    /**
     * True when a started device has lost its BleDevice or ended in Disconnect, which is when a
     * scan should supply a new device through updateDeviceState.
     */
    public boolean isNeedScanDevice(){
        if ( bStartDevice){
            if ( bleDevice == null ){
                return true;
            }
            if ( eltadorState == Eltador_State.Eltador_Disconnect){
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a single data point on the caller's thread rather than through the handler.
     */
    public void updateDataPointToDelegate( EltadorDeviceDataPoint nDataPoint) {
        Arrays.fill(bEltadorDataUpdate, false);
        bEltadorDataUpdate[nDataPoint.ordinal()] = true;
        if ( mListener != null) {
            mListener.didReceiveData(this, null, 10);
        }
    }

    /**
     * These getters read the flags of the last report, so their answers change with the next
     * report that clears the array.
     */
    public boolean isjobStateUpdate(){
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_job_state.ordinal()];
    }

    public boolean isResetToDefauleUpdate(){
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_reset_to_default.ordinal()];
    }

    public boolean isOTAMcuUpdate(){
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_ota_mcu.ordinal()];
    }

    public boolean isDeviceInfoUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_mode_device_info.ordinal()];
    }

    public boolean isAskDownloadAudioUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_Audio.ordinal()];
    }

    public boolean isAskDownloadFwUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Start_Download_FW.ordinal()];
    }

    /**
     * The command is appended as hex digits after the Set_Audio_Control type before framing.
     */
    public void sendAudioControlCommand(String command) {
        sendNewCommand(Set_Audio_Control_COMMAND + command);
    }

    public boolean isDeviceInManagerMode(){
        if (nWorkMode != 0){
            return true;
        }
        return false;
    }

    public void sendUserCommand(String command){
        sendNewCommand(command);
    }

    /**
     * Reads the version from the model answer or the firmware-version query; a version starting
     * with "B" returns true, and a null version returns false.
     */
    public boolean isDeviceInBootMode(){
        if ( hardwareVersion == null){
            return false;
        }

        if ( hardwareVersion.startsWith("B")){
            return true;
        }

        return false;
    }

    /**
     * Copies the payload, resets the chunk state and starts a sender thread. With nMaxWriteLength
     * 20, a 45-byte payload gives ceil(45/20) = 3 chunks of 20, 20 and 5 bytes.
     */
    public void sendBinaryCommand(byte[] binary){
        binaryData = Arrays.copyOf(binary, binary.length);
        m_done = false;
        nCurrentPacketIndex = 0;
        nTotalBinaryDataLength = binary.length;
        packetIndexMax = (int) Math.ceil( (double)binary.length / (double)nMaxWriteLength );
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendPacketThread();
            }
        }).start();
    }

    /**
     * Polls every millisecond and ends after the last chunk index or when m_done becomes true.
     */
    private void sendPacketThread()
    {
        while ( m_done == false)
        {
            Log.d(LOGCAT, "更新 sendPacketThread packet=" + nCurrentPacketIndex + ", packetIndexMax=" + packetIndexMax);
            if ( nCurrentPacketIndex  >= packetIndexMax )
            {
                break;
            }
            // writeCallback resets nWriteByWho on success and on failure, so each chunk waits for
            // the previous write's result.
            if (nWriteByWho == 0){
                sendCommandByData(getNextPacketData());
                nCurrentPacketIndex++;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(LOGCAT, "FW更新 exit sendPacketThread>>");
    }

    /**
     * Chunk bounds for the current index: index 2 of a 45-byte payload starts at 40 with length 45
     * - 40 = 5.
     */
    private byte[] getNextPacketData(){
        int nLength = nTotalBinaryDataLength - nCurrentPacketIndex * nMaxWriteLength ;
        if (nLength > nMaxWriteLength){
            nLength = nMaxWriteLength;
        }
        return Arrays.copyOfRange( binaryData, nCurrentPacketIndex * nMaxWriteLength, nCurrentPacketIndex * nMaxWriteLength+nLength);
    }

    public boolean isDeviceStateDisconnect(){
        if ( eltadorState == Eltador_State.Eltador_Disconnect){
            return true;
        }
        return false;
    }

    /**
     * The isAsk... getters combine the user_command flag with the last command type, so each is
     * true only for the report of its own command.
     */
    public boolean isAskVoiceObjInfoUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_ASK_VOICE_OBJ_INFO);
    }

    public boolean isAskVoiceFileInfoUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Ask_Start_Upload_Create_Voice);
    }

    public boolean isSendVoiceFileUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Ask_Start_Download_Create_Voice);
    }

    /**
     * Returns false in every case.
     */
    public boolean isVoiceDataUpdate() {
        return false;
    }

    public boolean isVoiceActionUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Change_Voice_State_Success);
    }

    public boolean isAskEnterCreateVoicePageUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Enter_Create_Voice_Page);
    }

    public boolean isAskExitCreateVoicePageUpdate() {
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == INT_Eltador_Exit_Create_Voice_Page);
    }
    public boolean isUserCommandUpdate(int nCommand){
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()] && nReceiveUserCommand == nCommand);
    }

    public boolean isUserCommandUpdate(){
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_user_command.ordinal()]);
    }

    public boolean isFWInfoUpdate(){
        return (bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_FW_Info.ordinal()]);
    }

    public boolean isR3(){
        if ( eltadorModel == EltadorModel.Model_R3){
            return true;
        }
        return false;
    }

    public boolean is2S(){
        if ( eltadorModel == EltadorModel.Model_2S){
            return true;
        }
        return false;
    }

    /**
     * Runs startDownloadFWInfo on a new thread.
     */
    public void downloadFWInfo(boolean bFwTestMode){
        new Thread(new Runnable() {
            @Override
            public void run() {
                startDownloadFWInfo(bFwTestMode);
            }
        }).start();

    }

    /**
     * The URL is the model's info base plus the test or release file name; a 10-second progress
     * time-out is armed, and the result arrives in onPostExecute.
     */
    public void startDownloadFWInfo(boolean bFwTestMode){
        DownloadAppInfoTask downloadTask = new DownloadAppInfoTask();
        String fwInfoUrl = this.sFWInfoURL+(bFwTestMode ? this.sFWInfoFileNameTest : this.sFWInfoFileName);
        showProgress("downloadAppInfo", 10000);
        bServerTimeout = false;
        downloadTask.execute( fwInfoUrl);
    }
    /**
     * True for R3 and 2S, the models for which setModelBaseData sets upgrade locations.
     */
    public boolean isSupportFWUpgrade(){
        if (isR3()) return true;
        if (is2S()) return true;

        return false;
    }

    /**
     * Runs on the handler thread after getDeviceStatus and reports only mode_device_info.
     */
    public void sendAllDeviceStatus() {
        Log.d(LOGCAT, "sendAllDeviceStatus >>");
        if ( mListener != null){
            Arrays.fill(bEltadorDataUpdate, false);
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_mode_device_info.ordinal()] = true;
            mListener.didReceiveData(this, null, 10);
        } else {
            Log.d(LOGCAT, "this.mListener == null");
        }
    }

    /**
     * Raises only the FW_Info flag and posts the report through the handler.
     */
    public void sendFwInfoUpdateStatus(){
        Log.d(LOGCAT, "sendAllDeviceStatus >>");
        if ( mListener != null){
            Arrays.fill(bEltadorDataUpdate, false);
            bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_FW_Info.ordinal()] = true;
            handler.sendEmptyMessage(ActionKey.SEND_UPDATE_TO_DELEGATE.ordinal());
        } else {
            Log.d(LOGCAT, "this.mListener == null");
        }
    }
    /**
     * Plain concatenation of the test base URL and the test file name.
     */
    public String getTestFWUpgradeFile(){
        return this.sFWUpgradeURLTest + this.sFWUpgradeInfoFileNameTest;
    }

    public String getFWUpgradeFile() {
        return this.sFWUpgradeURL + this.sFWUpgradeInfoFileName;
    }

    public void sendQueryAudioControl(){
        sendNewCommand(Get_Audio_Control_COMMAND);
    }

    public boolean isSupportAudio(){
        if ( eltadorModel == EltadorModel.Model_R3){
            return true;
        } else if ( eltadorModel == EltadorModel.Model_2S){
            return true;
        }
        return false;
    }

    public boolean isAudioControlUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_audio_control.ordinal()];
    }
    public boolean isSetAudioControlUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Set_audio_control.ordinal()];
    }

    public boolean isDeviceSwitchStatusUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Device_Switch_Status.ordinal()];
    }
    public boolean isCleanDirectionUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Direction.ordinal()];
    }
    public boolean isCleanModeUpdate() {
        return bEltadorDataUpdate[EltadorDeviceDataPoint.Key_Eltador_KEY_Clean_Mode.ordinal()];
    }

    /**
     * Starts a new real-time log buffer; text not yet taken is discarded.
     */
    public void startQueryRealTimeLog(){
        realTimeString = new StringBuilder();
    }

    /**
     * Takes everything appended since the previous call and starts a new buffer under the same
     * lock, so each piece of text is returned once.
     */
    public String getRealTimeString(){
        String logString = "";
        synchronized (logLock) {
            logString = realTimeString.toString();
            realTimeString = new StringBuilder();
        }
        return logString;
    }
    /**
     * Reports Eltador_Disconnect without changing eltadorState.
     */
    public void showNotFoundDeviceMsg(){
        if ( mListener != null) {
            mListener.deviceStateUpdate(this, Eltador_State.Eltador_Disconnect);
        }
    }

    /**
     * Compares the numeric forms of both versions, so hardwareVersion must be set and in the same
     * format; "V1.10.2" against "V1.9.5" is 11002 against 10905, so the first is newer.
     */
    public boolean isFWVersionNew(String ver){
        int newVer = getFwversionInt(ver);
        int nowVer = getFwversionInt(hardwareVersion);
        Log.d(LOGCAT, "OTA  version " + ver + "now="+hardwareVersion);
        if ( newVer > nowVer){
            return true;
        }
        return false;
    }

    /**
     * Drops the first character, splits on dots and packs three parts as two digits each: "V1.2.3"
     * becomes "010203", that is 10203. Any other number of parts returns 0, and non-numeric parts
     * throw NumberFormatException.
     */
    public int getFwversionInt(String verstr){
        String versionDigits = verstr.substring(1);
        String[] parts = versionDigits.split("[.]");
        if (parts.length == 3) {
            return Integer.parseInt(String.format(Locale.ENGLISH, "%02d%02d%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        }
        return 0;
    }
    /**
     * Downloads the firmware-info text on a background thread and, if it parses, stores three
     * version strings and reports FW_Info.
     */
    private class DownloadAppInfoTask extends AsyncTask<String, Void, Boolean> {
        String sJsonTxt = "";
        int errType = 0;
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground( String... params) {
            try {
                // setFollowRedirects is static, so it turns redirects off for HttpURLConnection
                // objects created afterwards anywhere in the process, not only for this download.
                HttpURLConnection.setFollowRedirects(false);
                URL myFileUrl = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(myFileUrl.openStream()));
                String strLine;
                final StringBuilder stringBuilder = new StringBuilder();
                while ( ( strLine = in.readLine() ) != null )
                {
                    // Rebuilds the text line by line, ending each line with "\n".
                    stringBuilder.append(strLine + "\n");
                }
                in.close();

                sJsonTxt = stringBuilder.toString();
                return true;
            } catch (Exception e) {
                // Any failure, such as a bad URL or a network error, yields false, and no report
                // follows.
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // A result flagged as timed out is dropped without touching the progress.
            if ( bServerTimeout){
                Log.d("8888", "bServerTimeout");
                return;
            }
            hideProgress();
            if ( result){
                try {
                    // All three keys must be present; a missing one throws JSONException, which is
                    // logged and skips the report, while versions read before it stay set.
                    JSONObject json = new JSONObject(sJsonTxt);
                    sFWVersion = json.getString("FW-Version");
                    sTestFWVersion = json.getString("FW-Version-Test");
                    sSuggestFWVersion = json.getString("FW-Version-S");
                    sendFwInfoUpdateStatus();
                } catch(JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                }
            }
        }
    }
}
