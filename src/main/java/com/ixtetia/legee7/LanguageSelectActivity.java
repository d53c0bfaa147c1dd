/*
 * Lets the user pick an app language from a list whose names are written in the currently chosen
 * language, beside each language's own name. Without a "ShowOnly" extra it is first-run setup:
 * language data is loaded, names are shown in the device locale's language, and Next saves the
 * choice and opens RegionSelectActivity. With the extra it is a settings screen: Next saves, flags
 * bLanguageChange on the shared application and finishes, while Back restores the language index
 * held at entry. Tapping a row writes the index into the application, re-fetches the name list in
 * that language, relabels the toolbar and redraws the rows.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LanguageSelectActivity extends EltadorAppCompatActivity {
    ListView languageNameListView;
    LinearLayout btnNext;
    ArrayList<String> languageNameList = null;
    ArrayList<String> languageSelfNameList = null;
    EltadorApplication m_app;
    TextView toolbar_title;
    /**
     * True when launched with a "ShowOnly" extra; it switches what Next and Back do.
     */
    boolean bLanguageSettingOnly = false;
    /**
     * Language index at entry, written back to the application when Back is pressed in settings
     * mode.
     */
    int nOldLanguage = 0;

    private LanguageNameAdapter languageNameedapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_select_page);
        m_app = (EltadorApplication) getApplication();
        m_app.setContent(this);

        Bundle bundle = getIntent().getExtras();
        // Any non-null string under "ShowOnly" turns on settings mode; the string's content is not
        // read.
        if (bundle != null && bundle.getString("ShowOnly") != null) {
            bLanguageSettingOnly = true;
        }

        if (!bLanguageSettingOnly) {
            // Language data is loaded first on this path, then names are fetched in the language
            // matching the device locale's ISO code.
            m_app.readLanguageData(this);
            languageNameList = m_app.getLanguageNameByExt(m_app.getLoaclISOCode());
        } else {
            languageNameList = m_app.getCurrentLanguageNameList();
        }
        // The self-name list is read only here and never re-fetched on a row click, so each row's
        // own-language name stays fixed while the other column changes language.
        languageSelfNameList = m_app.getCurrentLanguageSelfNameList();
        nOldLanguage = m_app.nCurrentLanguageIndex;

        initView();
        initEvent();
        initLanguage();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // These flags live on the shared application, so another screen can ask this one, when it
        // returns to the foreground, to jump to MainActivity or to end the process.
        if (m_app.bGotoMain) {
            m_app.bGotoMain = false;
            Intent intent = new Intent(LanguageSelectActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (m_app.bExitApp) {
            finish();
            Process.killProcess(Process.myPid());
        }
    }
    protected void initLanguage() {
        // The title is looked up by key in the current language, so rerunning this after a row
        // click relabels the toolbar.
        toolbar_title.setText(m_app.getString("A000T70"));
        initOk(getWindow());
    }

    public void initView() {
        languageNameListView = findViewById(R.id.list_view_language);
        languageNameedapter = new LanguageNameAdapter(this);
        languageNameListView.setAdapter(languageNameedapter);
        btnNext = findViewById(R.id.llSure);
        toolbar_title = findViewById(R.id.toolbar_title);
        initOk(getWindow());
    }

    private void initEvent() {
        languageNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row position is used directly as the language index, so list order must
                // match the application's language index order.
                m_app.nCurrentLanguageIndex = position;
                // Re-fetches every name in the tapped language; tapping row 2, for example, shows
                // all languages' names written in language 2.
                languageNameList = m_app.getLanguageNameByExt(m_app.getLanguageExtByIndex(position));

                initLanguage();
                updateNameListView();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the name at the current index from the list as now shown, that is, written
                // in the selected language.
                m_app.saveLanguageSelect(languageNameList.get(m_app.nCurrentLanguageIndex));
                if (bLanguageSettingOnly) {
                    m_app.bLanguageChange = true;
                    LanguageSelectActivity.this.finish();
                } else {
                    // The region screen is started from a new thread, and this activity is not
                    // finished here, so Back from the region screen returns to it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(LanguageSelectActivity.this, RegionSelectActivity.class);
                            startActivity(intent);
                        }
                    }).start();
                }
            }
        });
    }

    public void updateNameListView() {
        languageNameedapter.notifyDataSetChanged();
    }

    public class LanguageNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private LanguageSelectActivity mContext;

        public LanguageNameAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = (LanguageSelectActivity) context;
        }

        @Override
        public int getCount() {
            // The row count comes from languageNameList, so languageSelfNameList must be at least
            // as long or getView throws IndexOutOfBoundsException.
            return languageNameList.size();
        }

        @Override
        public Object getItem(int position) {
            return languageNameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // A row is inflated only when no recycled view is handed in; its Holder is kept in the
            // view's tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(LanguageSelectActivity.this).inflate(R.layout.language_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }

            TextView itemName = convertView.findViewById(R.id.item_name);
            TextView itemNameSelf = convertView.findViewById(R.id.item_name_self);
            ImageView checkImage = convertView.findViewById(R.id.ivCheck);

            // Both branches set colours because a recycled row keeps the colours of the row it
            // last showed; the current index gets blue text on light grey, every other row black
            // on white.
            if (m_app.nCurrentLanguageIndex == position) {
                itemName.setTextColor(getResources().getColor(R.color.text_blue));
                itemNameSelf.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xffeeeeee);      // select
            } else {
                itemName.setTextColor(getResources().getColor(R.color.black));
                itemNameSelf.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(0xffffffff);     //un_select
            }

            // The Holder caches the item_name lookup, while itemName above finds the same view
            // again for colouring.
            holder.getTextView().setText(languageNameList.get(position));
            itemNameSelf.setText(languageSelfNameList.get(position));

            return convertView;
        }

        /**
         * Finds the row's name TextView on first use and keeps it.
         */
        class Holder {
            View view;
            TextView textView;

            public Holder(View view) {
                this.view =view;
            }

            public TextView getTextView() {
                if (textView == null)
                    textView = (TextView) view.findViewById(R.id.item_name);
                return textView;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled; settings mode undoes the in-screen choice by restoring the entry
        // index and its name list and clearing bLanguageChange.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bLanguageSettingOnly) {
                m_app.nCurrentLanguageIndex = nOldLanguage;
                languageNameList = m_app.getLanguageNameByExt(m_app.getLanguageExtByIndex(nOldLanguage));
                m_app.bLanguageChange = false;
                this.finish();
            } else {
                // In first-run setup, Back both finishes and kills the app process.
                this.finish();
                Process.killProcess(Process.myPid());
            }
        }

        // Returns false for every key, Back included, so the key is also passed on as unhandled.
        return false;
    }
}
