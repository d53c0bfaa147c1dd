/*
 * Runs the main screen: a device list backed by WindowEltadorManager, a banner WebView, and a
 * startup check chain driven by main_view_state. onCreate sets the state to
 * Prepare_Download_App_Info, and onResume (when a network is present) calls processMainViewState.
 * That call downloads the app info JSON, compares the app version, may show an upgrade prompt, may
 * download new content, and then reaches finishCheckAppUpdate, which moves to Get_Device_List and
 * refreshes the list. Worker threads, timers and AsyncTasks never touch views directly; they post
 * codes to the main-thread handler. A separate advert path runs DownloadADInfoTask, checkAdStatus
 * and ImageLoadTask, and keeps per-promotion flags in TinyDB.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.arthenica.mobileffmpeg.AsyncFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.opensource.appkit.CommonModule.GosDeploy;
import com.gizwits.opensource.appkit.CommonModule.TipsDialog;
import com.ixtetia.legee7.draw.PublicDef;
import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.publicfile.TinyDB;
import com.ixtetia.legee7.remote.EltadorMainControlActivity;
import com.ixtetia.legee7.remote.SelectEltadorActivity;
import com.ixtetia.legee7.remote.WindowEltadorBaseActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.eltador.remote.SystemSettingActivity;
import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

public class MainActivity extends WindowEltadorBaseActivity {
    /**
     * Request code passed by getNotificationPermission and matched in onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_CODE = 112;
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final String PERMISSION_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String LOGCAT = "8888";
    /**
     * Request code that needCheckPermission passes when it asks for both storage permissions at
     * once.
     */
    private static final int REQUEST_EXTENSTORAGE_RW = 300;

    public static final String BANNER_URL7 = "https://www.vendor.example/banner.php";

    /**
     * Message codes sent to handler as Message.what. handleMessage acts only on the values listed
     * in its switch and ignores any other value, so a new code needs its own case there.
     */
    protected static final int UPDATALIST = 1;
    protected static final int DO_CHECK_NETWORK_STATUS = 33;

    protected final static int SHOWDIALOG = 999;
    protected static final int TOCONTROL = 2;
    protected static final int TOAST = 3;
    protected static final int GETLIST = 0;
    protected static final int SHOW_REMOTE_MODE = 14;
    protected static final int SHOW_ADD = 15;
    protected static final int UPDATE_DOMAIN = 10;
    protected static final int SHOW_CONNECT_NETWORK = 20;
    protected static final int SHOW_OPEN_WIFI = 18;
    protected static final int SHOW_DELETE_ROBOT = 19;
    protected static final int SHOW_HIT_UPGRADE_APP = 21;
    protected static final int SHOW_OPEN_NETWORK_PAGE = 22;
    protected static final int UPDATE_LIST_VIEW = 23;
    protected static final int SHOW_HIT_SUGGEST_UPGRADE_APP = 24;
    protected static final int CHECK_CONTENT_UPDATE = 25;
    protected static final int CONTENT_CHANGE = 26;
    protected static final int ProcessMainViewState = 27;
    protected static final int SHOW_DELETE_LEGEE7_ROBOT = 28;
    protected static final int SHOW_SERVER_TIMEOUT = 29;
    protected static final int SHOW_CREATE_VOICE = 30;
    protected static final int UPDATE_DEVICE_STATE = 31;
    protected static final int SHOW_SERVER_ERROR = 32;
    protected static final int SHOW_NONE_NETWORK = 34;
    protected static final int GOTO_ADD_PAGE = 35;
    /**
     * Filled once by initData from GosDeploy.setProductKeyList().
     */
    private List<String> ProductKeyList;

    GizWifiDevice mDevice;

    protected static final int UNBOUND = 99;
    protected static final int BOUND = 9;
    protected static final int READ_ROBOT_BACKUP = 11;
    protected static final int WRITE_ROBOT_BACKUP = 12;
    protected static final int SHOW_CONNECT_ACTIVITY = 13;

    public static final String WINDOW_UPGRADE_URL = "https://www.vendor.example/app_document/";
    public static final String WINDOW_APP_UPGRADE_FILE_DEVELOP = "app_info.txt";
    public static final String WINDOW_APP_UPGRADE_FILE_DEVELOP_TEST = "app_info_test.txt";

    public static final String UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEE7/";
    public static final String D7APP_UPGRADE_FILE_DEVELOP = "legeed7_app_info.txt";
    public static final String D7APP_UPGRADE_FILE_DEVELOP_TEST = "legeed7_app_infoTest.txt";

    public static final String APP_UPGRADE_FILE_FINAL = "legee688_app_info.txt";
    public static final String APP_UPGRADE_FILE_DEVELOP = "legee7_app_info.txt";
    public static final String APP_UPGRADE_FILE_DEVELOP_TEST = "legee7_app_infoTest.txt";
    public static final String D7APP_UPGRADE_URL = "https://www.vendor.example/legee_document/LEGEED7/";

    /**
     * Read once when the class loads. Chooses between the store-based and the browser-based
     * upgrade dialogs in the handler.
     */
    public static final Boolean bGooglePlay = PublicDef.getInstance().isGooglePlay();
    /**
     * Row 0 of this list is a header, so device rows sit one position after their index in
     * WindowEltadorManager.
     */
    ListView mahcineListLegee7;
    private LEGEE7DeviceAdapter legee7DeviceAdapter;
    ImageView ivAccount;

    EltadorApplication m_app;

    TextView toolbar_title;
    LinearLayout layoutAdd;

    SharePreference sh;
    SharedPreferences spf;


    private SwipeRefreshLayout swipeRefreshLayout;
    Intent intent;
    ArrayList<String> softNameList;
    private String softSSID;
    private WebView webView;

    /**
     * Set by doProcessJobTimeout while app info is downloading. When it is true,
     * DownloadAppInfoTask and DownloadADInfoTask drop their late results, so the timeout path and
     * the normal path do not both advance the state. It is reset to false before each download
     * starts.
     */
    boolean bServerTimeout = false;
    boolean online = true;
    boolean wifiJustOpened = false;
    int threeSeconds = 3;

    /**
     * bStartClick marks an open two-second tap window on the toolbar title, and nClickCount counts
     * the taps after the first one inside it.
     */
    boolean bStartClick = false;
    int nClickCount = 0;

    /**
     * Zero-based index into WindowEltadorManager, which is list position minus 1. The delete
     * button's touch listener sets it before posting SHOW_DELETE_LEGEE7_ROBOT, and the handler
     * reads it.
     */
    int nRobotDeleteIndex = -1;
    /**
     * Drives processMainViewState. onCreate overwrites this initial value with
     * Prepare_Download_App_Info before the first onResume.
     */
    Main_View_State main_view_state = Main_View_State.Main_State_Start_Init;

    /**
     * processMainViewState acts on Prepare_Goto_Language_Setting_Page,
     * Finish_Goto_Language_Setting_Page, Prepare_Download_App_Info, Get_Device_List and four
     * Finish_Goto_* values. Every other value makes a call to it do nothing.
     */
    public enum Main_View_State {
        Main_State_None,
        Main_State_Start_Init,
        Prepare_Goto_Language_Setting_Page,
        Finish_Goto_Language_Setting_Page,
        Goto_Download_App_Info,
        Prepare_Download_App_Info,
        Finish_Download_App_Info,
        Get_Device_List,
        Main_State_Init_Done,
        Finish_Goto_Add_Robot_Page,
        Prepare_Goto_Device_page,
        Finish_Goto_Device_page,
        Finish_Goto_Help_Page,
        Finish_Goto_System_Setting_Page,
        Prepare_Download_AD_Info,
        Prepare_Download_Notice_Info,
    }

    /**
     * Set to true by checkAppVersion and checkSuggestAppVersion once a downloaded version has been
     * compared.
     */
    Boolean bDownloadAppVersion = false;

    /**
     * Static, so other classes can see whether this screen is between onResume and onPause.
     */
    public static boolean isForeground = false;
    /**
     * Static flag for exitBy2Click. It stays true for two seconds after the first press, and a
     * second press inside that window logs out.
     */
    private static Boolean isExit = false;


    private enum handler_key {
        UPDATE_UI, DISCONNECT
    }

    private enum RunState {
        Show_Main_page,
        Show_Agreement,
        Auto_Add_Machine,
        Show_Device_Page,
        Show_Function_Page,
        Show_System_Setting
    }

    /**
     * Set in onCreate.
     */
    boolean bAddRobotAuto = false;

    /**
     * The timer is created once by startTimer and reused. Only one timerTask is scheduled at a
     * time.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Makes sure only one delayed list refresh is pending. doCheckNetworkUpdate sets it, and
     * updateListView clears it.
     */
    boolean bDoCheckNetworkUpdate = false;

    /**
     * Set in onStop when the app has gone to the background. The next onResume or
     * doCheckDeviceNetworkStatus clears it and polls for a network for five seconds, instead of
     * showing the no-network dialog at once.
     */
    boolean bEnterBackground = false;

    /**
     * Scans the running processes for one whose name equals this package and whose importance is
     * IMPORTANCE_FOREGROUND. If the system returns no process list, it reports false.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the control screen for m_app.activeEltadorDevice, which the caller must set first, as
     * the list click listener does. BLEManager is given the device and started, and the OTA and
     * background flags are cleared for the new session. The state is set to
     * Finish_Goto_Device_page before the start, so the next onResume here refreshes the list.
     * CLEAR_TOP|SINGLE_TOP brings back an existing control activity instead of stacking another
     * one.
     */
    public void showEltadorDevicePage(){
        SDKLog.c("appdev:MainActivity::showEltadorDevicePage>>");
        // bDoMatch is cleared before the device is handed to BLEManager.
        m_app.activeEltadorDevice.bDoMatch = false;
        BLEManager.getInstance().setActiveDevice(m_app.activeEltadorDevice);
        BLEManager.getInstance().startActiveDevice();
        m_app.bDoOTA = false;
        m_app.bDoOTASuccess = false;
        m_app.bEnterBackground = false;
        // regetBannerURL reloads the WebView only if the application's banner URL has changed.
        regetBannerURL();
        main_view_state = Main_View_State.Finish_Goto_Device_page;
        intent = new Intent(MainActivity.this, EltadorMainControlActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SDKLog.c("appdev:Main::onCreate >>");

        // When the system recreates the activity from saved state, doRestart is called and the
        // rest of setup, including super.onCreate, is skipped.
        if(savedInstanceState!=null){
            doRestart(this);
            return;
        }


        super.onCreate(savedInstanceState);

        // Notification channels exist only from API 26. This channel uses low importance, so its
        // notifications make no sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            String channelId = "LEGEE_channel";
            String channelName = "LEGEEW_notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        sh = SharePreference.getInstance(this);
        spf = getSharedPreferences("set", Activity.MODE_PRIVATE);
        setContentView(R.layout.activity_main_page);
        
        m_app = (EltadorApplication) getApplication();
        // The order matters: initView finds the views that initEvent attaches listeners to and
        // that initLanguage fills with text. initData only reads the intent and product keys.
        initMenu();
        initView();
        initEvent();
        initData();
        initLanguage();

        // With this state, the first onResume that finds a network starts the app info download.
        main_view_state = Main_View_State.Prepare_Download_App_Info;
        bAddRobotAuto = true;
        // Replaces the BANNER_URL7 default with the URL held by the application.
        // shouldOverrideUrlLoading and regetBannerURL compare against this URL.
        URL = m_app.getBannerURL();

        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // The node size is one twelfth of the screen width. For example, a 1080 px wide screen
        // gives 90.
        PublicDef.getInstance().setD8NodeSize(screenWidth/12);

        // Loads the stored devices into the manager before the adapter is first asked for its
        // count.
        WindowEltadorManager.getInstance().loadDevice();
        SDKLog.c("appdev:MainActivity::onCreate<<");
        m_app.registerPendingIntent(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so the request is made only
        // there and only when it has not been granted.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                getNotificationPermission();
            }
        }

    }


    /**
     * Looks up each label by key through m_app.getString. It runs again from onResume after a
     * language change and from contentChange after new content is parsed.
     */
    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A200C01"));
        cb_stop_show_ad.setText(m_app.getString("A101A07"));
        tv_add.setText(m_app.getString("C000A01"));
    }

    private void initMenu() {
    }


    /**
     * Reads the optional "softSSID" extra only at creation. Later intents stored by onNewIntent
     * are not read here.
     */
    private void initData() {
        softNameList = new ArrayList<>();
        String ssid_serv = getIntent().getStringExtra("softSSID");
        // A null or empty extra leaves softSSID unset.
        if (ssid_serv != null && !ssid_serv.equals("")) {
            softSSID = getIntent().getStringExtra("softSSID");
            // This keeps the last 4 characters of the SSID, for example "ELTADOR_A1B2" becomes
            // "A1B2". The substring throws if the extra is non-empty but shorter than 4
            // characters.
            softSSID = softSSID.substring(softSSID.length() - 4, softSSID.length());
        }
        ProductKeyList = GosDeploy.setProductKeyList();
    }

    /**
     * The adapter is attached here, so the first list draw already uses LEGEE7DeviceAdapter.
     * tv_add is looked up by the deviceName id, the same id that HolderHeader reads inside header
     * rows.
     */
    private void initView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        mahcineListLegee7 = (ListView) findViewById(R.id.list_view_legee7);
        legee7DeviceAdapter = new LEGEE7DeviceAdapter(this);
        mahcineListLegee7.setAdapter(legee7DeviceAdapter);
        ivAccount = (ImageView) findViewById(R.id.ivAccount);
        webView = (WebView) findViewById(R.id.webView1);

        iv_close_ad = (ImageView) findViewById(R.id.iv_close_ad);
        iv_ad = (ImageView) findViewById(R.id.iv_ad);
        cb_stop_show_ad = (CheckBox) findViewById(R.id.cb_stop_show_ad);
        layout_ad = (RelativeLayout) findViewById(R.id.layout_ad);
        tv_add=(TextView)findViewById(R.id.deviceName);

        layoutAdd = findViewById(R.id.layoutAdd);
    }

    TextView tv_add;

    /**
     * Dialogs in this class follow one pattern. A dialog is built around a placeholder EditText,
     * shown, and then its window content is replaced with a custom layout. Its width is set to
     * MATCH_PARENT and its background made transparent, so the layout draws its own frame. This
     * dialog tells the user about the mobile network.
     */
    public void showCloseMobile(){
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_msg);

        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);

        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A606A04"));

        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                // The mobile data settings page opens after the dialog is dismissed.
                gotoNetworkPage();
            }
        });
    }

    /**
     * Message only. The button just closes the dialog.
     */
    public void showOpenWifi(){
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_msg);

        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);

        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A205A01"));

        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);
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
     * Moves to the add page through the handler, because showAddMachine is called from a worker
     * thread by the add button. The state is set first, so returning here refreshes the list.
     */
    public void directGotoAddPage(){
        main_view_state = Main_View_State.Finish_Goto_Add_Robot_Page;
        handler.sendEmptyMessage(GOTO_ADD_PAGE);
    }

    public void doAddPage(){
        Intent intent = new Intent(MainActivity.this, SelectEltadorActivity.class);
        startActivity(intent);
    }

    /**
     * Only DATA_CONNECTED counts. Connecting, suspended and disconnected states all return false.
     */
    public boolean isMobileData() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int dataState = telephonyManager.getDataState();
        switch (dataState) {
            case TelephonyManager.DATA_CONNECTED:
                return true;
        }
        return false;
    }

    /**
     * Opens the system data roaming settings screen.
     */
    public void gotoNetworkPage() {
        Intent intentMobile = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        startActivity(intentMobile);
    }

    /**
     * Both buttons only close the dialog. Nothing else changes.
     */
    protected void showExitServerError() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A606A03"));
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        initOkCancel(windowR);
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
            }
        });
    }

    /**
     * Wires the add button, the account icon, list rows, the hidden title tap gesture and the
     * banner WebView.
     */
    private void initEvent() {
        layoutAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of lastClickTime are ignored. The progress dialog is shown
                // on the main thread before the worker thread posts GOTO_ADD_PAGE through
                // directGotoAddPage.
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    Log.d("8888", " addMachineImage");
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showAddMachine();
                        }
                    }).start();
                } else {
                    Log.d("8888", "click twices!!!");
                }
            }
        });

        ivAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long eventTime = System.currentTimeMillis();
                // Debounce: a tap counts only if more than one second has passed since the last
                // accepted click, and that time is then stored.
                if (eventTime - lastClickTime > 1000L) {
                    lastClickTime = eventTime;
                    Intent intent = new Intent(MainActivity.this, SystemSettingActivity.class);
                    MainActivity.this.startActivity(intent);
                    Log.d("8888", "perform click!!!");
                } else {
                    Log.d("8888", "click twices!!!");
                }
            }
        });

        mahcineListLegee7.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long eventTime = System.currentTimeMillis();
                long l = lastClickTime;
                if (eventTime - lastClickTime > 1000L) {
                    lastClickTime = eventTime;
                    // Position 0 is the header row, so the device index is position minus 1. For
                    // example, tapping position 3 selects device 2, and tapping the header does
                    // nothing.
                    if (position > 0) {
                        WindowEltador selectDevice = WindowEltadorManager.getInstance().getDevice(position - 1);
                        m_app.setActiveEltadorDevice(selectDevice);
                        showEltadorDevicePage();
                    }
                    Log.d("8888", "perform click!!!");
                } else {
                    Log.d("8888", "click twices!!!");
                }
            }
        });

        toolbar_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap opens a two-second window and resets the count, and each later tap
                // in the window adds one. When the timer fires on its own thread, it posts
                // SHOW_REMOTE_MODE through the handler if the count is above 3. That means at
                // least five taps in total, for example the first tap plus four more.
                if (!bStartClick) {
                    bStartClick = true;
                    nClickCount = 0;
                    final Timer mtimer = new Timer();
                    mtimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mtimer.cancel();
                            bStartClick = false;
                            if (nClickCount > 3) {
                                handler.sendEmptyMessage(SHOW_REMOTE_MODE);
                            }
                            nClickCount = 0;
                        }
                    }, 2000);
                } else {
                    nClickCount++;
                }
            }
        });

        // JavaScript is needed for the zoom script in onPageFinished. The cache is disabled and
        // cleared, so each load fetches the banner again.
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        // This client replaces the plain WebViewClient set a few lines above.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("8888", " shouldOverrideUrlLoading:  " + url);
                SDKLog.c(" shouldOverrideUrlLoading:  " + url);
                SDKLog.c(" shouldOverrideUrlLoading:  " + URL);
                // This page is swallowed, neither loaded nor opened elsewhere.
                if (url.contains("https://www.vendor.example/cgi-sys/suspendedpage.cgi")) {
                    return true;
                }
                // The comparison ignores case. Any URL other than the current banner URL is stored
                // in sADURL and opened in WebViewActivity. The banner URL itself is loaded in
                // place with the progress dialog shown.
                if (url.compareToIgnoreCase(URL) != 0) {
                    sADURL = url;
                    gotoBannerpage();
                    return true;
                } else {
                    view.loadUrl(url);
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                Log.d("8888", " onPageFinished:  " + url);
                System.out.println("on finish");
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // The width is converted from pixels to density-independent pixels, and the page
                // is zoomed to fit it. For example, 1080 px at density 3.0 gives 360, so the
                // script sets zoom to 360 divided by the page's scrollWidth.
                metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On a load error the progress dialog is dismissed, so it does not stay open.
                Log.d("8888", " onPageFinished:  " + error.toString());
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

            }
        });
    }

    /**
     * From API 23 it always requests both storage permissions and returns true, without first
     * checking whether they are granted.
     */
    private boolean needCheckPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{PERMISSION_WRITE_STORAGE, PERMISSION_READ_STORAGE}, REQUEST_EXTENSTORAGE_RW);
            return true;
        }
        return false;
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true there.
     */
    private boolean hasWritePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, PERMISSION_WRITE_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasReadPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, PERMISSION_READ_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the index in m_app.nDeleteSelect, because doDeleteLegee7Device reads it from there
     * after the user confirms. The device name is formatted into the localized message with
     * Locale.ENGLISH. The index must be valid in WindowEltadorManager, because device.name is read
     * at once.
     */
    public void deleteLegee7Device(int nDeleteSelect){
        m_app.nDeleteSelect = nDeleteSelect;
        WindowEltador device = WindowEltadorManager.getInstance().getDevice(nDeleteSelect);
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);

        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText(m_app.getString("A202A01"));
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(String.format(Locale.ENGLISH, m_app.getString("C000A04"), device.name));
        initOkCancel(windowR);
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Cancelling still redraws the list, which restores the delete icon image changed
                // by the touch listener.
                legee7DeviceAdapter.notifyDataSetChanged();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // The device is removed before the adapter is notified, so the redraw uses the
                // smaller count.
                doDeleteLegee7Device();
                legee7DeviceAdapter.notifyDataSetChanged();
                updateButtonStatus();
            }
        });
    }

    /**
     * Deletes whichever device m_app.nDeleteSelect points to when the method is called.
     */
    public void doDeleteLegee7Device() {
        WindowEltador device = WindowEltadorManager.getInstance().getDevice(m_app.nDeleteSelect);
        WindowEltadorManager.getInstance().deleteDevice(device);
        legee7DeviceAdapter.notifyDataSetChanged();
    }

    public void deleteDevice(int nDeleteSelect) {

    }

    /**
     * Redraws the list and reloads the banner if its URL has changed in the application.
     */
    public void updateDeviceListView(){
        legee7DeviceAdapter.notifyDataSetChanged();
        regetBannerURL();
    }


    public void getDeviceFromSql() {

    }

    /**
     * Replaces the default back behaviour with an exit prompt. Confirming sends the task to the
     * back and then ends the whole process, so nothing after killProcess is expected to run.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);

        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText("");
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A204A01"));
        initOkCancel(windowR);
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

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
                MainActivity.this.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }

    /**
     * isBackground is checked after super.onStop. The flag is set both here and on the
     * application, so network checks on return can allow time for the connection to come back.
     */
    @Override
    protected void onStop() {
        Log.d("MainActivity", " .onStop: ********************************************");
        super.onStop();
        if (isBackground(this)) {
            SDKLog.c(" onStop isBackground=" + isBackground(this));
            bEnterBackground = true;
            m_app.bEnterBackground = true;
        }
    }

    /**
     * Reloads labels if the language changed elsewhere, then branches on network state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        SDKLog.c("appdev:MainActivity::onResume>>");
        adjustFontScale(getResources().getConfiguration());
        if (m_app.bLanguageChange) {
            initLanguage();
            m_app.bLanguageChange = false;
        }

        SDKLog.c("Main::checkNetwork>>");
        // Without a network, a return from the background polls for five seconds instead.
        // Otherwise the banner is blanked, and either the state resets to Main_State_Start_Init
        // (when m_app.bNoneNetworkBack is set) or the no-network dialog appears. With a network,
        // the banner reloads and the state machine advances.
        if (!checkNetwork(this)) {
            if (bEnterBackground) {
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
                return;
            }
            // Loading an empty HTML document clears whatever banner was shown.
            webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
            if (m_app.bNoneNetworkBack) {
                main_view_state = Main_View_State.Main_State_Start_Init;
                m_app.bNoneNetworkBack = false;
            } else {
                showConnectNetwork();
            }
        }else {
            webView.loadUrl(URL);
            processMainViewState();
        }
        SDKLog.c("appdev:MainActivity::onResume<<");
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    void gotoLanguageSettingPage() {
        main_view_state = Main_View_State.Finish_Goto_Language_Setting_Page;
    }

    void getDeviceList() {
        handler.sendEmptyMessage(GETLIST);
    }

    /**
     * One step of the startup state machine. Prepare_Download_App_Info starts checkUpgradeApp and
     * leaves the state unchanged, which doProcessJobTimeout relies on. The download chain ends in
     * finishCheckAppUpdate, which sets Get_Device_List and calls back in; that call posts GETLIST
     * and moves to Main_State_Init_Done. Main_State_Init_Done has no case, so later onResume calls
     * do nothing until another page sets a Finish_Goto_* value.
     */
    public void processMainViewState() {
        Log.d("8888", " main_view_state=" + main_view_state);
        switch (main_view_state) {
            case Prepare_Goto_Language_Setting_Page:
                gotoLanguageSettingPage();
                break;
            case Finish_Goto_Language_Setting_Page:
                checkUpgradeApp();
                break;
            case Prepare_Download_App_Info:
                checkUpgradeApp();
                break;
            case Get_Device_List:
                getDeviceList();
                main_view_state = Main_View_State.Main_State_Init_Done;
                break;
            case Finish_Goto_System_Setting_Page:
            case Finish_Goto_Help_Page:
            case Finish_Goto_Add_Robot_Page:
            case Finish_Goto_Device_page:
                getDeviceList();
                if (m_app.activeEltadorDevice != null) {
                    WindowEltador device = m_app.activeEltadorDevice;
                }
                main_view_state = Main_View_State.Main_State_Init_Done;
                break;
        }
    }

    /**
     * Unsubscribes and detaches the listener from mDevice if one was set, so the device no longer
     * reports to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(null);
        if (mDevice != null) {
            mDevice.setSubscribe(false);
            mDevice.setListener(null);
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Worker threads, Timer tasks and AsyncTasks post codes here so that UI work runs on
     * the main thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        private TextView dialog_name;
        private AlertDialog myDialog;


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATALIST:
                    hideProgress();
                    UpdateUI();
                    break;
                case ProcessMainViewState:
                    processMainViewState();
                    break;
                case TOAST:
                    // TOAST messages must carry a non-null obj, because its toString() becomes the
                    // text.
                    Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case GETLIST:
                    Log.d("8888", " GETLIST");
                    legee7DeviceAdapter.notifyDataSetChanged();
                    break;
                case SHOW_REMOTE_MODE:
                    showRemoteBind();
                    break;
                case SHOW_ADD:
                    showAddMachine();
                    break;
                case SHOW_CONNECT_NETWORK:
                    showConnectNetwork();
                    break;
                case SHOW_OPEN_WIFI:
                    // Records that the Wi-Fi prompt was shown just before showing it.
                    wifiJustOpened = true;
                    showOpenWifi();
                    break;
                case SHOW_OPEN_NETWORK_PAGE:
                    showCloseMobile();
                    break;
                case UPDATE_LIST_VIEW:
                    updateListView();
                    break;

                case SHOW_DELETE_ROBOT:
                    deleteDevice(nRobotDeleteIndex);
                    break;

                case SHOW_HIT_UPGRADE_APP:
                    if (bGooglePlay) {
                        showHitUpgradeApp();
                    } else {
                        showHitUpgradeOtherApp();
                    }
                    break;

                case SHOW_HIT_SUGGEST_UPGRADE_APP:
                    if (bGooglePlay) {
                        showHitSuggestUpgradeApp();
                    } else {
                        showHitSuggestUpgradeAppNoGoogleplay();
                    }
                    break;
                case CHECK_CONTENT_UPDATE:
                    checkContentUpdate();
                    break;
                case CONTENT_CHANGE:
                    contentChange();
                    break;

                case SHOW_DELETE_LEGEE7_ROBOT:
                    deleteLegee7Device(nRobotDeleteIndex);
                    break;

                case SHOW_SERVER_TIMEOUT:
                    finishCheckAppUpdate();
                    break;

                case DO_CHECK_NETWORK_STATUS:
                    // The progress dialog shown by checkConnectFromBackgroundThread is closed
                    // before the network result is acted on.
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    doCheckDeviceNetworkStatus();
                    break;

                case SHOW_NONE_NETWORK:
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    showConnectNetwork();
                    break;
                case GOTO_ADD_PAGE:
                    doAddPage();
                    break;
            }
        }

    };

    /**
     * Used for UPDATALIST. It hides the progress indicator, refreshes the list and banner, closes
     * any progress dialog, and then calls the updateButtonStatus hook.
     */
    private void UpdateUI() {
        Log.d("8888", " UpdateUI");
        updateDeviceListView();
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        updateButtonStatus();
    }

    /**
     * Empty hook, called after list changes so a subclass can update buttons.
     */
    protected void updateButtonStatus(){}


    /**
     * Loop guard for checkConnectFromBackgroundThread. It is cleared at the start of each poll,
     * and the loop also ends by break on success or timeout.
     */
    boolean m_done = false;

    /**
     * Polls checkNetwork every 500 ms on a worker thread, and posts DO_CHECK_NETWORK_STATUS on
     * success or SHOW_NONE_NETWORK on timeout. nCount grows before it is compared. With 5000,
     * failed checks 1 to 9 leave nCount between 500 and 4500 and sleep, and the tenth failure
     * reaches 5000 and gives up. That is ten checks over about 4.5 seconds.
     */
    protected void checkConnectFromBackgroundThread(final int nMillSec) {
        SDKLog.c(" checkConnectFromBackgroundThread progressDialog.show");
        progressDialog.show();
        m_done = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int nCount = 0;
                while (m_done == false) {
                    SDKLog.c(" checkConnectFromBackgroundThread()=>>");
                    if (checkNetwork(MainActivity.this)) {
                        SDKLog.c(" checkConnectFromBackgroundThread checkNetwork=>>");
                        handler.sendEmptyMessage(DO_CHECK_NETWORK_STATUS);
                        break;
                    }else{
                        nCount += 500;
                        if (nCount < nMillSec) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SDKLog.c(" checkConnectThread nCount>=nMillSec()=>>");
                            handler.sendEmptyMessage(SHOW_NONE_NETWORK);
                            break;
                        }
                    }
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Same branch as in onResume, run after polling has found a network. bEnterBackground is
     * already false by then, so polling is not started again.
     */
    public void doCheckDeviceNetworkStatus(){
        SDKLog.c(" doCheckDeviceNetworkStatus");
        if (!checkNetwork(this)) {
            if (bEnterBackground) {
                bEnterBackground = false;
                checkConnectFromBackgroundThread(5000);
                return;
            }
            webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
            if (m_app.bNoneNetworkBack) {
                main_view_state = Main_View_State.Main_State_Start_Init;
                m_app.bNoneNetworkBack = false;
            } else {
                showConnectNetwork();
            }
        }else {
            webView.loadUrl(URL);
            processMainViewState();
        }
    }

    /**
     * The first call shows a toast and arms a two-second window, and a second call inside it logs
     * out. The "back" text is chosen when either stored credential is empty and the ThredLogin
     * extra is false; otherwise the "logout" text is shown.
     */
    public void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(MainActivity.this,
                    (TextUtils.isEmpty(spf.getString("UserName", "")) || TextUtils.isEmpty(spf.getString("PassWord", ""))) && getIntent().getBooleanExtra("ThredLogin", false) == false ?
                            (String) getText(R.string.doubleclick_back) : (String) getText(R.string.doubleclick_logout), Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            logoutToClean();
        }
    }

    /**
     * Each key is written and committed in its own edit. The in-memory uid and token are cleared
     * too, so isLogin returns false at once.
     */
    void logoutToClean() {
        spf.edit().putString("UserName", "").commit();
        spf.edit().putString("PassWord", "").commit();
        spf.edit().putString("Uid", "").commit();
        spf.edit().putString("Token", "").commit();
        m_app.uid = "";
        m_app.token = "";
    }

    /**
     * Each result code has one action: 666 finishes this screen, 98765 shows the
     * device-disconnected tip, and 9999 logs out. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 666) {
            finish();
        } else if (resultCode == 98765) {
            TipsDialog tipsDialog = new TipsDialog(this, getResources()
                    .getString(R.string.devicedisconnected));
            tipsDialog.show();
        } else if (resultCode == 9999) {
            logoutToClean();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, for code that reads extras later.
        setIntent(intent);
    }


    public void showRemoteBind() {
        // Only sets a flag on the application. The hidden title gesture leads here.
        m_app.bForTestApi = true;
    }

    /**
     * Its OK button posts UPDATE_LIST_VIEW, so the list is redrawn after the user closes the
     * message.
     */
    public void showConnectNetwork() {
        SDKLog.c(" 網路連線不穩定，請稍候再試。showConnectNetwork");
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A206A01"));
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);
        initOk(windowR);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
                handler.sendEmptyMessage(UPDATE_LIST_VIEW);
            }
        });
    }

    @Override
    public void phoneOnline() {
        // bPhoneOnline ignores repeated online callbacks. Going online reloads the banner and
        // restarts the chain from the app info download.
        if (bPhoneOnline) return;
        bPhoneOnline = true;
        webView.loadUrl(URL);
        main_view_state = Main_View_State.Prepare_Download_App_Info;
        processMainViewState();
    }

    @Override
    public void phoneOffline() {
        // Only an online-to-offline change is handled. The banner is blanked, and the no-network
        // dialog is posted only if checkNetwork agrees there is no connection.
        if (!bPhoneOnline) return;
        bPhoneOnline = false;
        webView.loadData("<HTML><BODY><H3></H3></BODY></HTML>", "text/html", "utf-8");
        if (!checkNetwork(this)) {
            SDKLog.c("SHOW_CONNECT_NETWORK1 phoneOffline>>");
            handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
        }
    }

    @Override
    public void doProcessJobTimeout() {
        // Acts only while the app info download is pending. Setting bServerTimeout makes
        // DownloadAppInfoTask drop its late result, and SHOW_SERVER_TIMEOUT goes straight to
        // finishCheckAppUpdate, skipping the version checks.
        if (main_view_state == Main_View_State.Prepare_Download_App_Info) {
            bServerTimeout = true;
            handler.sendEmptyMessage(SHOW_SERVER_TIMEOUT);
        }
    }

    public Boolean isLogin() {
        // Both uid and token must be non-empty. logoutToClean empties both.
        return !m_app.uid.isEmpty() && !m_app.token.isEmpty();
    }

    public void reloadHtml() {
        progressDialog.show();
        webView.loadUrl(URL);
    }

    @Override
    public void cancelLoadHtml() {
    }

    public void sessionInvalid() {

    }



    public Handler getMyHandler() {
        return handler;
    }



    /**
     * Caches child views of a device row after the first lookup. nIndex holds the manager index
     * that the delete button reads back through its tag.
     */
    class Holder {
        View view;
        int nIndex;
        TextView textView;
        ImageView deleteDeviceView;
        ImageView voiceView;
        ImageView imageView;

        public Holder(View view) {
            this.view = view;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = view.findViewById(R.id.device_name);
            }
            return textView;
        }

        public ImageView getDeviceStatusView() {
            if (imageView == null) {
                imageView = view.findViewById(R.id.device_status);
            }
            return imageView;
        }

        public ImageView getDeleteView() {
            if (deleteDeviceView == null) {
                deleteDeviceView = view.findViewById(R.id.delete_device);
            }
            return deleteDeviceView;
        }

    }

    /**
     * Caches the text view of the header row.
     */
    class HolderHeader {
        View view;
        TextView textView;

        public HolderHeader(View view) {
            this.view = view;
        }

        public TextView getTextView() {
            if (textView == null) {
                textView = view.findViewById(R.id.deviceName);
            }
            return textView;
        }

    }

    /**
     * Row 0 is a header and rows 1 to N are devices. The context passed in must be a MainActivity,
     * because it is cast.
     */
    public class LEGEE7DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private MainActivity mContext;

        public LEGEE7DeviceAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mContext = (MainActivity) context;
        }

        @Override
        public int getCount() {
            // The header is added only when there are devices. For example, 3 devices give 4 rows
            // and 0 devices give an empty list with no header.
            int count = 0;
            int model_size = WindowEltadorManager.getInstance().getWindowEltadorDeviceCount();
            if (model_size > 0) {
                count = model_size+1;
            } else {
                return count;
            }
            return count;
    
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return null;
            }
            // Position minus 1 maps the row to the manager index, and the header returns null.
            return WindowEltadorManager.getInstance().getWindowEltadorDevice(position-1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Click handling uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return getHeaderView(position, convertView, parent);
            }
            // convertView is ignored and a new row is inflated on every bind, so the holder and
            // the touch listener are rebuilt each time.
            convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.eltador_device_list_draw, null);
            Holder holder = new Holder(convertView);
            convertView.setTag(holder);
            final int nIndex = position-1;
            holder.deleteDeviceView = holder.getDeleteView();
            holder.nIndex = nIndex;
            holder.deleteDeviceView.setVisibility(View.VISIBLE);
            holder.deleteDeviceView.setImageResource(R.drawable.btn_delete);
            holder.deleteDeviceView.setTag(holder);
            // The listener swaps to the pressed icon on touch down. On touch up it restores the
            // icon, reads the row index from the holder in the tag, and posts
            // SHOW_DELETE_LEGEE7_ROBOT from a short-lived thread, so the dialog opens on the main
            // thread. Returning true consumes every event, so this button never produces a click
            // and the row's item click does not fire from it.
            holder.deleteDeviceView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            ImageView view = (ImageView) v;
                            view.setImageResource(R.drawable.remove_device_icon_p);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            ImageView view2 = (ImageView) v;
                            view2.setImageResource(R.drawable.remove_device_icon_n);
                            Holder holder=(Holder)(v.getTag());
                             nRobotDeleteIndex = holder.nIndex;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(SHOW_DELETE_LEGEE7_ROBOT);
                                }
                            }).start();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });

            WindowEltador device = WindowEltadorManager.getInstance().getWindowEltadorDevice(nIndex);
            holder.getTextView().setText(device.name);
            // The icon is chosen by model enum. Models not listed get the generic circle icon.
            switch(device.eltadorModel){
                case Model_2S:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_2s_text);
                    break;
                case Model_288:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_288_text);
                    break;
                case Model_298:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_298_text);
                    break;
                case Model_198:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_198_text);
                    break;
                case Model_388:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_388_text);
                    break;
                case Model_368:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_368_text);
                    break;
                case Model_R3:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_eltador_r3_text);
                    break;
                default:
                    holder.getDeviceStatusView().setImageResource(R.drawable.icon_robot_circle);
                    break;
            }
            return convertView;
        }

        /**
         * The header reuses convertView when one is passed. Its text is always set empty.
         */
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HolderHeader holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.device_header, null);
                holder = new HolderHeader(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HolderHeader) convertView.getTag();
            }
            String groupName = "";
            holder.getTextView().setText(groupName);
            return convertView;
        }

    }

    /**
     * Called from a worker thread by the add button. directGotoAddPage moves the work to the
     * handler.
     */
    public void showAddMachine() {
        directGotoAddPage();
    }

    /**
     * Required-upgrade prompt for builds where bGooglePlay is false. Declining quits the app.
     * Accepting records the prompt and opens the localized download link in a browser through
     * openMiApponStore.
     */
    public void showHitUpgradeOtherApp() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText("");
        initOkCancel(windowR);
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A206A02"));

        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                quitApp();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount();
                openMiApponStore();
            }
        });
    }

    /**
     * Optional-upgrade prompt for builds where bGooglePlay is false. Both buttons record the
     * suggested version, so m_app.isNeedHitUpgradeApp can stop asking. Declining continues to the
     * content check.
     */
    public void showHitSuggestUpgradeAppNoGoogleplay() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText("");
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A206A03"));
        initOkCancel(windowR);
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
                handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
                openMiApponStore();
            }
        });
    }

    /**
     * Same as the prompt above, except that accepting opens the app store page through
     * openApponStore.
     */
    public void showHitSuggestUpgradeApp() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText("");
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A206A02"));
        initOkCancel(windowR);
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
                handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount(m_app.sAppSuggestVersion);
                openApponStore();
            }
        });
    }

    /**
     * Required-upgrade prompt for store builds. Declining quits the app, and accepting opens the
     * store page.
     */
    public void showHitUpgradeApp() {
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(new EditText(MainActivity.this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window windowR = dialog.getWindow();
        windowR.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams layoutParams = windowR.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowR.setAttributes(layoutParams);
        windowR.setBackgroundDrawableResource(android.R.color.transparent);
        TextView title = (TextView) windowR.findViewById(R.id.tvTitle);
        title.setText("");
        initOkCancel(windowR);
        TextView message = (TextView) windowR.findViewById(R.id.err_message);
        message.setText(m_app.getString("A206A02"));
        LinearLayout llNo = (LinearLayout) windowR.findViewById(R.id.llNo);
        LinearLayout llSure = (LinearLayout) windowR.findViewById(R.id.llSure);

        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                quitApp();
            }
        });

        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                m_app.addHitUpgradeAppCount();
                openApponStore();
            }
        });
    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException is caught
     * and the web store page opens instead.
     */
    public void openApponStore() {
        try {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ixtetia.legee7")));
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.ixtetia.legee7")));
        }
    }

    /**
     * Sends the task to the back, then ends the process outright, so no later lifecycle callbacks
     * are expected.
     */
    public void quitApp() {
        MainActivity.this.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Calls within two seconds of a pending refresh are dropped. The timer's own thread posts
     * UPDATE_LIST_VIEW, and updateListView re-arms the guard.
     */
    void doCheckNetworkUpdate() {
        if (bDoCheckNetworkUpdate) return;
        bDoCheckNetworkUpdate = true;
        final Timer mtimer = new Timer();
        mtimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mtimer.cancel();
                handler.sendEmptyMessage(UPDATE_LIST_VIEW);
            }
        }, 2000);
    }

    void updateListView() {
        bDoCheckNetworkUpdate = false;
        updateDeviceListView();
    }

    /**
     * Reuses the existing Timer and cancels any earlier task, so only one periodic task runs. The
     * first UPDATE_DEVICE_STATE is posted after 10 seconds, then every 20 seconds.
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
                handler.sendEmptyMessage(UPDATE_DEVICE_STATE);
            }
        };
        timer.schedule(timerTask, 10000, 20000);
    }

    /**
     * Cancelling the Timer ends its thread, so startTimer has to create a new one afterwards.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }


    /**
     * Sends the intent through a chooser. A toast is shown if no app can handle it.
     */
    public void mailTest()
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        String to[] = {"recipient@example.com"};
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
        i.putExtra(Intent.EXTRA_TEXT, "body of email");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reads the whole response line by line and joins the lines with "\n". Any exception, such as
     * a network error or a bad URL, yields false. setFollowRedirects is static, so it turns off
     * redirect following for every HttpURLConnection created later in the process, not only this
     * one.
     */
    private class DownloadAppInfoTask extends AsyncTask<String, Void, Boolean> {

        int errType = 0;
        String sJsonTxt = "";

        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(sUrl[0]);
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                String strTemp = "";
                StringBuilder sb = new StringBuilder();
                while (null != (strTemp = br.readLine())) {
                    sb.append(strTemp + "\n");
                }
                br.close();

                sJsonTxt = sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After a timeout the result is ignored, since doProcessJobTimeout has already moved
            // the state on.
            if (bServerTimeout) {
                Log.d("8888", "bServerTimeout");
                return;
            }
            hideProgress();
            if (result == true) {
                try {
                    JSONObject json = new JSONObject(sJsonTxt);
                    // All three keys are required. A missing key throws JSONException, which skips
                    // the version checks and goes straight to finishCheckAppUpdate.
                    m_app.sAppVersion = json.getString("Android-Version");
                    m_app.sAppSuggestVersion = json.getString("Android-Version-S");
                    m_app.sWebContentVersion = json.getString("New-WebContentVersion");
                    checkAppVersion();
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    finishCheckAppUpdate();
                }
            } else {
                finishCheckAppUpdate();
            }
        }
    }

    /**
     * Joins the base directory with the test or normal app info file name, depending on
     * m_app.isContenTestMode().
     */
    public String getAppInfoFileName() {
        String sFw = WINDOW_UPGRADE_URL;
        String sFwAppInfo = "";
        if(m_app.isContenTestMode()){
            sFwAppInfo = WINDOW_APP_UPGRADE_FILE_DEVELOP_TEST;
        }else{
            sFwAppInfo = WINDOW_APP_UPGRADE_FILE_DEVELOP;
        }
        String sUrl = sFw + sFwAppInfo;
        return sUrl;
    }
    /**
     * bServerTimeout is reset before the task starts, so a timeout from an earlier run cannot
     * discard this result.
     */
    public void checkUpgradeApp() {
        DownloadAppInfoTask task = new DownloadAppInfoTask();
        String sUrl = getAppInfoFileName();
        showProgress("downloadAppInfo", 10000);
        bServerTimeout = false;
        task.execute(sUrl);
    }

    public void processNetworkError() {
        main_view_state = Main_View_State.Main_State_Start_Init;
        handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
    }

    /**
     * Behaves the same as the overload without arguments; url7 is not used.
     */
    public void processNetworkError(String url7) {
        main_view_state = Main_View_State.Main_State_Start_Init;
        handler.sendEmptyMessage(SHOW_CONNECT_NETWORK);
    }

    /**
     * Versions are compared as single floats against the literal "2.820". For example, a server
     * value of "2.9" is above 2.82 and posts the required-upgrade prompt, while "2.10" parses as
     * 2.1 and does not. A non-numeric value throws NumberFormatException, which the JSONException
     * catch in onPostExecute does not handle.
     */
    public void checkAppVersion() {
        bDownloadAppVersion = true;
        float curAppVersion = Float.parseFloat("2.820");
        float webVersion = Float.parseFloat(m_app.sAppVersion);
        if (webVersion > curAppVersion) {
            handler.sendEmptyMessage(SHOW_HIT_UPGRADE_APP);
        }else{
            checkSuggestAppVersion();
        }
    }

    /**
     * The same float comparison, using the suggested version. Even when the suggested version is
     * newer, m_app.isNeedHitUpgradeApp decides whether to prompt again; otherwise the chain goes
     * on to the content check.
     */
    public void checkSuggestAppVersion() {
        bDownloadAppVersion = true;
        float curAppVersion = Float.parseFloat("2.820");
        float webVersion = Float.parseFloat(m_app.sAppSuggestVersion);
        if (webVersion > curAppVersion) {
            if(m_app.isNeedHitUpgradeApp(m_app.sAppSuggestVersion)) {
                handler.sendEmptyMessage(SHOW_HIT_SUGGEST_UPGRADE_APP);
            }else{
                handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
            }
        }else{
            handler.sendEmptyMessage(CHECK_CONTENT_UPDATE);
        }
    }
    /**
     * Same download as DownloadAppInfoTask, but with no bServerTimeout check, so its result is
     * always applied.
     */
    private class DownloadContentTask extends AsyncTask<String, Void, Boolean> {

        int errType = 0;
        String sJsonTxt = "";

        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(sUrl[0]);
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                String strTemp = "";
                StringBuilder sb = new StringBuilder();
                while (null != (strTemp = br.readLine())) {
                    sb.append(strTemp + "\n");
                }
                br.close();

                sJsonTxt = sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            if (result == true) {
                // The downloaded text is parsed into the application's content, and the language
                // is re-read, before CONTENT_CHANGE redraws labels.
                m_app.parserDownloadContentToDoc(sJsonTxt);
                m_app.readLanguageSelect(MainActivity.this);
                handler.sendEmptyMessage(CONTENT_CHANGE);
            } else {
                finishCheckAppUpdate();
            }
        }
    }

    /**
     * Chooses the test or normal content file under WINDOW_UPGRADE_URL and shows progress while it
     * downloads.
     */
    public void downloadContent() {
        DownloadContentTask task = new DownloadContentTask();
        String sUrl = WINDOW_UPGRADE_URL;
        if(m_app.isContenTestMode()){
            sUrl += "EltadorContentTest.txt";
        }else{
            sUrl += "EltadorContent.txt";
        }
        showProgress("downloadAppInfo", 10000);
        task.execute(sUrl);

    }

    /**
     * Refreshes labels and the list with the new content, then ends the check chain.
     */
    public void contentChange(){
        initLanguage();
        updateDeviceListView();
        finishCheckAppUpdate();
    }

    /**
     * If the server gave no content version, only GETLIST is posted. In that case main_view_state
     * is not moved on. Otherwise content is downloaded when the server version is higher or the
     * application forces it. For example, local "1.2" against server "1.3" downloads, and equal
     * versions finish the chain.
     */
    public void checkContentUpdate() {
        if("".equals(m_app.sWebContentVersion)){
            handler.sendEmptyMessage(GETLIST);
            return;
        }
        float curContentVersion = Float.parseFloat(m_app.sContentVersion);
        float webContentVersion = Float.parseFloat(m_app.sWebContentVersion);
        if ((webContentVersion > curContentVersion)||m_app.isContenNeedUpdate()) {
            downloadContent();
        }else{
            finishCheckAppUpdate();
        }
    }

    /**
     * The only exit from the update chain into Get_Device_List. Calling processMainViewState at
     * once posts GETLIST and sets Main_State_Init_Done.
     */
    public void finishCheckAppUpdate(){
        main_view_state = Main_View_State.Get_Device_List;
        processMainViewState();
    }

    /**
     * Lists the package of every activity that resolves an ACTION_VIEW intent for a web URL, with
     * MATCH_ALL. If an exception is thrown, whatever was collected before it is returned.
     */
    public List<String> getListOfBrowser(Context context)
    {
        List<String> list = new ArrayList<String>();
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://www.google.com"));
            List<ResolveInfo> arrayList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_ALL);
            for (ResolveInfo resolveInfo : arrayList)
            {
                list.add(resolveInfo.activityInfo.packageName);
            }
            Log.e("list", list.toString());
            Log.e("size", "" + arrayList.size());
            if (arrayList.size() == 0)
            {
                Log.e("browser installed", "No");
            }
            else
            {
                Log.e("browser installed", "Yes Total Browsers = " + arrayList.size());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("BrowserList Info " , e.getMessage());
        }
        return list;
    }

    /**
     * A browser is needed to open the download link. If none is found, the method shows a message
     * and returns without starting any activity.
     */
    public void openMiApponStore() {
        List<String> listb = getListOfBrowser(this);
        if(listb.size()==0) {
            showMessage(m_app.getString("B000A02"));
            return;
        }
        startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(m_app.getString("C001A05"))));
    }




    /**
     * Downloads the advert JSON the same way as the other tasks. It shares bServerTimeout with the
     * app info download.
     */
    private class DownloadADInfoTask extends AsyncTask<String, Void, Boolean> {

        int errType = 0;
        String sJsonTxt = "";

        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {
                HttpURLConnection.setFollowRedirects(false);
                URL url = new URL(sUrl[0]);
                BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
                String strTemp = "";
                StringBuilder sb = new StringBuilder();
                while (null != (strTemp = br.readLine())) {
                    sb.append(strTemp + "\n");
                }
                br.close();

                sJsonTxt = sb.toString();
                return true;
            } catch (Exception e) {
                errType = R.string.fw_upgrade_info_err;
                return false;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (bServerTimeout) {
                Log.d("8888", "bServerTimeout");
                return;
            }
            hideProgress();
            if (result == true) {
                try {
                    jsonAD = new JSONObject(sJsonTxt);
                    checkAdStatus();
                } catch (JSONException e) {
                    Log.e("JSONException", "Error: " + e.toString());
                    finishCheckAd();
                }
            } else {
                finishCheckAd();
            }
        }
    }

    /**
     * The base directory is the same in each of the four branches, so the result does not depend
     * on isD7App or test mode.
     */
    public String getAdInfoURL(){
        String sUrl = "";
        if(m_app.isD7App()){
            if(m_app.isContenTestMode()){
                sUrl = "https://www.vendor.example/legee_document/LEGEE7/ad/";
            }else{
                sUrl = "https://www.vendor.example/legee_document/LEGEE7/ad/";
            }
        }else{
            if(m_app.isContenTestMode()){
                sUrl = "https://www.vendor.example/legee_document/LEGEE7/ad/";
            }else{
                sUrl = "https://www.vendor.example/legee_document/LEGEE7/ad/";
            }
        }
        return sUrl + "legeeapp_ad.txt";
    }

    /**
     * bServerTimeout is cleared before the task starts, so this result is not dropped by an
     * earlier timeout.
     */
    public void checkFullScreenAd(){
        DownloadADInfoTask task = new DownloadADInfoTask();
        String sUrl = getAdInfoURL();
        showProgress("DownloadADInfoTask", 10000);
        bServerTimeout = false;
        task.execute(sUrl);
    }

    /**
     * Ends the advert path by setting Main_State_Init_Done, which processMainViewState leaves
     * unchanged.
     */
    public void finishCheckAd() {
        main_view_state = Main_View_State.Main_State_Init_Done;
        processMainViewState();
    }

    JSONObject jsonAD = null;
    /**
     * Looks for the user's region index (999 in test mode) among the values reg1 to regN, where N
     * is display_count. If none match, it searches again for 8888. For example, with display_count
     * 2, reg1 = 5 and reg2 = 8888, user region 3 fails the first pass and matches 8888 in the
     * second. Any JSON error is rethrown as RuntimeException.
     */
    public void checkAdStatus(){
        int reg_ad;
        boolean bFound;
        reg_ad = m_app.getCurrentRegIndex();
        try {
            bFound = false;
            int ad_display = jsonAD.getInt("display_count");
            if(m_app.isContenTestMode()){
                reg_ad = 999;
            }
            for (int i = 0; i < ad_display; i++) {
                String reg_ad_name = String.format(Locale.ENGLISH, "reg%d", i + 1);
                if (reg_ad == jsonAD.getInt(reg_ad_name)) {
                    bFound = true;
                    break;
                }
            }
            if (bFound == false) {
                reg_ad = 8888;
                for (int i = 0; i < ad_display; i++) {
                    String reg_ad_name = String.format(Locale.ENGLISH, "reg%d", i + 1);
                    if (reg_ad == jsonAD.getInt(reg_ad_name)) {
                        bFound = true;
                        break;
                    }
                }
            }

            if (bFound) {
                // The region's entry is stored under the decimal string of reg_ad.
                JSONObject jsonReg = jsonAD.getJSONObject(String.format(Locale.ENGLISH,"%d", reg_ad));
                if (jsonReg != null) {
                    // Each rejecting check returns before finishCheckAd, so the state is not
                    // changed on these paths.
                    if (isIncludeDevice(jsonReg) == false) {
                        return;
                    }
                    if (isOutOfDate(jsonReg) == true) {
                        return;
                    }
                    int promote_id = jsonReg.getInt("promote_id");
                    mPromoteId = String.format(Locale.ENGLISH,"%d",promote_id);
                    if (isUserStopThisAD(mPromoteId) == true) {
                        return;
                    }
                    int freq = jsonReg.getInt("freq");
                    // A freq of 0 shows the advert every time. Any other value limits it to once
                    // per day, using the date that showADPage records.
                    if (freq != 0) {
                        if (isTodayAlreadyShowAD(mPromoteId) == true) {
                            return;
                        }
                    }
                    showAD(jsonReg);
                }
            }
            finishCheckAd();
        }  catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Boolean isIncludeDevice( JSONObject jsonReg){
        // Returns false for every entry, so checkAdStatus returns at that check whenever a region
        // entry is found.
        return false;
    }

    /**
     * The click-through link goes into sADURL for gotoADpage. The image is fetched from
     * UPGRADE_URL + "ad/" + file into iv_ad. The advert becomes visible only after that image
     * loads.
     */
    public void showAD(JSONObject jsonReg){
        try {
            sADURL = jsonReg.getString("link");
            String image_ad = jsonReg.getString("file");
            String resource = "";
            String addhead = UPGRADE_URL;
            resource = String.format(Locale.ENGLISH,"%sad/%s",addhead,image_ad);
            showProgress("ImageLoadTask", 10000);
            bServerTimeout = false;
            ImageLoadTask task = new ImageLoadTask(resource, iv_ad);
            task.execute();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Records today's date for this promotion before showing the overlay, so a freq limit counts
     * this display.
     */
    public void showADPage(){
        bShowNotice = false;
        setTodayShowedAD(mPromoteId);
        layout_ad.setVisibility(View.VISIBLE);
    }

    RelativeLayout layout_ad;
    public void onCloseAdPage(){
        layout_ad.setVisibility(View.GONE);
    }


    CheckBox cb_stop_show_ad;
    /**
     * Parses "yyyy/MM/dd" in the default time zone, which gives midnight at the start of that day.
     * It returns null if the text does not parse.
     */
    public Date getDate(String sdate){
        String inputFormat = "yyyy/MM/dd";
        SimpleDateFormat inputParser = new SimpleDateFormat( inputFormat);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(inputParser.parse(sdate));
            return cal.getTime();
        }catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Date.compareTo returns exactly -1, 0 or 1. The advert counts as out of date before the start
     * date's midnight and after the end date's midnight, so any time past 00:00 on the end date
     * already counts as expired. An unparseable date gives null, and compareTo then throws
     * NullPointerException.
     */
    public Boolean isOutOfDate(JSONObject jsonReg){
        try {
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            String start_date = jsonReg.getString("start_date");
            String end_date = jsonReg.getString("end_date");
            Date startDate = getDate(start_date);
            Date endDate = getDate(end_date);
            if (date.compareTo(startDate) == -1) {
                return true;
            } else if (date.compareTo(endDate) == 1) {
                return true;
            }
        }catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Any non-zero value stored under the promotion id means the user chose to stop this advert.
     */
    public Boolean isUserStopThisAD(String promote_id){
        TinyDB mTN = new TinyDB(this);
        int value = mTN.getInt(promote_id);
        if(value!=0){
            return true;
        }
        return false;
    }

    /**
     * Compares the stored "<id>-LastDay" string with today formatted the same way. A null value
     * means the advert was never shown.
     */
    public Boolean isTodayAlreadyShowAD(String promote_id){
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        TinyDB mTN = new TinyDB(this);
        String result =	mTN.getString(promote_id+"-LastDay");
        if(result == null){
            return false;
        }
        String today = getDateString(date);
        if(today.compareTo(result) == 0){
            return true;
        }
        return false;
    }

    /**
     * Uses the default locale. The same pattern is used for storing and comparing days, so they
     * match.
     */
    public String getDateString(Date date){
        String pattern = "yyyy/MM/dd";
        SimpleDateFormat mdformat = new SimpleDateFormat(pattern);
        return mdformat.format(date);
    }
    public void setTodayShowedAD(String promote_id){

        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        String today = getDateString(date);
        TinyDB mTN = new TinyDB(this);
        String key = promote_id+"-LastDay";
        mTN.putString(key,today);
    }
    String mPromoteId = "";

    /**
     * Stores 1 or 0 under the promotion id from the checkbox state. isUserStopThisAD reads this
     * value.
     */
    public void onStopShowThisAD(){
        TinyDB mTN = new TinyDB(this);

        if(cb_stop_show_ad.isChecked()){
            mTN.putInt(mPromoteId,1);
        }else{
            mTN.putInt(mPromoteId,0);
        }
    }


    String sADURL = "";
    ImageView iv_ad;
    ImageView iv_close_ad;
    /**
     * Closes the overlay before opening the advert link in WebViewActivity.
     */
    public void gotoADpage() {
        onCloseAdPage();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL",sADURL);
        startActivity(intent);
    }

    /**
     * sADURL holds the link that shouldOverrideUrlLoading has just captured from the banner.
     */
    public void gotoBannerpage() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL",sADURL);
        startActivity(intent);
    }


    /**
     * The comparison ignores case, and the WebView reloads only when the application's URL
     * actually differs.
     */
    public void regetBannerURL() {
        String bannerURL = m_app.getBannerURL();
        if (bannerURL.compareToIgnoreCase(URL) != 0){
            URL = bannerURL;
            webView.loadUrl(URL);
        }
    }

    /**
     * The current banner address. It starts as BANNER_URL7, is replaced in onCreate, and is
     * updated by regetBannerURL.
     */
    String URL = BANNER_URL7;

    Boolean bShowNotice = false;

    String sNoticeURL = "";
    /**
     * Downloads a bitmap on a worker thread, then scales it on the main thread to the ImageView's
     * width while keeping its aspect ratio. On success it shows the advert page.
     */
    public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                return myBitmap;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            hideProgress();
            if (bitmap == null) {
                return;
            }
            int orginalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            int targetWidth = imageView.getWidth();
            int targetHeight = imageView.getHeight();

            // For example, an 800x400 image in a 1080 px wide view gives sx = 1.35 and a height of
            // floor(540) = 540. If the view has not been laid out and its width is 0,
            // createScaledBitmap throws IllegalArgumentException.
            double sx = (double) targetWidth / (double) orginalWidth;
            int desiredHeight = (int) Math.floor(originalHeight * sx);
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, desiredHeight, true);
            imageView.setImageBitmap(resized);
            showADPage();
        }
    }




    /**
     * Posts a notification that reopens this activity. Notification id 0 is fixed, so each call
     * replaces the previous notification.
     */
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must state its mutability. Earlier versions use
        // FLAG_ONE_SHOT instead.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        String channelId = "default_notification_channel_id";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The channel must exist before notify on API 26 and later. Creating it again with the
        // same id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default_notification_channel_id",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }


    /**
     * Runs an FFmpeg command on the shared AsyncTask thread pool and reports through the callback
     * when it finishes.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void executeAsync(ExecuteCallback callback, String command) {
        new AsyncFFmpegExecuteTask(command, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Exceptions from the request are caught and ignored.
     */
    public void getNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Both branches are empty, so whatever the user answers, nothing more happens
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;

        }
    }
}
