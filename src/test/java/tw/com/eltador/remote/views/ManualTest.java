/*
 * Drives the help screens against the stub robot that startHost sets up before each test. The
 * manual is reached through the remote's top-right button once the remote has loaded the device
 * name. Rows of the fragment's preference list are found by the text they show, and clicking one
 * starts a WebViewActivity whose URL extra is checked. buildHelpUrl is also called directly, to
 * check how the model and the language enter the address. The looper is driven with PairingTest's
 * helpers.
 */
package tw.com.eltador.remote.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.eltador.remote.views.adddevice.PairingTest.run;
import static tw.com.eltador.remote.views.adddevice.PairingTest.runUntil;
import static tw.com.eltador.remote.views.adddevice.PairingTest.shows;
import static tw.com.eltador.remote.views.adddevice.PairingTest.startHost;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tw.com.eltador.remote.EltadorManualActivity;
import tw.com.eltador.remote.EltadorOptionsActivity;
import tw.com.eltador.remote.R;
import tw.com.eltador.remote.core.EltadorDevice.DeviceName;
import tw.com.eltador.remote.data.dto.LocalDevice;
import tw.com.eltador.remote.stubs.Robot;
import tw.com.eltador.remote.views.remote.RemoteActivity;

/** The help pages: the manual from the remote's top-right button, and the older options screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

  /**
   * Every entry listed for the first model; the second model shows only some of them.
   */
  private static final String[] ENTRIES = {"About ELTADOR", "Instructions",
      "Cleaning and Maintenance", "FAQ", "User Manual", "Guide Video", "Official Website"};

  @Before
  public void setUp() throws Exception {
    startHost();
  }

  /** The preference list's row showing the text, or null. */
  private static View row(Activity activity, String text) {
    // Both screens host the fragment under this tag, so one lookup serves the manual and the
    // options screen.
    ViewGroup list = ((PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) activity)
        .getSupportFragmentManager().findFragmentByTag("EltadorOptionsFragment")).getListView();
    // Only rows laid out on screen are children of the list, so a row scrolled out of view also
    // yields null; the tall-screen qualifier below keeps all rows in view.
    for (int i = 0; i < list.getChildCount(); i++) {
      if (shows(list.getChildAt(i), text)) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  private static String openedUrl(Activity activity) {
    Intent page = shadowOf(activity).getNextStartedActivity();
    // Fails unless the row opened the web view page; the address comes from its URL extra.
    assertEquals(com.ixtetia.legee7.WebViewActivity.class.getName(), page.getComponent().getClassName());
    return page.getStringExtra("URL");
  }

  @Test
  public void theManualFromTheRemoteOpensThePagesOfThePairedModel() throws Exception {
    // A saved device with the stub robot's address, so the remote connects to that robot.
    Intent remoteIntent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
        .putExtra("device", new LocalDevice(1, Robot.ADDRESS, "Kitchen", "ELTADOR2S", 1L));
    RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, remoteIntent).setup().get();
    // The button is clicked only once the device name is known, since the manual's pages follow
    // the paired model.
    runUntil(() -> !RemoteActivity.Companion.getViewModelOf(remote).getCurrentDeviceName().getValue().isEmpty());

    remote.findViewById(R.id.btnTopRight).performClick();
    Intent manualIntent = shadowOf(remote).getNextStartedActivity();
    EltadorManualActivity manual = Robolectric.buildActivity(EltadorManualActivity.class, manualIntent).setup().get();
    // Waits before searching, so the list has its rows.
    run(200);
    assertNull("an entry with no page", row(manual, "Safety Notes"));
    row(manual, "Instructions").performClick();
    // The address carries the model code in its path and the en_us language in its query.
    assertEquals("http://www.vendor.example/app_document/help/ELTADOR2S/Instructions.php?language=en_us", openedUrl(manual));
    row(manual, "User Manual").performClick();
    assertEquals("http://www.vendor.example/app_document/ManualPDF.php?language=en_us&model=2S", openedUrl(manual));
  }

  private static EltadorOptionsActivity options(DeviceName model) throws Exception {
    // The model is passed as the Device extra, and it decides which rows are shown.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), EltadorOptionsActivity.class).putExtra("Device", model);
    EltadorOptionsActivity activity = Robolectric.buildActivity(EltadorOptionsActivity.class, intent).setup().get();
    run(200);
    return activity;
  }

  @Test
  @Config(qualifiers = "h900dp") // all the rows on screen
  public void theOptionsScreenShowsTheEntriesOfA198AndOfA2S() throws Exception {
    EltadorOptionsActivity for2S = options(DeviceName.ELTADOR2S);
    for (String entry : ENTRIES) {
      assertTrue(entry, row(for2S, entry) != null);
    }
    EltadorOptionsActivity for198 = options(DeviceName.ELTADOR198);
    for (String hidden : new String[] {"Instructions", "FAQ"}) {
      // These two entries have no page for this model, so no row shows them.
      assertFalse(hidden, row(for198, hidden) != null);
    }
    for (String shown : new String[] {"User Manual", "Guide Video", "Official Website"}) {
      assertTrue(shown, row(for198, shown) != null);
    }
  }

  @Test
  public void theOptionsListenerOpensTheEntrysPage() throws Exception {
    EltadorOptionsActivity activity = options(DeviceName.ELTADOR2S);
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        activity.getSupportFragmentManager().findFragmentByTag("EltadorOptionsFragment");
    // Invokes the preference's change listener directly, with no row and no click involved.
    fragment.findPreference("option_faq").callChangeListener(null);
    assertEquals("http://www.maker.example/app_document/help/ELTADOR-2S/FAQ.php?language=en_us", openedUrl(activity));
  }

  @Test
  public void theHelpUrlCarriesTheModelAndTheLanguage() {
    // The model goes into the path and the language into the query; the official entry ignores
    // both and returns the site root.
    assertEquals("http://www.vendor.example/app_document/help/ELTADOR198/FAQ.php?language=zh_tw",
        EltadorOptionsFragment.Companion.buildHelpUrl("faq", DeviceName.ELTADOR198, "zh_tw"));
    // The guide video carries a short model code and the language in its query.
    assertEquals("https://www.vendor.example/app_document/DemoVideo.php?language=en_us&model=288",
        EltadorOptionsFragment.Companion.buildHelpUrl("guide_video", DeviceName.ELTADOR288, "en_us"));
    assertEquals("http://www.vendor.example", EltadorOptionsFragment.Companion.buildHelpUrl("official", DeviceName.ELTADOR2S, "en_us"));
  }
}
