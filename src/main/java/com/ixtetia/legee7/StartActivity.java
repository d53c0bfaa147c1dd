/*
 * Splash screen that rescales the display density, hides the system bars and, after a two-second
 * delay, sends the user to language selection or to the main screen. onCreate forces the font
 * scale and density before inflating the layout. onResume then schedules the navigation through a
 * Handler, and onDestroy clears that Handler so no pending jump fires after the activity is gone.
 * A permission result also reschedules the navigation, or for request code 999 first starts a
 * delayed storage permission check.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.ixtetia.legee7.publicfile.SharePreference;

import java.util.Locale;

public class StartActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback{

    public static final String LOGCAT = "8888";
    private Handler handler;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};


    final private static int REQUEST_READ_PHONE_STATE = 999;

    SharePreference sh;
    /**
     * Splash delay in milliseconds before moving on.
     */
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    EltadorApplication m_app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


// 屏幕大小 和 字体大小 重新适配

        Configuration configuration = getResources().getConfiguration();
        // Done before setContentView so the layout is inflated with the adjusted density and font
        // scale.
        adjustFontScale(configuration);


        setContentView(R.layout.activity_start);

        m_app = (EltadorApplication) getApplication();
        m_app.setContent(this);

        sh = SharePreference.getInstance(StartActivity.this);

        // The result is discarded here; initEvent reads the value again when deciding where to go.
        sh.getSystemLanguage();

        Log.d(LOGCAT, " sLocal=" + Locale.getDefault().toString());

        handler = new Handler();

    }

    // 屏幕大小 和 字体大小 重新适配
    public void adjustFontScale( Configuration configuration) {

        Log.d(LOGCAT, "fontScale=" + configuration.fontScale);

        Log.d(LOGCAT, "font too big. scale down...");
        // Ignores the user's font size setting so text keeps its designed size.
        configuration.fontScale = (float) 1.0;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Current screen size in dp, used only for logging.
        int nTotalDP = (dm.heightPixels * 160) / dm.densityDpi;
        int nTotalWidthDP = (dm.widthPixels * 160) / dm.densityDpi;

        Log.d(LOGCAT,"width=" +  dm.widthPixels +",height=" + dm.heightPixels +" nTotalDP=" + nTotalDP + "nTotalWidthDP=" + nTotalWidthDP);

        // With fontScale forced to 1.0, text scales exactly like other dp values.
        dm.scaledDensity = configuration.fontScale * dm.density;

        // Finds the dpi that would make the height equal nMinScreenHeight dp and the width equal
        // nMinScreenWidth dp, and keeps the smaller so both dimensions get at least their minimum.
        // For example, a 1080x2340 screen against minimums of 360 and 640 dp gives 480 and 585
        // dpi; 480 wins, making the width 360 dp and the height 780 dp. Integer division truncates
        // each result.
        int nNewdensityDpi = ((dm.heightPixels * 160)) / EltadorAppCompatActivity.nMinScreenHeight;
        int nNewdensityDpiY = ((dm.widthPixels * 160)) / EltadorAppCompatActivity.nMinScreenWidth;

        Log.d(LOGCAT,"nNewdensityDpi=" + nNewdensityDpi +"nNewdensityDpiY=" + nNewdensityDpiY);

        if(nNewdensityDpi < nNewdensityDpiY)
            nNewdensityDpiY = nNewdensityDpi;

        nNewdensityDpi = nNewdensityDpiY;
        int nNewWidthDDP = ((dm.widthPixels * 160)) /  nNewdensityDpiY;
        int nNewTotalDP = ((dm.heightPixels * 160)) /  nNewdensityDpiY;

        Log.d(LOGCAT,"nNewdensityDpi=" + nNewdensityDpi +"nNewWidthDDP=" + nNewWidthDDP + "nTotalDP=" + nNewTotalDP);

        configuration.densityDpi = nNewdensityDpi;

        // Applies the new dpi and metrics to the base context's resources, so later resource
        // lookups in this activity use them.
        getBaseContext().getResources().updateConfiguration(configuration, dm);// update
    }

    private void checkStoragePermission() {

        // Posted with a 1 ms delay rather than run inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Check if we have write permission
                int permission = ActivityCompat.checkSelfPermission(StartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    try {
                        // Requested with code 1, whose result goes to the initEvent branch of
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(

                                StartActivity.this,
                                PERMISSIONS_STORAGE,
                                REQUEST_EXTERNAL_STORAGE
                        );
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {

                    initEvent();
                }
            }
        }, 1);
    }


    @Override
    protected void onResume() {
        super.onResume();



        // Runs on every resume, and each call posts another delayed navigation.
        initEvent();
    }

    @Override
    protected void onDestroy() {
        // Drops pending navigation so it cannot start an activity after this one is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void initEvent() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String sLang = sh.getSystemLanguage();
                String sAgreeData = sh.getAgree();
                // The language choice and the agreement must both be stored to skip setup; a null
                // for either sends the user to LanguageSelectActivity.
                if (sLang == null || sAgreeData == null) {
                    Intent intent = new Intent(StartActivity.this, LanguageSelectActivity.class);
                    startActivity(intent);
                    StartActivity.this.finish();
                } else {
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    StartActivity.this.finish();
                }
            }
        },SPLASH_DISPLAY_LENGHT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorView = getWindow().getDecorView();
        if (hasFocus) {
            // Immersive sticky full screen, reapplied each time the window regains focus.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int _nRequestCode, String[] _permissions, int[] _results) {

        // Code 999 chains into the storage check; any other code, including the storage request's
        // 1, goes on to navigation whatever the result.
        if(REQUEST_READ_PHONE_STATE == _nRequestCode)
        {
            checkStoragePermission();
        }
        else
            initEvent();
    }
}
