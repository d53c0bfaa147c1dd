package com.ixtetia.legee7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.remote.views.adddevice.PairingTest.runUntil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtetia.legee7.publicfile.SharePreference;
import com.ixtetia.legee7.remote.EltadorMainControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import tw.com.eltador.remote.SystemSettingActivity;
import tw.com.eltador.remote.stubs.FileServer;
import tw.com.eltador.windowframework.BLEManager;
import tw.com.eltador.windowframework.WindowEltador;
import tw.com.eltador.windowframework.WindowEltadorManager;

/** The Java app's robot list: the saved robots, the banner, the app-update check and the string table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class RobotListTest {
  private static final String SERVER = "https://www.vendor.example/app_document/";
  private EltadorApplication app;

  @Before
  public void setUp() throws Exception {
    new FirstRunTest().freshPreferences();
    app = (EltadorApplication) RuntimeEnvironment.getApplication();
    new File(app.getFilesDir(), EltadorApplication.CONTENT_FILE).delete();
    SharePreference sh = SharePreference.getInstance(app);
    sh.setSystemLanguage("en_us");
    sh.setAgree("Y");
    app.readLanguageSelect(app);
    FileServer.start();
    WindowEltadorManager.getInstance().loadDevice();
  }

  private static WindowEltador robot(String name, String mac) {
    WindowEltador robot = WindowEltadorManager.createWindowEltadorByModal(WindowEltador.EltadorModel.Model_2S);
    robot.name = name;
    robot.macAddress = mac;
    WindowEltadorManager.getInstance().addDevice(robot);
    return robot;
  }

  private static void idle() throws InterruptedException {
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    Thread.sleep(20);
  }

  /** The list after its update check: it asks the server for the app info first. */
  MainActivity start() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    runUntil(() -> !main.progressDialog.isShowing());
    idle();
    return main;
  }

  private static String dialogMessage() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing()
        ? ((TextView) dialog.getWindow().findViewById(R.id.err_message)).getText().toString() : null;
  }

  @Test
  public void theSavedRobotsAreListedOpenedAndDeletedAndTheBannerLinkOpens() throws Exception {
    robot("Kitchen", "C0:FF:EE:20:5A:01");
    robot("Office", "C0:FF:EE:20:5A:02");
    MainActivity main = start();
    assertNull(dialogMessage()); // the server's app is this one: no upgrade prompt
    ListView list = main.findViewById(R.id.list_view_legee7);
    assertEquals(3, list.getAdapter().getCount()); // the header, then a row a robot
    View row = list.getAdapter().getView(2, null, list);
    assertEquals("Office", ((TextView) row.findViewById(R.id.device_name)).getText().toString());

    // the banner: its page, and a link on it opens in the web view screen
    WebView banner = main.findViewById(R.id.webView1);
    assertEquals(app.getBannerURL(), shadowOf(banner).getLastLoadedUrl());
    shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, SERVER);
    Intent link = shadowOf(main).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
    assertEquals(SERVER, link.getStringExtra("URL"));

    // a row opens its robot's remote
    list.performItemClick(row, 2, 0);
    assertEquals("Office", app.activeEltadorDevice.name);
    assertEquals(EltadorMainControlActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    BLEManager.getInstance().stopActiveDevice(); // the link manager outlives this test's application

    // its remove button asks, and the answer removes it from the store
    View remove = list.getAdapter().getView(1, null, list).findViewById(R.id.delete_device);
    long now = SystemClock.uptimeMillis();
    remove.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    runUntil(() -> dialogMessage() != null);
    assertTrue(dialogMessage().contains("Kitchen"));
    ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.llSure).performClick();
    idle();
    assertEquals(2, list.getAdapter().getCount());
    WindowEltadorManager.getInstance().loadDevice();
    assertEquals("Office", WindowEltadorManager.getInstance().getDevice(0).name);

    // a name holding the store's separators comes back whole, beside its address
    robot("Hall, 2/F 100%", "C0:FF:EE:20:5A:03");
    WindowEltadorManager.getInstance().loadDevice();
    assertEquals("Hall, 2/F 100%", WindowEltadorManager.getInstance().getDevice(1).name);
    assertEquals("C0:FF:EE:20:5A:03", WindowEltadorManager.getInstance().getDevice(1).macAddress);
  }

  @Test
  public void aNewerRequiredAppAsksForTheUpgradeANewerSuggestedOneAsksThreeTimes() throws Exception {
    FileServer.put(SERVER + "app_info.txt",
        "{\"Android-Version\":\"2.9\",\"Android-Version-S\":\"2.9\",\"New-WebContentVersion\":\"1.0\"}");
    MainActivity main = start();
    assertEquals(app.getString("A206A02"), dialogMessage());
    ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.llSure).performClick();
    Intent store = shadowOf(main).getNextStartedActivity();
    assertEquals("market://details?id=com.ixtetia.legee7", store.getDataString());

    // the versions compare as numbers: 2.820 is this build, 2.82 the same, 2.95 newer
    app.sAppVersion = "2.82";
    app.sAppSuggestVersion = "2.95";
    for (int time = 0; time < EltadorApplication.MAX_HIT_UPGRADE; time++) {
      ShadowAlertDialog.reset();
      main.checkAppVersion();
      idle();
      assertEquals(app.getString("A206A02"), dialogMessage());
      ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.llNo).performClick(); // later
      idle();
    }
    ShadowAlertDialog.reset();
    main.checkAppVersion();
    idle();
    assertNull(dialogMessage()); // asked enough for this version
  }

  @Test
  public void aNewerStringTableOnTheServerReplacesTheShippedWords() throws Exception {
    String title = app.getString("A200C01");
    FileServer.put(SERVER + "app_info.txt",
        "{\"Android-Version\":\"2.820\",\"Android-Version-S\":\"2.820\",\"New-WebContentVersion\":\"1.1\"}");
    FileServer.put(SERVER + EltadorApplication.CONTENT_FILE, "{\"Version\":\"1.1\",\"LanguageCount\":\"1\","
        + "\"LanguageName_0\":\"English\",\"LanguageExt_0\":\"en_us\",\"en_us\":{\"A200C01\":\"All my robots\"}}");
    MainActivity main = start();
    runUntil(() -> "1.1".equals(app.sContentVersion));
    idle();
    assertNotNull(title);
    assertEquals("All my robots", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
  }

  @Test
  public void theSystemSettingsSetTheUnitsTheLanguageAndShowTheAgreement() throws Exception {
    MainActivity main = start();
    main.findViewById(R.id.ivAccount).performClick();
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(SystemSettingActivity.class.getName(), opened.getComponent().getClassName());
    ActivityController<SystemSettingActivity> settings = Robolectric.buildActivity(SystemSettingActivity.class, opened).setup();
    SystemSettingActivity screen = settings.get();
    assertEquals("Settings", text(screen, tw.com.eltador.remote.R.id.toolbar_title));

    screen.findViewById(tw.com.eltador.remote.R.id.labUnit).performClick(); // its menu, whose listener is the screen
    screen.onMenuItemClick(new RoboMenuItem(tw.com.eltador.remote.R.id.unit_item1));
    assertEquals(1, SharePreference.getInstance(app).getUnit());
    assertEquals(app.getString("A301T03"), text(screen, tw.com.eltador.remote.R.id.subLabUnit));

    // the language: the choice screen in its settings mode, then the settings in the new language
    screen.findViewById(tw.com.eltador.remote.R.id.labLanguage).performClick();
    Intent choice = shadowOf(screen).getNextStartedActivity();
    assertEquals("1", choice.getStringExtra("ShowOnly"));
    LanguageSelectActivity language = Robolectric.buildActivity(LanguageSelectActivity.class, choice).setup().get();
    ListView list = language.findViewById(R.id.list_view_language);
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // 繁體中文
    language.findViewById(R.id.llSure).performClick();
    assertTrue(language.isFinishing());
    settings.pause().resume();
    assertEquals("zh_tw", SharePreference.getInstance(app).getSystemLanguage());
    assertEquals("設定", text(screen, tw.com.eltador.remote.R.id.toolbar_title));
    assertEquals("繁體中文", text(screen, tw.com.eltador.remote.R.id.subLabLanguage));

    screen.findViewById(tw.com.eltador.remote.R.id.labService).performClick();
    Intent agreement = shadowOf(screen).getNextStartedActivity();
    assertEquals(ServiceAgreementActivity.class.getName(), agreement.getComponent().getClassName());
    assertEquals("1", agreement.getStringExtra("ShowOnly"));
  }

  private static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
