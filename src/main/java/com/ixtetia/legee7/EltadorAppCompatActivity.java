/*
 * Base activity that other screens extend, bundling a timed progress HUD, display rescaling,
 * network state and shared dialog helpers. On creation it builds the HUD, rescales the display
 * density so every screen is at least 330 by 570 dp, and registers itself with the application as
 * the network listener. Each progress entry point first stores its text, cancel flag and timeout
 * in fields. On the main thread it then calls the matching do- method directly; on any other
 * thread it posts an ActionKey ordinal to handlerEltadorAppCompat, which runs that method on the
 * main looper. The armed Timer hides the HUD and calls the empty doProcessJobTimeout hook unless
 * doHideProgress runs first.
 */
package com.ixtetia.legee7;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.kaopiz.kprogresshud.HudListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EltadorAppCompatActivity extends AppCompatActivity implements NetworkListener {


    /**
     * Minimum screen size in dp that adjustFontScale guarantees: it picks the density at which
     * both dimensions reach at least these values.
     */
    public static final int nMinScreenWidth= 330;
    public static final int nMinScreenHeight= 570;
    public static final String LOGCAT = "EltadorAppCompatActivity";
    /**
     * Only touched in onResume here, where it is pulled back to the current time if the clock now
     * reads earlier than it.
     */
    public long lastClickTime = 0 ;

    public   EltadorApplication m_app;
    public Toolbar toolbar;
    public TextView toolbar_title;
    

    /**
     * Seeded by checkNetwork in onCreate, then flipped only by the phoneOnline and phoneOffline
     * callbacks.
     */
    public boolean bPhoneOnline =  false;
    boolean bSmallDisplay = false;
    public boolean bInitDisplay = false;
    static boolean bScaleFinish=false;
    public EltadorProgressHUD progressDialog;

    public String sProgressText ="";
    /**
     * Milliseconds before an armed progress times out; every show call overwrites it with its
     * nTimeOut argument.
     */
    public int nProgressTimeOut = 10*1000;
    boolean bTimerIsSchedule=false;
    /**
     * Non-null exactly while a timeout is armed; doHideProgress cancels and clears it, and each
     * scheduled task compares its own captured Timer against this field before acting.
     */
    public Timer hideProgressTimer = null;
    /**
     * Held by doHideProgress while it changes the label, timer, dialog and showing flag together.
     */
    Object progressLock = new Object();

    /**
     * Read by isCanCancelProgress and passed to the HUD in doShowProgress; showCancelProgressText
     * and showNoneProgress set it, the other show calls clear it.
     */
    public Boolean bCancelableProgressBar=false;
    /**
     * True from the moment a show arms its timer until doHideProgress runs, including the
     * no-dialog variant.
     */
    public Boolean bProgressShowing=false;
    public Boolean bAutoScale =true;
    ImageView ivHome;

    /**
     * Reached through hudListener when the back key is pressed on the HUD, so the activity's own
     * onBackPressed handling applies even while the non-cancellable HUD is on screen.
     */
    public void backkeypress(){
        Log.d(LOGCAT,"backkeypress");
        onBackPressed();
    }
    /**
     * Attached to the HUD in setProgressDialog; it only forwards back presses to the outer
     * activity.
     */
    public HudListener hudListener=new HudListener() {
        @Override
        public void backkeypress(){
            EltadorAppCompatActivity.this.backkeypress();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any show or hide call, since those dereference progressDialog without a
        // null check.
        setProgressDialog();
        // Runs before any layout inflated after this call, so those layouts use the rescaled
        // density.
        adjustFontScale(getResources().getConfiguration());
        
        m_app = (EltadorApplication )getApplication();
        // The application reports later network changes through phoneOnline and phoneOffline; the
        // current state is read here as the starting value.
        m_app.setNetworkListener(this);
        bPhoneOnline = checkNetwork(this);



    }

    /**
     * Forces fontScale to 1.0 and sets densityDpi to the smaller of two candidates, so the screen
     * spans at least 570 dp in height and 330 dp in width. Example: 1080x1920 px gives a height
     * candidate of 160*1920/570 = 538 and a width candidate of 160*1080/330 = 523. The result is
     * 523, which makes the screen 330 dp wide and 587 dp tall; integer division truncates each
     * step.
     */
    public void adjustFontScale( Configuration configuration) {
        Log.d("8888","fontScale="+configuration.fontScale);
            Log.d("8888", "font too big. scale down...");
            configuration.fontScale=1.0f;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int nNewdensityDpi;
            int nTotalDP , nTotalWidthDP;
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            // These physical dp totals are only logged; they do not feed the new density.
            nTotalDP = 160 * height / metrics.densityDpi;
            nTotalWidthDP = 160*width/metrics.densityDpi;
            Log.d(LOGCAT,"width="+width +",height="+height  +" nTotalDP="+nTotalDP+"nTotalWidthDP="+nTotalWidthDP);
            // With fontScale now 1.0 this makes scaledDensity equal density, so sp and dp sizes
            // match.
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            // Pick the density that fits both the minimum screen height and width
            {
                int nHeightDpi=160*height/nMinScreenHeight;
                int nWidthDpi =160*width/nMinScreenWidth;

                nNewdensityDpi = nHeightDpi < nWidthDpi? nHeightDpi:nWidthDpi;
                Log.d(LOGCAT,"nNewdensityDpi="+nNewdensityDpi+"nNewWidthDDP="+160*width/nNewdensityDpi);
                configuration.densityDpi = nNewdensityDpi;
            }
            // Applies the new configuration to the base context's resources, which later resource
            // lookups in this activity read.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Call after the subclass's layout is set; the layout must contain toolbar, because
     * initToolbarEvent uses it without a null check. ivHome may be absent.
     */
    protected void initToolbarView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the action bar's own title so only the custom toolbar_title view shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ivHome = (ImageView) findViewById(R.id.ivHome);
    }
    /**
     * Requires initToolbarView to have run first: the back arrow finishes just this page, while
     * the home icon asks for confirmation before returning to the main page.
     */
    protected void initToolbarEvent() {
        // Navigation button closes the page
        toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        });
        if(ivHome!=null)
        {
            ivHome.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    showExitBindMesasage();
                }
            });
        }
    }

    /**
     * Yes/No confirmation using the alert_confirm layout; Yes cancels the dialog and returns to
     * MainActivity, No only cancels. The custom layout is set on the window after show(),
     * replacing the builder's content view, and the window is widened to full width with a
     * transparent background.
     */
    protected void showExitServerError(){
        final Dialog dialog = new AlertDialog.Builder(this).setView( new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv = (TextView)window.findViewById(R.id.err_message);
        // Message text comes from the application's string table by key.
        tv.setText(m_app.getString("A606A03"));

        LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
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
                backMainPage();
            }
        });
    }
    /**
     * Same flow as showExitServerError, but it uses the alert_confirm_d8 layout and fills the
     * button captions through initOkCancel; the toolbar home icon opens it.
     */
    protected void showExitBindMesasage(){
        final Dialog dialog = new AlertDialog.Builder(this).setView( new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv = (TextView)window.findViewById(R.id.err_message);
        tv.setText(m_app.getString("A609A01"));

        // alert_confirm_d8 must contain tv_ok and tv_cancel, or this call throws.
        initOkCancel(window);
        LinearLayout llNo=(LinearLayout)window.findViewById(R.id.llNo);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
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
                backMainPage();
            }
        });

    }
    @Override
    public void sessionInvalid() {
    }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes every activity stacked
     * above it; finish() also closes this one in case MainActivity was not already in the task.
     */
    protected void backMainPage(){
        Log.d(LOGCAT," backMainPage");
        Intent intent = new Intent(EltadorAppCompatActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public boolean checkNetwork(Context context){
        boolean bRet = false;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            bRet = true;
        }
        return bRet;

    }


    /**
     * Checks only the active network's type, not whether it is connected.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
    /**
     * Returns true when the current Wi-Fi link is on 2.4 GHz, or when the latest scan results show
     * the same SSID on 2.4 GHz, as a dual-band router would.
     */
    public static boolean isWifiSupport24G(Context context){
        boolean bWifiSupport = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String sWifiSSID = info.getSSID();
        // getSSID wraps the name in double quotes, so the first and last characters are dropped,
        // turning "Home" with its quotes into Home. A value of two or fewer characters becomes
        // empty.
        if(sWifiSSID!= null  && sWifiSSID.length() > 2){
            sWifiSSID = sWifiSSID.substring(1, sWifiSSID.length() - 1);
        }else{
            sWifiSSID = "";
        }
        int nWifiFreq =  info.getFrequency();
        Log.d("8888","WIFI SSID="+ sWifiSSID);
        Log.d("8888","WIFI Freq="+ nWifiFreq);
        // Frequency is in MHz; values strictly between 2400 and 2500 count as the 2.4 GHz band, so
        // 2412 matches and 5180 does not.
        if(nWifiFreq >2400 && nWifiFreq < 2500 ) {
            bWifiSupport = true;
            Log.d("8888","You are using a 2.4G wifi router");
        }
        else{
        {
            // The same SSID may also be offered on 2.4G by a dual-band router
            List<ScanResult> results = wifiManager.getScanResults();
            Log.d("8888","Scanresult number: " + results.size());
            for(ScanResult result : results){
                Log.d("8888", "SSID: " + result.SSID);
                Log.d("8888", "Freq: " + result.frequency);
                if(result.SSID.equals(sWifiSSID)) {
                    if(result.frequency > 2400 && result.frequency < 2500 )
                    {
                        bWifiSupport = true;
                        Log.d("8888","This is a 2.4G/5G wifi router");
                        break;
                    }
                }
            }

            }
        }

        return bWifiSupport;
    }
    /**
     * Set by the receiver registered in scanWifiDevice and reset there after a successful wait, so
     * the next call waits again.
     */
    static boolean bScanWifiReady = false;
    /**
     * Blocks the calling thread, polling every 100 ms until a scan-results broadcast arrives or
     * about 10 seconds pass. Each call registers a new receiver on the given context.
     */
    public static   void scanWifiDevice(Context context){
        WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);

        BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                bScanWifiReady = true;

            }
        };
        context.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) );
        wifiMgr.startScan();

        // Wait up to about 10 seconds for the scan results
        int i=0;
        while(bScanWifiReady==false) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Post-increment makes the loop stop once i was already 101, giving about 10.1 seconds
            // of waiting.
            if((i++)>100){
                Log.d("8888","Timeout with wifi scan not ready!");
                break;
            }
        }
        if(bScanWifiReady){
            // i counts 100 ms steps, so i/10 is whole seconds: i = 23 logs 2.
            Log.d("8888", "Wifi scan ready for " +i/10+" sec");
            bScanWifiReady = false;}

    }



    /**
     * Like isWifi, this checks only the active network's type against the mobile type.
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        return false;
    }
    /**
     * Returns early when nothing changed, so only a real state change goes on to update the flag.
     */
    @Override
    public void phoneOnline() {
        if(bPhoneOnline==true)
            return;
        bPhoneOnline = true;
    }
    @Override
    public void phoneOffline() {
        if(bPhoneOnline==false)
            return;
        bPhoneOnline = false;
    }

    /**
     * Starts the package's launch activity as the root of a fresh task, then ends the process with
     * exit code 0. Anything after this call does not run. It expects the package to have a launch
     * intent.
     */
    public static void doRestart(Context c) {
        {
            final PackageManager packageManager = c.getPackageManager();
            final Intent intent = packageManager.getLaunchIntentForPackage(
                    c.getPackageName());
            final ComponentName componentName = intent.getComponent();
            final Intent restartIntent = Intent.makeRestartActivityTask(componentName);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(restartIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density 3.0,
     * 10.2 dp gives 30.6 + 0.5 = 31.1, which becomes 31.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    /**
     * Inverse of dip2px with the same rounding: at density 3.0, 100 px gives 33.3 + 0.5 = 33.8,
     * which becomes 33.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }


    /**
     * Finds the running process whose name equals the package name and reports background when its
     * importance is anything other than FOREGROUND. When no such process is listed it returns
     * false.
     */
    public boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {


                Log.i(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()="+context.getClass().getName());
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { // 100
                    Log.i(context.getPackageName(), "处于后台"
                            + appProcess.processName);
                    return true;
                } else {
                    Log.i(context.getPackageName(), "处于前台"
                            + appProcess.processName);
                    return false;

                }
            }
        }
        return false;
    }

    /**
     * The HUD cannot be dismissed by the user; back presses go to hudListener instead. 0xffffff
     * has a zero alpha byte, so the HUD box background is fully transparent.
     */
    public void setProgressDialog() {
        progressDialog =EltadorProgressHUD.create(this);
        progressDialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.3f)
                .setListener(hudListener);
        progressDialog.setBackgroundColor(0xffffff);
    }
    /**
     * Clears the label, and the text is later shown as the HUD message by doShowProgress. All
     * fields are written before the handler message is posted, so the main thread reads the new
     * values.
     */
    public void showProgress(String sProgressText , int nTimeOut)
    {   Log.d(LOGCAT," EltadorAppCompatActivity:showProgress " + sProgressText);
        bCancelableProgressBar = false;
        nProgressTimeOut = nTimeOut;
        this.sProgressText = sProgressText;
        progressDialog.setLabel(null);
        Log.d(LOGCAT," 11111 EltadorAppCompatActivity:showProgress " + sProgressText);
        if (Looper.myLooper() == Looper.getMainLooper())
            doShowProgress();
        else {
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }
    /**
     * Same as showProgress, but the text is also set as the HUD label.
     */
    public void showProgressText(String sText ,int nTimeOut)
    {   Log.d(LOGCAT," EltadorAppCompatActivity:showProgressText " + sText);
        bCancelableProgressBar = false;
        nProgressTimeOut = nTimeOut;
        this.sProgressText = sText;

        progressDialog.setLabel(sText);
        if (Looper.myLooper() == Looper.getMainLooper())
            doShowProgress();
        else {
            Log.d(LOGCAT,"1111 EltadorAppCompatActivity:showProgress " + sText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }
    }
    /**
     * Shows the HUD with no label and marks it cancellable, so isCanCancelProgress returns true
     * while it is up.
     */
    public void showCancelProgressText(String sText ,int nTimeOut)
    {
        Log.d(LOGCAT," EltadorAppCompatActivity:showCancelProgressText " + sText);
        bCancelableProgressBar = true;
        nProgressTimeOut = nTimeOut;
        this.sProgressText = sText;

        progressDialog.setLabel(null);
        if (Looper.myLooper() == Looper.getMainLooper())
            doShowProgress();
        else {
            Log.d(LOGCAT,"1111 EltadorAppCompatActivity:showProgress " + sText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_PROGRESS.ordinal());
        }

    }
    // True when no progress is showing or the showing one may be cancelled
    public boolean isCanCancelProgress(){
        // Logs both flags; the message text is only for logging.
        Log.d(LOGCAT,"556 bProgressShowing="+bProgressShowing + " ,bCancelableProgressBar=%d"+bCancelableProgressBar);
        return !bProgressShowing || bCancelableProgressBar;
    }

    public boolean isProgress(){
        return bProgressShowing;
    }
    /**
     * From a background thread the hide is posted to the handler, so it happens after any show
     * message already queued from that thread.
     */
    public void hideProgress()
    {   Log.d(LOGCAT," EltadorAppCompatActivity:hideProgress ");
        if (Looper.myLooper() == Looper.getMainLooper())
            doHideProgress();
        else {
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.HIDE_PROGRESS.ordinal());
        }
    }

    /**
     * Calling it again while a timeout is armed hides first and re-arms, restarting the countdown
     * instead of adding a second timer. Example: showProgress with 5000 shows the HUD, and 5
     * seconds later the HUD is hidden and onTimeout runs, unless hideProgress ran before then.
     */
    public void doShowProgress()
    {   Log.d(LOGCAT," EltadorAppCompatActivity:doShowProgress");
        if (hideProgressTimer != null) {
            doHideProgress();
        }
        {
            // A finishing activity gets no HUD and no timer; any earlier timer was already cleared
            // above.
            if(isFinishing()) {
                Log.d(LOGCAT, " doShowProgress::isFinishing");
                return;
            }
            {
                setProgressDialogMsg(sProgressText);
                progressDialog.setCancelableProgress(bCancelableProgressBar);
                if(!progressDialog.isShowing())
                    progressDialog.show();
            }
            // doHideProgress always leaves the field null, so in practice each show creates a new
            // Timer with its own thread.
            if (hideProgressTimer == null ) {
                hideProgressTimer = new Timer();
            }
            bProgressShowing=true;
            // The task runs on the Timer's own thread; it hands doHideProgress and onTimeout to the
            // UI thread.
            final Timer timer = hideProgressTimer;
            hideProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOGCAT," EltadorAppCompatActivity:hideProgressTimer.schedule==>doHideProgress");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer != hideProgressTimer) return; // hidden or shown again meanwhile
                            doHideProgress();
                            onTimeout();
                        }
                    });
                }
            }, nProgressTimeOut);
        }
    }
    // Runs the progress timeout without showing the dialog
    public void doShowNoneProgress()
    {   Log.d(LOGCAT," EltadorAppCompatActivity:doShowProgress");
        if (hideProgressTimer != null) {
            doHideProgress();
        }
        {
            if(isFinishing()) {
                Log.d(LOGCAT, " doShowProgress::isFinishing");
                return;
            }
            if (hideProgressTimer == null ) {
                hideProgressTimer = new Timer();
            }
            bProgressShowing=true;
            final Timer timer = hideProgressTimer;
            hideProgressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOGCAT," EltadorAppCompatActivity:hideProgressTimer.schedule==>doHideProgress");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timer != hideProgressTimer) return; // hidden or shown again meanwhile
                            doHideProgress();
                            onTimeout();
                        }
                    });
                }
            }, nProgressTimeOut);
        }
    }
    /**
     * Marks the state cancellable and sets the label, though the no-dialog path never shows the
     * HUD.
     */
    public void showNoneProgress(String sText ,int nTimeOut)
    {   Log.d(LOGCAT," EltadorAppCompatActivity:showProgressText " + sText);
        bCancelableProgressBar = true;
        nProgressTimeOut = nTimeOut;
        this.sProgressText = sText;
        progressDialog.setLabel(sText);
        if (Looper.myLooper() == Looper.getMainLooper())
            doShowNoneProgress();
        else {
            Log.d(LOGCAT,"1111 EltadorAppCompatActivity:showProgress " + sText);
            handlerEltadorAppCompat.sendEmptyMessage(ActionKey.SHOW_NONE_PROGRESS.ordinal());
        }
    }
    /**
     * Runs on the main thread; the timer hands its timeout there.
     */
    protected void doHideProgress() {
        // Works when nothing is armed or shown: it then only clears the label and resets
        // bProgressShowing.
        Log.d(LOGCAT, " EltadorAppCompatActivity:dohideProgress" + hideProgressTimer);
        synchronized (progressLock) {
            progressDialog.setLabel(null);
            if (hideProgressTimer != null) {
                // Cancelling discards the pending task. A task already handed to runOnUiThread is
                // stopped by its captured-timer check, because the field is cleared here.
                hideProgressTimer.cancel();
                {
                    hideProgressTimer = null;
                }
            }
            if(progressDialog.isShowing())
                progressDialog.cancel();
            bProgressShowing=false;
        }
    }
    /**
     * Runs right after the HUD is hidden on timeout; doProcessJobTimeout is an empty hook that
     * subclasses override to react.
     */
    protected void onTimeout(){
        Log.d(LOGCAT," EltadorAppCompatActivity:dohideProgress");
        doProcessJobTimeout();
    }
    public void setProgressDialogMsg(String msg) {
        if (progressDialog != null)
            progressDialog.setMessage(msg);
    }
    public void doProcessJobTimeout(){
        Log.d(LOGCAT," EltadorAppCompatActivity:doProcessJobTimeout");
    }


    /**
     * Single-button message dialog using the alert_msg_d8 layout; the button caption is filled by
     * initOk and the button only closes the dialog.
     */
    protected void showMessage(String sMsg){
        Log.d(LOGCAT," showRebootFail");
        final Dialog dialog = new AlertDialog.Builder(this)
                .setView( new EditText(this)).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();

        window.setContentView(R.layout.alert_msg_d8);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        TextView tv = (TextView)window.findViewById(R.id.err_message);
        tv.setText(sMsg);
        LinearLayout llSure=(LinearLayout)window.findViewById(R.id.llSure);
        initOk(window);
        llSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Opens ServiceAgreementActivity with the extra ShowOnly set to "1".
     */
    public void showService() {
        Intent intent = new Intent(this, ServiceAgreementActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ShowOnly", "1");
        intent.putExtras(bundle);
        startActivity(intent);
    }
    public boolean isEmailValid(String email) {
        String regExp = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    /**
     * String.matches must cover the whole string, so any space or symbol fails, and at least one
     * character is required.
     */
    public boolean isAlphaNumber(String str){
        String regExp = "[A-Za-z0-9]+";
        return str.matches(regExp);
    }
    /**
     * Accepts lengths 6 through 12 inclusive; null gives false.
     */
    public boolean isPassLengthOk(String sPasswd){
        if(sPasswd == null || sPasswd.length() <6 || sPasswd.length()>12)
            return false;
        else
            return true;
    }
    /**
     * Builds the help page address from a fixed base, a path from the string table and the current
     * language extension as the ext query value. Locale.ENGLISH keeps the formatting independent
     * of the device locale.
     */
    public  void gotoSetupPage(){
        Intent intent = new Intent(EltadorAppCompatActivity.this, WebViewActivity.class);
        String sHelpPath = m_app.getString("SystemSetupURL_01");
        intent.putExtra("URL", String.format(Locale.ENGLISH ,"%s%s?ext=%s",
                "http://docs.example/legee_document/LEGEED7/help/",
                sHelpPath,
                m_app.getCurrentLanguageExt()));
        startActivity(intent);
    }



    @Override
    protected void onResume(){

        Log.d(LOGCAT,"6666 EltadorAppCompatActivity::onResume>>");
        super.onResume();
        {
            // If the wall clock now reads earlier than lastClickTime, it is pulled back to now, so
            // later intervals computed from it start at zero instead of a negative value.
            long interval = System.currentTimeMillis() - lastClickTime;
            if (interval < 0) {
                lastClickTime = System.currentTimeMillis();
            }
        }


    }
    //----- The common way to handle progress ----
    protected enum ActionKey {
        SHOW_PROGRESS, HIDE_PROGRESS,SHOW_NONE_PROGRESS
    }
    /**
     * The window's layout must contain both tv_cancel and tv_ok; captions come from the
     * application's string table.
     */
    public void initOkCancel(Window window){
        {
            TextView tvCancel=(TextView)window.findViewById(R.id.tv_cancel);
            TextView tvOk =(TextView)window.findViewById(R.id.tv_ok);
            tvCancel.setText(m_app.getString("A202A04"));
            tvOk.setText(m_app.getString("A202A03"));
        }

    }
    public void initOk(Window window){
        {
            TextView tvOk =(TextView)window.findViewById(R.id.tv_ok);
            tvOk.setText(m_app.getString("A202A03"));
        }

    }
    public void initCancel(Window window){
        {
            TextView tvCancel=(TextView)window.findViewById(R.id.tv_cancel);
            tvCancel.setText(m_app.getString("A202A04"));
        }
        
    }

    /**
     * Swaps between the selected and normal board backgrounds.
     */
    public void setLayoutSelected(View v, boolean bIsLayoutSelected) {
        if (bIsLayoutSelected) {
            v.setBackgroundResource(R.drawable.board_s);
        } else {
            v.setBackgroundResource(R.drawable.board_n);
        }
    }
    /**
     * Same as setLayoutSelected, but uses the mode-board drawables.
     */
    public void setLayoutSelectedMode(View v, boolean bIsLayoutSelected) {
        if (bIsLayoutSelected) {
            v.setBackgroundResource(R.drawable.boardmode_s);
        } else {
            v.setBackgroundResource(R.drawable.boardmode_n);
        }
    }

    /**
     * True as soon as any item has an icon; an empty menu gives false.
     */
    public boolean hasIcon(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the icon into the title text: the title gets three leading spaces, and the middle one,
     * at index 1 to 2, is replaced by the icon. The first and third spaces pad it on either side.
     */
    public void insertMenuItemIcons(Context context, MenuItem menuItem) {
        Drawable icon = menuItem.getIcon();
        // If there's no icon, set an empty icon to keep the padding.
        if (icon == null ) {
            // A transparent square of the same size keeps titles aligned with those that have real
            // icons.
            icon = new ColorDrawable(Color.TRANSPARENT);
        }
        int iconSize =
                context.getResources()
                        .getDimensionPixelSize(R.dimen.menu_item_icon_size);
        icon.setBounds(0, 0, iconSize, iconSize);
        ImageSpan imageSpan = new ImageSpan(icon);

        SpannableStringBuilder ssb = new SpannableStringBuilder("   " + menuItem.getTitle());
        ssb.setSpan(imageSpan, 1, 2, 0);
        menuItem.setTitle(ssb);
        // Set the icon to null so we don't have two icons.
        menuItem.setIcon(null);
    }
    //----- The common way to handle progress ----
    Handler handlerEltadorAppCompat = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ActionKey eActionKey = ActionKey.values()[msg.what];
            switch(eActionKey){
                case SHOW_PROGRESS:{
                    doShowProgress();
                    break;
                }
                case SHOW_NONE_PROGRESS:{
                    doShowNoneProgress();
                    break;
                }
                case HIDE_PROGRESS:{
                    Log.d(LOGCAT," HIDE_PROGRESS==>doHideProgress");
                    doHideProgress();
                    break;
                }
                default:break;
            }
        }
    };
}
