/*
 * Shows the settings screen: unit, language, service agreement and version rows, plus territory
 * and unit pickers in popup menus. onCreate wires up views, listeners, the stored unit and
 * localized text in that order. Unit choices are written to the SharePreference singleton and
 * shown at once. The language and service rows open LanguageSelectActivity or
 * ServiceAgreementActivity with ShowOnly set to "1". onResume reapplies the labels while the
 * application's bLanguageChange flag is set.
 */
package tw.com.eltador.remote;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.ixtetia.legee7.EltadorAppCompatActivity;
import com.ixtetia.legee7.EltadorApplication;
import com.ixtetia.legee7.LanguageSelectActivity;
import com.ixtetia.legee7.ServiceAgreementActivity;
import com.ixtetia.legee7.publicfile.SharePreference;

import java.util.Locale;

public class SystemSettingActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    Toolbar toolbar;
    TextView toolbar_title;
    TextView labUnit;
    TextView labLanguage;
    TextView labService;
    TextView version;
    TextView deviceName;
    ImageView ivTerritory;
    ImageView ivUnit;
    ImageView ivLanguage;
    ImageView ivService;
    ProgressDialog progressDialog;
    /**
     * Supplies localized strings by key, the language name and the bLanguageChange flag; it is set
     * in onCreate before any view is filled.
     */
    EltadorApplication m_app;

    TextView tvSubLabTerritory;
    /**
     * Shows the current language name and is itself clickable, opening the language page.
     */
    TextView tvSubLabLanguage;
    /**
     * Shows the label of the stored unit, 0 or 1, and opens the unit popup when tapped.
     */
    TextView tvSubLabUnit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restore from saved state restarts through EltadorAppCompatActivity.doRestart instead of
        // rebuilding this screen.
        if (savedInstanceState != null) {
            EltadorAppCompatActivity.doRestart(this);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settting_page);
        m_app = (EltadorApplication) this.getApplication();

        // initView must run first, because initEvent, initData and initLanguage all dereference
        // the fields it looks up.
        initView();
        initEvent();
        // initData and initLanguage both set the unit sub-label from the stored unit, so the text
        // from initLanguage is the one that stays.
        initData();
        initLanguage();




    }

    public void initView() {
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        ivTerritory = (ImageView) findViewById(R.id.ivTerritory);
        // Only the territory and unit icons get listeners here; every other click handler is
        // attached in initEvent.
        ivTerritory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popTerritoryMenu(view);
            }
        });
        ivUnit = (ImageView) findViewById(R.id.ivUnit);
        ivUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUnitMenu(v);
            }
        });

        ivLanguage=(ImageView)findViewById(R.id.ivLanguage);
        ivService=(ImageView)findViewById(R.id.ivService);


        tvSubLabTerritory = (TextView) findViewById(R.id.subLabTerritory);
        tvSubLabLanguage = (TextView) findViewById(R.id.subLabLanguage);
        tvSubLabUnit = (TextView) findViewById(R.id.subLabUnit);

        // 设置toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the default action-bar title, so toolbar_title, which initLanguage fills, is the
        // only title shown.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        labUnit = (TextView) findViewById(R.id.labUnit);
        labService = (TextView) findViewById(R.id.labService);
        labLanguage = (TextView) findViewById(R.id.labLanguage);
        version = (TextView) findViewById(R.id.version);
        deviceName = (TextView) findViewById(R.id.deviceName);
        //隐藏域名切换布局
        LinearLayout domainLayout = (LinearLayout) findViewById(R.id.domainLayout);
        domainLayout.setVisibility(View.GONE);
    }

    //popup pick language page
    public void showLanguageSelect(){
        Intent intent = new Intent(this,LanguageSelectActivity.class);
        Bundle data1 = new Bundle();
        // ShowOnly travels as the String "1", not as a boolean or int, so the target must read it
        // as a string.
        String showOnly="1";
        data1.putString("ShowOnly",showOnly);
        intent.putExtras(data1);

        this.startActivity(intent);
    }
    //popup service agreement page
    public void showService(){
        Intent intent = new Intent(this,ServiceAgreementActivity.class);
        Bundle data1 = new Bundle();
        String showOnly="1";
        data1.putString("ShowOnly",showOnly);
        intent.putExtras(data1);

        this.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //initialize language pack
        if(m_app.bLanguageChange == true) {


            initLanguage();
        }

    }

    public void initEvent() {
        // The toolbar's navigation button closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The icon, label and sub-label each open the language page, so the whole row responds to
        // taps.
        ivLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageSelect();
            }
        });

        labLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageSelect();
            }
        });

        tvSubLabLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageSelect();
            }
        });

        // The unit sub-label and label open the same popup as the unit icon, anchored at whichever
        // view was tapped.
        tvSubLabUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUnitMenu(view);
            }
        });

        labUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUnitMenu(view);
            }
        });

        // Both the service icon and the service label open the service agreement page.
        ivService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showService();
            }
        });

        labService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showService();
            }
        });

    }

    protected void initLanguage(){
        SharePreference m_SharePreference = SharePreference.getInstance(this);

        toolbar_title.setText(m_app.getString("A300C01"));
        labUnit.setText(m_app.getString("A301T01"));
        labService.setText(m_app.getString("A800T16"));
        // The version text is the localized prefix followed by the fixed string " 2.820".
        version.setText(m_app.getString("A300T02")+" 2.820");
        tvSubLabLanguage.setText(m_app.getLanguageName());
        deviceName.setText("");
        labLanguage.setText(m_app.getString("A000T70"));

        // Only units 0 and 1 have labels; any other stored value leaves the unit sub-label
        // unchanged.
        int nUnit = m_SharePreference.getUnit();
        switch (nUnit) {
            case 0:
                tvSubLabUnit.setText(m_app.getString("A301T02"));
                break;
            case 1:
                tvSubLabUnit.setText(m_app.getString("A301T03"));
                break;
        }
    }

    /**
     * Shows the stored unit before initLanguage runs, using the same 0 and 1 mapping.
     */
    private void initData() {
        SharePreference m_SharePreference = SharePreference.getInstance(this);

        int nUnit = m_SharePreference.getUnit();
        switch (nUnit) {
            case 0:
                tvSubLabUnit.setText(m_app.getString("A301T02"));
                break;
            case 1:
                tvSubLabUnit.setText(m_app.getString("A301T03"));
                break;
        }
    }

    public void popTerritoryMenu(View v) {

        PopupMenu popup = new PopupMenu(this, v);

        // Clicks go to onMenuItemClick, which handles the language and unit ids and returns false
        // for any other item.
        popup.setOnMenuItemClickListener(this);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.territory, popup.getMenu());
        popup.show();
    }

    public void popUnitMenu(View v) {

        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(this);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.unit, popup.getMenu());

        // Titles are replaced with localized strings after inflating, so the menu follows the
        // app's language instead of the resource titles.
        Menu menu = popup.getMenu();
        menu.findItem(R.id.unit_item0).setTitle(m_app.getString("A301T02"));
        menu.findItem(R.id.unit_item1).setTitle(m_app.getString("A301T03"));

        popup.show();
    }

    /**
     * Serves as the single click handler for both popups and dispatches on the item id.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SharePreference m_SharePreference = SharePreference.getInstance(this);

        int nTerritory = m_SharePreference.getTerritory();
        switch (item.getItemId()) {
            // language_item0 stores language 0 and applies the device default locale, while
            // language_item1 stores 1 and forces English.
            case R.id.language_item0:
                tvSubLabLanguage.setText(getResources().getString(R.string.language0));
                m_SharePreference.setLanguage(0);
                Locale myLocale = Locale.getDefault();

                Configuration config = getBaseContext().getResources().getConfiguration();
                config.locale = myLocale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
                // recreate passes a saved-state bundle to onCreate, which then restarts through
                // EltadorAppCompatActivity.doRestart instead of rebuilding this screen.
                this.recreate();
                return true;
            case R.id.language_item1:
                tvSubLabLanguage.setText(getResources().getString(R.string.language1));
                m_SharePreference.setLanguage(1);
                Locale enLocale = new Locale("en");

                Configuration config1 = getBaseContext().getResources().getConfiguration();
                config1.locale = enLocale;
                getBaseContext().getResources().updateConfiguration(config1,
                        getBaseContext().getResources().getDisplayMetrics());
                this.recreate();
                return true;

            // Unit choices save 0 or 1, the same values initLanguage reads back, and update the
            // sub-label without recreating the activity.
            case R.id.unit_item0:
                tvSubLabUnit.setText(m_app.getString("A301T02"));
                m_SharePreference.setUnit(0);
                return true;
            case R.id.unit_item1:
                tvSubLabUnit.setText(m_app.getString("A301T03"));
                m_SharePreference.setUnit(1);

                return true;
            // Unknown ids return false, which leaves the click unhandled.
            default:
                return false;
        }
    }
}
