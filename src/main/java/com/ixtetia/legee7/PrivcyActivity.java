/*
 * Shows a policy page in a WebView, records the user's agreement and then walks through runtime
 * permission requests, finishing with flags on the shared EltadorApplication that later screens
 * read to decide where to go. onCreate reads the launch extras to pick which policy source to load
 * and whether to hide the agree/decline area, and wires a WebViewClient that pairs each load with
 * the progress dialog and falls back to a bundled asset page on error. onResume starts the actual
 * load. Agreeing stores "Y" through SharePreference, then asks for phone-state and then storage
 * permission, and the chain ends in backMain. Declining opens a confirm dialog whose confirm
 * button sets bExitApp and closes the screen.
 */
package com.ixtetia.legee7;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtetia.legee7.publicfile.SharePreference;

public class PrivcyActivity extends EltadorBaseActivity {
    /**
     * Request code sent with PERMISSIONS_STORAGE; onRequestPermissionsResult treats any code other
     * than REQUEST_READ_PHONE_STATE as the end of the chain and calls backMain.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    EltadorApplication m_app;
    SharePreference sh;
    /**
     * Request code for the phone-state request; its result leads to the storage check rather than
     * straight to backMain.
     */
    private static final int REQUEST_READ_PHONE_STATE = 999;

    Toolbar toolbar;
    TextView toolbar_title;

    String URL;
    WebView webView;
    private Handler handler = new Handler();

    /**
     * Set when the launching intent carries a "ShowOnly" string extra of any value; the saved
     * policy filename is then loaded and the agree/decline area is hidden.
     */
    Boolean bShowOnly = false;


    LinearLayout select_area;
    LinearLayout btnCancel, btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privcy);
        m_app = (EltadorApplication)getApplication();
        sh = SharePreference.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String ShowOnly = bundle.getString("ShowOnly");
            if(ShowOnly != null) {
                bShowOnly = true;
            }
        }

        // initView reads bShowOnly, so it must run after the extras are parsed above.
        initView();
        initEvent();
        initLanguage();


        if(bShowOnly == true) {
            URL = m_app.getPrivcyFilenameFromSave();
        }else {
            URL = m_app.getPrivcyFilename();
        }


        // Returning true consumes every touch, so the WebView never gets its own touch handling
        // and the user cannot scroll or tap links in the page.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // No cache plus cleared cache and history make each load fetch the page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        // Replaces the plain WebViewClient set just above, so only these callbacks take effect.
        webView.setWebViewClient(new WebViewClient() {

            // Loads the new URL itself and shows the progress dialog if needed; onPageFinished or
            // onReceivedError dismisses it.
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                Log.d("8888"," shouldOverrideUrlLoading:  " + url );
                view.loadUrl(url);
                if(progressDialog.isShowing() == false) {
                    progressDialog.show();
                }

                return false;
            }

            public void onPageFinished(WebView view,String url) {
                Log.d("8888"," onPageFinished:  " + url );
                System.out.println("on finish");
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Scale the page to fit the screen width in dp
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Screen width in dp, e.g. 1080 px at density 3.0 gives 360; a page whose
                // scrollWidth is 720 then gets zoom 0.5.
                int w =(int)(metrics.widthPixels/metrics.density);

                view.loadUrl("javascript:var scale = " + w + " / document.body.scrollWidth; document.body.style.zoom = scale;");
            }

            public void onReceivedError(WebView view,
                                        WebResourceRequest  request, WebResourceError  error) {
                Log.d("8888"," onPageFinished:  " + error.toString());
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On a load error the bundled asset page is shown instead of the remote one.
                loadHtmlFromFile();
            }

        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Log.d("8888"," onDownloadStart:  " + url );
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Downloads are handed to whatever app handles ACTION_VIEW for that URL instead of
                // being fetched here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

            }
        });
    }

    /**
     * Back finishes the screen without setting bExitApp or bGotoMain; false is returned for every
     * key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
            finish();

        return false;
    }

    protected void initLanguage() {
        toolbar_title.setText(m_app.getString("A100C02"));

    }
    public void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        webView = (WebView)findViewById(R.id.webview);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);

        // The agree/decline area is hidden only in show-only mode; the buttons below are still
        // looked up and wired either way.
        if(bShowOnly == true) {
            select_area = (LinearLayout) findViewById(R.id.select_area_privcy);
            select_area.setVisibility(View.GONE);
        }
        btnCancel        = (LinearLayout)findViewById(R.id.llNo);
        btnOK            = (LinearLayout)findViewById(R.id.llSure);



        initOkCancel(this.getWindow());
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreement is stored before any permission request, so it stays recorded even if
                // the permissions are then denied.
                sh.setAgree("Y");
                processPermission();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showErrorMsg();
            }
        });
    }

    /**
     * The EditText given to the builder is not what is displayed: after show() the window content
     * is replaced with the alert_confirm_d8 layout.
     */
    public void showErrorMsg() {
        EditText ed = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(ed).create();
        // Tapping outside does not dismiss the dialog; only its two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度

        window.setAttributes(lp);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        TextView err_message = (TextView) window.findViewById(R.id.err_message);
        err_message.setText(m_app.getString("A101A06"));

        // The dialog layout reuses the llNo/llSure ids, so these lookups go through the dialog
        // window, not the activity.
        initOkCancel(window);
        // "No" only closes the dialog, while "Sure" exits.
        LinearLayout btnNo  = (LinearLayout) window.findViewById(R.id.llNo);
        LinearLayout btnSure  = (LinearLayout) window.findViewById(R.id.llSure);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                // Other screens read bExitApp on resume; RegionSelectActivity finishes itself when
                // it is set.
                m_app.bExitApp = true;
                PrivcyActivity.this.finish();
            }
        });
    }

    /**
     * The page is loaded here rather than in onCreate, so it reloads each time the activity
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        progressDialog.show();
        webView.loadUrl(URL);
    }

    /**
     * Same load as onResume, for callers outside the lifecycle.
     */
    public void reloadHtml() {
        progressDialog.show();
        webView.loadUrl(URL);
    }

    public void cancelLoadHtml() {
        select_area = (LinearLayout) findViewById(R.id.select_area_privcy);
        select_area.setVisibility(View.GONE);
    }

    /**
     * Bundled copy of the page, used as the error fallback.
     */
    public void loadHtmlFromFile() {
        webView.loadUrl("file:///android_asset/eu_p.html");
    }

    /**
     * The check is posted with a 1 ms delay so it runs after the current callback returns; only
     * WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are requested.
     */
    private void checkStoragePermission() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(PrivcyActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    try {
                        ActivityCompat.requestPermissions(PrivcyActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    }catch(Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    backMain();
                }
            }
        },1);
    }

    /**
     * Posted to the decor view so it runs on the UI thread after the click handler returns: phone
     * state is asked first; if it is already granted, storage is checked next, and with both
     * granted backMain runs at once.
     */
    public void processPermission() {
        (getWindow().getDecorView()).post(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(PrivcyActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PrivcyActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);

                } else {
                    if (ActivityCompat.checkSelfPermission(PrivcyActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        try {
                            ActivityCompat.requestPermissions(PrivcyActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        backMain();
                    }
                }
            }
        });
    }

    /**
     * The phone-state result moves on to the storage check whatever the user chose; any other
     * result ends the chain.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(REQUEST_READ_PHONE_STATE == requestCode) {
            checkStoragePermission();
        }else {
            backMain();
        }
    }

    /**
     * Clears the exit flag and sets bGotoMain before finishing, so screens behind this one see a
     * request to go on to main.
     */
    public void backMain() {
        m_app.bExitApp = false;
        m_app.bGotoMain = true;

        PrivcyActivity.this.finish();
    }
}
