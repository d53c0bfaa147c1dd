/*
 * Shows a web address, passed in the "URL" extra, in a full-window WebView. onCreate sets up the
 * window, the orientation and the WebView callbacks. onResume reloads the address each time the
 * activity returns to the front, and the inherited progress dialog stays up until the page
 * finishes or a download is handed off. onPause and onResume are forwarded to the WebView, and
 * back moves through the page history before leaving.
 */
package com.ixtetia.legee7;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends EltadorBaseActivity {
    private WebView webView;

    String URL;

    boolean bFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The launching intent must supply this extra; it is dereferenced right below.
        URL = intent.getStringExtra("URL");


        Log.d("8888", "URL=" + URL);

        // Addresses containing "hobotvideo" get free rotation and a full-screen window.
        if(URL.contains("hobotvideo"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_webview);


        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();


        // Replaces the plain client set above; it routes pages the same way as the agreement
        // screen, but without zoom fitting or a fallback page.
        webView.setWebViewClient(new WebViewClient() {
            //是否重定向，如果需要跳转的时候，调用此方法
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                android.util.Log.d("8888", " shouldOverrideUrlLoading:  " +  url);
                // Loads the new address itself and shows the progress dialog that onPageFinished
                // dismisses.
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
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Only logs; the progress dialog stays up until another callback dismisses it.
                android.util.Log.d("8888", " onPageFinished:  " + error.toString());
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                android.util.Log.d("8888", " onDownloadStart:  " +  url);
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
               // Downloads are passed to an external app through ACTION_VIEW.
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.d("8888", " onResume:  ");

        // Resumes the WebView's paused timers and media, paired with onPause below.
        webView.onResume();
        progressDialog.show();
        // Reloads on every resume, so returning from another app restarts the page from its
        // address.
        webView.loadUrl(URL);

    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {//Returns to the previous web page if it can goback
            webView.goBack();
        } else {
            super.onBackPressed(); //Call method in Activity
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only logs the new orientation; the page is not reloaded here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            android.util.Log.d("8888", "onConfigurationChanged: landscape");
        }
        else {
            android.util.Log.d("8888", " onConfigurationChanged: portrait");
        }

    }
}
