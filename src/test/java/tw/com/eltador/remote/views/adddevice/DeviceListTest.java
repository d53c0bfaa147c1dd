/*
 * Checks the home screen of AddDeviceActivity against one saved robot row named "Kitchen" at
 * Robot.ADDRESS. setUp resets the host through PairingTest.startHost, stores that row from a
 * worker thread, builds the activity and idles the main looper so the list can fill. Each test
 * then acts on the first row, its remove button, the logo or the banner web view. It waits with
 * PairingTest's looper helpers for a started activity, a dialog or a shown text. Two tests set the
 * system properties "app.version" and "app.version.s" before tapping, and tearDown clears both
 * because system properties outlive a test in the same JVM.
 */
package tw.com.eltador.remote.views.adddevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.remote.views.adddevice.PairingTest.clickPositive;
import static tw.com.eltador.remote.views.adddevice.PairingTest.run;
import static tw.com.eltador.remote.views.adddevice.PairingTest.runUntil;
import static tw.com.eltador.remote.views.adddevice.PairingTest.shows;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.eltador.remote.R;
import tw.com.eltador.remote.data.DataModule;
import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.data.remote.dto.AppInfo;
import tw.com.eltador.remote.stubs.Robot;
import tw.com.eltador.remote.views.remote.RemoteActivity;

/** The home screen: the saved robots from the database, and what a tap, a long press and the logo do. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

  /**
   * Built anew by each setUp, after the saved row exists.
   */
  private AddDeviceActivity activity;

  @Before
  public void setUp() throws Exception {
    // Must come before the insert: startHost clears all tables, so in the other order the saved
    // row would be wiped.
    PairingTest.startHost();
    Context app = RuntimeEnvironment.getApplication();
    // The insert runs on its own thread and is joined below, so the row is stored before the
    // activity first reads the list.
    Thread save = new Thread(() -> DataModule.database(app).getAppInfoDao()
        .insert(new LocalDevice(null, Robot.ADDRESS, "Kitchen", "ELTADOR2S", 1L)));
    save.start();
    save.join();
    // setup() takes the activity through create, start and resume in one call.
    activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
    // Five 100 ms steps of the main looper, so the list can load and bind its row.
    run(500);
  }

  @After
  public void tearDown() {
    System.clearProperty("app.version");
    System.clearProperty("app.version.s");
  }

  /**
   * The first laid-out child of the list, which is the "Kitchen" row because setUp saves only one
   * device; it is null if the list has not laid out a row.
   */
  private View row() {
    return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
  }

  @Test
  public void aTapOpensTheRemoteWithTheRobotAndTheAppInfo() throws Exception {
    assertTrue(shows(activity.findViewById(R.id.recyclerView), "Kitchen"));
    row().performClick();
    // peekNextStartedActivity leaves the intent in place, so the line below still gets it.
    runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent remote = shadowOf(activity).getNextStartedActivity();
    assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
    assertEquals(Robot.ADDRESS, ((LocalDevice) remote.getParcelableExtra("device")).getMacAddress());
    // The same "2.8" appears as the version on the About screen in the logo test.
    assertEquals("2.8", ((AppInfo) remote.getParcelableExtra("appInfo")).getAndroidVersion());
  }

  @Test
  public void aNewerAppOnTheServerAsksForTheUpdateInstead() throws Exception {
    // Set before the tap, so the check the tap starts sees "2.9" rather than the "2.8" the other
    // tests expect.
    System.setProperty("app.version", "2.9");
    row().performClick();
    runUntil(() -> ShadowDialog.getLatestDialog() != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertTrue(shows(dialog.getWindow().getDecorView(), "A new version of the app is required. Please update the app."));
    // Null means that no activity was started while the dialog was shown.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void anAppInfoWithABlankSuggestedVersionStillOpensTheRemote() throws Exception {
    // A single space, so a value that is present but blank must not stop the remote from opening.
    System.setProperty("app.version.s", " ");
    row().performClick();
    runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent remote = shadowOf(activity).getNextStartedActivity();
    assertEquals(RemoteActivity.class.getName(), remote.getComponent().getClassName());
  }

  @Test
  public void removingARobotTakesItOffTheList() throws Exception {
    row().findViewById(R.id.btnRemove).performClick();
    // Confirms the dialog that the remove button opens.
    clickPositive();
    // Leaves time for the delete and the list's refresh before the row's text is looked for.
    run(2000);
    assertFalse(shows(activity.findViewById(R.id.recyclerView), "Kitchen"));
  }

  @Test
  public void theLogoOpensAboutWithTheVersionAndTheLanguage() throws Exception {
    activity.findViewById(R.id.btnSystem).performClick();
    run(500);
    assertEquals(R.id.aboutFragment, Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
    assertTrue(shows(activity.findViewById(R.id.container), "Version 2.8"));
    assertTrue(shows(activity.findViewById(R.id.container), "English"));
  }

  @Test
  public void theBannerLoadsItsPageWhenOnline() throws Exception {
    WebView banner = activity.findViewById(R.id.webview);
    // Waits only until some URL has loaded; its language parameter matches the "en_us" that
    // startHost stores as CurrentLanguage.
    runUntil(() -> shadowOf(banner).getLastLoadedUrl() != null);
    assertEquals("https://www.company.example/banner.php?language=en_us", shadowOf(banner).getLastLoadedUrl());
    assertEquals(View.VISIBLE, banner.getVisibility());
  }
}
