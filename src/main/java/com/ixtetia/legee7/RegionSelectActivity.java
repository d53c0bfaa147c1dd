/*
 * Lists the region names held by the shared EltadorApplication, highlights the one at
 * m_app.nCurrentRegionIndex, and on confirm saves that choice and opens ServiceAgreementActivity.
 * onCreate loads the region data and fills regionNameList before initView builds the adapter that
 * reads it. A tap stores the row index on the application object and asks the adapter to redraw,
 * so the highlight follows it. When the screen resumes with bExitApp or bGotoMain set, as
 * PrivcyActivity leaves them, it closes itself.
 */
package com.ixtetia.legee7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.draw.PublicDef;

import java.util.ArrayList;

public class RegionSelectActivity extends EltadorAppCompatActivity {
    /**
     * Read once when the class loads; in getView it decides whether one region name is replaced by
     * a longer label.
     */
    public static final Boolean bGooglePlay	  = PublicDef.getInstance().isGooglePlay();
    EltadorApplication m_app;

    Toolbar toolbar;
    TextView toolbar_title;
    ListView regionNameListView;
    private RegionNameAdapter regionNameedapter;
    LinearLayout btnNext;


    ArrayList<String> regionNameList = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);

        m_app = (EltadorApplication)getApplication();
        // The application needs this activity set and the region data read before
        // getRegionNameByExt can return the list the adapter shows.
        m_app.setContent(this);
        m_app.readRegionData(this);
        regionNameList = m_app.getRegionNameByExt("");



        initView();
        initEvent();
        initLanguage();
    }




    protected void initLanguage() {

        toolbar_title.setText(m_app.getString("A000T02"));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
            finish();

        return false;
    }

    public void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        regionNameListView = (ListView)findViewById(R.id.list_view_region);

        regionNameedapter = new RegionNameAdapter(this);
        regionNameListView.setAdapter(regionNameedapter);

        btnNext = (LinearLayout)findViewById(R.id.llSure);
        toolbar_title = (TextView)findViewById(R.id.toolbar_title);

        initOk(this.getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flags set by later screens, such as PrivcyActivity, close this screen as well when the
        // user comes back to it.
        if(m_app.bExitApp || m_app.bGotoMain)
            finish();
    }

    private void initEvent() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        regionNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int nCurrentRegionIndex, long id) {
                // The index lives on the application object, so saveRegionSelect and the adapter
                // both read the same selection.
                m_app.nCurrentRegionIndex = nCurrentRegionIndex;
                updateNameListView();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving and starting the next screen run on a new thread, off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        m_app.saveRegionSelect();

                        Intent intent;
                        intent = new Intent(RegionSelectActivity.this, ServiceAgreementActivity.class);
                        startActivity(intent);
                    }
                }).start();
            }
        });
    }

    public void updateNameListView() {
        regionNameedapter.notifyDataSetChanged();
    }

    /**
     * Draws each entry of the outer regionNameList and reads the selection straight from m_app, so
     * notifyDataSetChanged is enough to refresh the highlight.
     */
    public class RegionNameAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private RegionSelectActivity mContext;
        public RegionNameAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            mContext = (RegionSelectActivity)ctx;
        }

        /**
         * Caches the row's item_name TextView, looking it up only on first use.
         */
        class Holder{
            public Holder(View v){
                view = v;
            }
            View view;
            TextView textView;

            public TextView getTextView(){
                if(textView == null){
                    textView = (TextView) view.findViewById(R.id.item_name);
                }
                return textView;
            }
        }

        /**
         * Rows are reused through convertView; the selected row gets blue text on light grey
         * (0xffeeeeee) and every other row black text on white, so each reused row is repainted
         * both ways.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(RegionSelectActivity.this).inflate(R.layout.string_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else holder = (Holder)convertView.getTag();

            TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
            ImageView       imageIcon;
            imageIcon = (ImageView)convertView.findViewById(R.id.ivCheck);
            if(m_app.nCurrentRegionIndex == position){
                itemName.setTextColor(getResources().getColor(R.color.text_blue));
                convertView.setBackgroundColor(0xffeeeeee);
            }else{
                itemName.setTextColor(getResources().getColor(R.color.black));
                convertView.setBackgroundColor(0xffffffff);
            }

            //没有国际化处理
            String regionName = regionNameList.get(position);
            // Only in non-Google Play builds, a name equal to this text, ignoring case, is shown
            // with a longer label; the stored list is unchanged.
            if(!bGooglePlay && regionName.compareToIgnoreCase("台灣") == 0) regionName = "中国台灣";
            holder.getTextView().setText(regionName);

            return convertView;
        }

        public int getCount() {
            return regionNameList.size();
        }
        public Object getItem(int arg0) {
            return regionNameList.get(arg0);
        }
        /**
         * Every row reports id 0; the click listener uses the position, not the id.
         */
        public long getItemId(int arg0) {
            return 0;
        }
    }
}
