/*
 * Shows the help topics for the robot model held in the application's helpModel and opens the
 * chosen one in WebViewActivity. onCreate builds two parallel lists from string keys, one of
 * titles and one of URLs, both sized by the same count key, so a list position picks its matching
 * URL. A click sends PDF entries through the Google Docs viewer and resolves relative PHP pages
 * against the model's help directory with a language parameter. Other entries open unchanged.
 */
package com.ixtetia.legee7.remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.R;
import com.ixtetia.legee7.WebViewActivity;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.eltador.windowframework.WindowEltador;

public class EltadorInstructionActivity extends AppCompatActivity {
    final String SETUP_HELP_URL = "http://www.robot-vendor.example/legee_document/setup/";
    String[] items = new String[3];
    EltadorApplication m_app;
    public WindowEltador.EltadorModel eltadorModel = WindowEltador.EltadorModel.Model_R3;
    String sModel = null;
    TextView toolbar_title;
    ArrayList<String> names = null;
    ArrayList<String> urls = null;
    String sHelpURL = null;
    String sPDFURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any saved state hands off to doRestart and returns before super.onCreate, so the lists
        // are built only on a fresh start.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }

        super.onCreate(savedInstanceState);
        m_app = (EltadorApplication) getApplication();
        eltadorModel = m_app.helpModel;

        sModel = WindowEltador.getModelString(eltadorModel);

        sPDFURL = "http://www.robot-vendor.example/app_document/";
        // For a model string X this gives the directory .../app_document/help/ELTADORX/, which
        // relative PHP entries are appended to.
        sHelpURL = String.format(Locale.ENGLISH, "http://www.robot-vendor.example/app_document/help/ELTADOR%s/" , sModel);

        // Both lists read strings through m_app, so they must be built after m_app is assigned
        // above.
        names = getHelpNameList(sModel);
        urls = getHelpURLList(sModel);

        setContentView(R.layout.activity_eltador_instruction);

        // Find the ListView resource.
        ListView mainListView = findViewById(R.id.list);

        ArrayAdapter listAdapter = new ArrayAdapter(this, R.layout.simple_string_list_item, names);

        // Set the ArrayAdapter as the ListView's adapter.
        mainListView.setAdapter(listAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar_title = (TextView)findViewById(R.id.toolbar_title);
        toolbar_title.setText(m_app.getString("C200T02"));

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
                // The position indexes urls directly, which relies on the title and URL lists
                // having equal length and the same order.
                String url = urls.get(position);

                //Open PDF file with Google PDF Viewer
                if(url.contains("pdf")) {
                    // The check is a substring match, so "pdf" anywhere in the entry takes this
                    // path. The full address is URL-encoded so that it travels as one query value
                    // of the viewer link. The return skips the generic launch below.
                    Intent openWebView = new Intent(EltadorInstructionActivity.this, WebViewActivity.class);
                    String sURL = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(String.format(Locale.ENGLISH, "%s%s", sPDFURL, url));
                    openWebView.putExtra("URL", sURL);
                    startActivity(openWebView);
                    return;
                } else if (url.contains("php")) {
                    if (url.contains("DemoVideo")) {
                        // DemoVideo pages get language and model parameters, and the relative
                        // check below still runs on the result.
                        url = String.format(Locale.ENGLISH, "%s?language=%s&model=%s", url, m_app.getCurrentLanguageExt(), sModel);
                    }
                    // Relative help pages are resolved against the model's help directory
                    if(!url.contains("http:") && !url.contains("https:")) {
                        String urlParam = m_app.getCurrentLanguageExt();
                        // For example, an entry "guide.php" with language extension L becomes
                        // sHelpURL + "guide.php?language=L".
                        url = String.format(Locale.ENGLISH, "%s%s?language=%s", sHelpURL, url, urlParam);
                    }
                }
                // Absolute PHP URLs, and entries matching neither substring, are opened exactly as
                // stored.
                Intent openWebView = new Intent(EltadorInstructionActivity.this, WebViewActivity.class);
                openWebView.putExtra("URL", url);
                startActivity(openWebView);
            }

        });
    }

    /**
     * Reads the count from "HelpCount_ELTADOR<model>___", then fetches titles from keys numbered
     * from 001. With model M and a count of 2, it reads Help_ELTADORM001 and Help_ELTADORM002. A
     * count of 0 gives an empty list, and a count that is not numeric makes parseInt throw.
     */
    public ArrayList<String> getHelpNameList(String sModelHelp) {
        ArrayList<String> names = new ArrayList();

        String keyStr = String.format("HelpCount_ELTADOR%s___", sModelHelp);
        String helpCountStr = m_app.getString(keyStr);
        String key2Str = String.format("Help_ELTADOR%s", sModelHelp);
        int numHelp = Integer.parseInt(helpCountStr);
        for (int key_i=0; key_i<numHelp; key_i++) {
            String name = m_app.getString(String.format("%s%03d", key2Str, (key_i+1)));
            names.add(name);
        }
        return names;
    }

    /**
     * Mirrors getHelpNameList with the HelpURL_ prefix and the same count key, which keeps both
     * lists aligned by index.
     */
    public ArrayList<String> getHelpURLList(String sModelHelp) {
        ArrayList<String> urls = new ArrayList();

        String keyStr = String.format("HelpCount_ELTADOR%s___", sModelHelp);
        String helpCountStr = m_app.getString(keyStr);
        int numHelp = Integer.parseInt(helpCountStr);
        String key2Str = String.format("HelpURL_ELTADOR%s", sModelHelp);
        for (int key_i=0; key_i<numHelp; key_i++) {
            String name = m_app.getString(String.format("%s%03d", key2Str, (key_i+1)));

            urls.add(name);
        }
        return urls;
    }
}
