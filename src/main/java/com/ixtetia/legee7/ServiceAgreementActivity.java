/*
 * Shows the service agreement page in a WebView and lets the user accept or decline it. onCreate
 * reads the optional "ShowOnly" extra, finds the views, attaches the listeners and configures the
 * WebView. onResume then loads the agreement address, fetched from the application, each time the
 * screen comes to the front, and falls back to a bundled asset page if the load fails. Accepting
 * either opens PrivcyActivity or records agreement and sets the application's go-to-main flag,
 * while declining asks for confirmation and then sets its exit flag. onResume checks both shared
 * flags on the application object, so this screen closes itself once either is set.
 */
package com.ixtetia.legee7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import com.ixtetia.legee7.publicfile.SharePreference;

public class ServiceAgreementActivity extends EltadorAppCompatActivity {

    WebView webView ;

    EltadorApplication m_app;
    Toolbar toolbar;
    TextView toolbar_title;
    TextView tvPrivncy;


    LinearLayout btnCancel, btnOK;
    SharePreference sh;


    String URL;

    LinearLayout privcy_area;
    LinearLayout select_area;
    /**
     * True when the launching intent carries any non-null "ShowOnly" string; the page is then
     * read-only and the accept/decline area is hidden.
     */
    Boolean bShowOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_agreement);


        m_app = (EltadorApplication) getApplication();

        sh = SharePreference.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        // Must run before initView, which reads bShowOnly to decide whether to hide the selection
        // area.
        if(bundle != null)
        {
            if(bundle.getString("ShowOnly") != null)
                bShowOnly = true;
        }

        // Views are looked up before initEvent attaches listeners to them.
        initView();
        initEvent();

        initLanguage();


        // Only stored here; the actual load happens in onResume.
        URL = m_app.getAgreementFilename();


        // Consuming every touch means the user cannot scroll or tap links inside the page; only
        // the surrounding buttons respond.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                return true; //这里返回true,拦截Touch事件
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.setWebViewClient(new WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();


        // This client replaces the plain one set above, so its callbacks are the ones in effect.
        webView.setWebViewClient(new WebViewClient() {
            //是否重定向，如果需要跳转的时候，调用此方法
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                android.util.Log.d("8888", " shouldOverrideUrlLoading:  " +  url);
                // Loads the new address itself and shows the progress dialog, which
                // onPageFinished, onReceivedError or onDownloadStart later dismisses.
                view.loadUrl(url);

                if(!progressDialog.isShowing()){
                    progressDialog.show();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                android.util.Log.d("8888", " onPageFinished:  " + url);
                System.out.println("on finish");


                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Converts the physical width to dp so the injected zoom fits the page to the
                // visible CSS width; e.g. 1080 px at density 3.0 gives 360, and a page 720 px wide
                // is zoomed to 0.5.
                metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                android.util.Log.d("8888", " onPageFinished:  " + error.toString());

                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Falls back to the asset copy of the page so something is still shown when the
                // remote load fails.
                loadHtmlFromFile();
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                android.util.Log.d("8888", " onDownloadStart:  " +  url);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Files the page links to are handed to whatever app handles the address instead
                // of being downloaded here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Another screen may have set these flags before this one resumes; finishing here skips
        // the reload and closes this screen as well.
        if(m_app.bExitApp || m_app.bGotoMain){
            finish();
            return;
        }


        // Runs on every resume, including the return from PrivcyActivity, so the page is fetched
        // afresh each time.
        progressDialog.show();
        webView.loadUrl(URL);
    }


    protected void initLanguage()
    {
        toolbar_title.setText(m_app.getString("A100C01"));
        tvPrivncy.setText(m_app.getString("A100C02"));

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen without setting either application flag.
        if (keyCode == event.KEYCODE_BACK ) {



            finish();
        }
        return false;
    }



    public void initView(){

        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webview);
        toolbar_title = findViewById(R.id.toolbar_title);
        tvPrivncy = findViewById(R.id.tvPrivncy);

        privcy_area = findViewById(R.id.privcy_area);
        // select_area is only looked up in show-only mode, so otherwise it stays null until
        // cancelLoadHtml assigns it.
        if(bShowOnly) {
            select_area = findViewById(R.id.select_area);
            select_area.setVisibility(View.GONE);
        }

        btnCancel = findViewById(R.id.llNo);
        btnOK = findViewById(R.id.llSure);


        initOkCancel(getWindow());
    }



    private void initEvent() {

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });



        tvPrivncy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPrivcy();
            }
        });



        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // store selected configure . return main activity
                m_app.saveRegionSelect();
                // When the application reports a privacy policy, PrivcyActivity is opened without
                // the ShowOnly extra and this screen stays open; otherwise agreement is recorded
                // here.
                if(m_app.isHasPrivcy())
                {

                    Intent intent = new Intent(ServiceAgreementActivity.this, PrivcyActivity.class);
                    startActivity(intent);
                }
                else {


                    // Stores "Y" as the agreement value and sets bGotoMain with bExitApp cleared,
                    // which onResume in this class checks.
                    sh.setAgree("Y");

                    m_app.bExitApp = false;
                    m_app.bGotoMain = true;
                    finish();
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declining only asks for confirmation; nothing changes until the dialog's confirm
                // button is pressed.
                showErrorMsg();
            }
        });


    }




    /**
     * Opens the privacy page with the same "ShowOnly" extra that this class reads for its own
     * read-only mode.
     */
    public void showPrivcy()
    {
        Intent intent = new Intent(ServiceAgreementActivity.this, PrivcyActivity.class);


        Bundle bundle = new Bundle();//通过Bundle来传递参数
        bundle.putString("ShowOnly", "1");
        intent.putExtras(bundle);

        startActivity(intent);
    }



    public void showErrorMsg(){
        EditText et = new EditText(this);

        // The layout set on the window after show() replaces the dialog's content, including this
        // EditText.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(et).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Window window = dialog.getWindow();
        window.setContentView(R.layout.alert_confirm_d8);

        WindowManager.LayoutParams params = window.getAttributes();
        // Full width with a transparent background lets the custom layout draw its own frame
        // across the screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(android.R.color.transparent);


        final TextView tvErrmsg = window.findViewById(R.id.err_message);
        tvErrmsg.setText(m_app.getString("A101A06"));


        initOkCancel(window);

        // These are the dialog's own buttons, found in its window, and they shadow the activity's
        // fields of the same names.
        final LinearLayout btnCancel =  window.findViewById(R.id.llNo);
        final LinearLayout btnOK =  window.findViewById(R.id.llSure);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();

                // Marks the application for exit before finishing; screens that check bExitApp on
                // resume, as this class does, close too.
                m_app.bExitApp = true;
                ServiceAgreementActivity.this.finish();
            }
        });
    }

    /**
     * Repeats the load sequence from onResume for callers that need to refetch the page.
     */
    public void reloadHtml()
    {
        progressDialog.show();
        webView.loadUrl(URL);
    }

     public void cancelLoadHtml()
     {
        // Hides the selection area only in the case where initView has not already hidden it.
        if(!bShowOnly) {
         select_area = findViewById(R.id.select_area);
         select_area.setVisibility(View.GONE);
        }
     }


     public void loadHtmlFromFile()
     {
          // Asset page packaged with the app, used by onReceivedError as the offline copy.
          webView.loadUrl("file:///android_asset/eu_a.html");
     }
}
